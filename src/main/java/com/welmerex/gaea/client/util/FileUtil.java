/*
 * File and resource helpers for the client: they resolve app-relative paths against a root
 * directory held in Global, read and write files, load bitmaps and drawables, gzip and unzip data,
 * and copy, list and delete trees. Most read paths go through getFileInputStream, which maps a
 * name to a file under the root path and, failing that, to a bundled asset; the string, byte,
 * XML-source and image loaders all build on it. Write paths mostly go through createFile, which
 * resolves names the same way and recreates the file empty. The image loaders check, in order, a
 * cache (the active window's cache or the engine's "drawableCache"), a packaged drawable resource
 * named after the file, and then the file or asset stream. Most methods report failure by
 * returning null, false, an empty string or -1 instead of throwing.
 */
package com.welmerex.gaea.client.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.AppDesktop;
import com.welmerex.gaea.client.base.engine.EngineUtils;
import com.welmerex.gaea.client.base.engine.cache.Cache;
import com.welmerex.gaea.client.base.engine.cache.PageBasedCache;
import com.welmerex.gaea.client.base.engine.view.HtmlPageViewAdapter;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.core.view.Window;
import com.welmerex.gaea.client.html.AlertPage;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.manager.SwitchAppManager;
import com.welmerex.gaea.client.os.AppConstant;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.UIbase;
import com.welmerex.gaea.client.view.WidgetItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.InputSource;

public class FileUtil{
	
	public static boolean isLocal(String uri) {
		return uri != null && !uri.startsWith("http://");
	}

    /**
     * Returns the text after the last dot, "" when there is no dot and null for null; "a/b.tar.gz"
     * gives "gz", while "dir.v2/file" gives "v2/file" because the dot search does not stop at a
     * slash.
     */
    public static String getExtension(String uri) {

        if (uri == null) {
            return null;
        }

        int dot = uri.lastIndexOf(".");
        return dot >= 0 ? uri.substring(dot + 1) : "";
    }
	
    /**
     * Matches by string prefix against the internal and external audio and video MediaStore
     * content URIs; image URIs do not match, and a null argument throws NullPointerException.
     */
    public static boolean isMediaUri(String uri) {
        return uri.startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString()) 
            || uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())
            || uri.startsWith(MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString())
            || uri.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
    }
    
    public static Uri getUri(File file) {
        // The absolute path is appended without any encoding before Uri.parse sees it.
        return Uri.parse("file://" + file.getAbsolutePath());
    }
    
    public static File getFile(Uri uri) {
        File file = null;
        if (uri != null) {
            String filepath = uri.toString();
            if (filepath.startsWith("file://")) {
                filepath = filepath.substring(7);
            }
            file = new File(filepath);
        }
        return file;
    }
    
    /**
     * isDirectory() is false for a path that does not exist, so such a path is treated as a file
     * and loses its last segment; "/sdcard/a/b.txt" gives "/sdcard/a". Null input gives null.
     */
    public static File getPathWithoutFilename(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                // no file to be split off. Return everything
                return file;
            } else {
                String filename = file.getName();
                String filepath = file.getAbsolutePath();

                // Construct path without file name.
                String pathwithoutname = filepath.substring(0,
                        filepath.length() - filename.length());
                // The absolute path minus the name still ends with the separator, which is dropped
                // so the result names the directory itself.
                if (pathwithoutname.endsWith("/")) {
                    pathwithoutname = pathwithoutname.substring(0,
                            pathwithoutname.length() - 1);
                }
                return new File(pathwithoutname);
            }
        }
        return null;
    }
    
	/**
	 * Adds a "/" only when curdir does not already end with one, so "/a" and "/a/" both give
	 * "/a/b" for "b"; a file argument that starts with "/" is still appended, giving "//".
	 */
	public static File getFile(String curdir, String file) {
		String separator = "/";
		
		if (curdir.endsWith("/")) {
			separator = "";
		}
		File clickedFile = new File(curdir + separator + file);
		return clickedFile;
	}
	
    public static File getFile(File curdir, String file) {
        return getFile(curdir.getAbsolutePath(), file);
    }

	/**
	 * The string is encoded with the platform default charset before writing.
	 */
	public static boolean writeFile(String file, String msg) {
		return writeFile(file, msg.getBytes());
	}

	/**
	 * Returns true only after every byte is written and the stream closed; any exception,
	 * including one from a null array, yields false. Because createFile deletes an existing file
	 * first, earlier content is gone even when this write then fails.
	 */
	public static boolean writeFile(String file, byte[] msg) {
		boolean written = false;

		// A null or empty name returns false without touching the disk.
		if (file != null && file.length() > 0) {
			try {
				File tfile = createFile(file);

				FileOutputStream stream = new FileOutputStream(tfile);

				stream.write(msg);
				stream.flush();
				stream.close();

				written = true;
			} catch (Exception ex) {
				// Whether we can write or not is not our business. Do nothing
				// here.
				// Caller can decide what action to take.
			}
		}
		return written;
	}
	
	public static boolean writeTxtFile(String path, String xml){  
		return writeFile(path, xml);
    }  
	
	/**
	 * Drops one leading "./", keeps absolute paths as given, and appends other names directly to
	 * Global.getFileRootPath(), so "./data/tmp/x.png" becomes root + "data/tmp/x.png"; the root
	 * must end with a separator for this to yield a child path.
	 */
	public static File createFile(String path) {
		String rootPath = Global.getFileRootPath();
		File file = null;
		if (path.startsWith("./")) {
			path = path.substring(2);
		}
		if (path.startsWith("/")) {
			file = new File(path);
		} else {
			file = new File(rootPath + path);
		}
		if (file != null) {
			// An existing file is deleted first, so a successfully created file is always empty.
			if (file.exists()) {
				file.delete();
			}
			// createNewFile throws IOException when the parent directory is missing; the retry
			// creates the parents with mkdirs and tries once more.
			try {
			    file.createNewFile();
			} catch(Exception ex) {
			    try {
			        String parent = file.getParent() + "/";
			        File pfile = new File(parent);
			        pfile.mkdirs();
			        file.createNewFile();
			    }
			    catch(Exception ex2) {
			        // The result is never null: on a second failure it is a File with an empty
			        // path, on which opening an output stream fails.
			        file = new File("");
			    }
			}
		}

		return file;
	}
	
	/**
	 * Decodes with the platform default charset; null when the path cannot be opened.
	 */
	public static String readFile(String path, Context context) {
		byte[] databytes = readFileBytes(path, context);
		return databytes != null ? new String(databytes) : null;
	}
	

	/**
	 * Reads the whole stream in 1 KB chunks into a growing buffer. An IOException part way through
	 * is printed and the bytes read so far are returned; null comes back only when no stream could
	 * be opened, and an empty file gives an empty array.
	 */
	public static byte[] readFileBytes(String path, Context context) {
		InputStream is = getFileInputStream(path, context);
		byte[] databytes = null;
		if (is != null) {
			byte[] data = new byte[1024];
			ByteArrayBuffer buf = new ByteArrayBuffer(1024);
			int n;
			try {
				int receivedlength = 0;
				while ((n = is.read(data)) != -1) {
					buf.append(data, 0, n);
					receivedlength += n;
				}
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			databytes = buf.toByteArray();
		}
		return databytes;
	}
	
	/**
	 * Reads from the app's private file area through openFileInput, not through the root path.
	 * Each byte becomes one char with value 0 to 255, so multi-byte text is not decoded. Returns
	 * "" for an empty name or any failure, never null.
	 */
	public static String readFile(Context context, String file) {
		StringBuffer name = new StringBuffer();

		String result = "";
		if (file != null && file.length() > 0) {
			name.append(file);
			try {

				FileInputStream stream = context.openFileInput(name.toString());
				int c;
				StringBuffer sb = new StringBuffer();
				while ((c = stream.read()) != -1) {
					sb.append((char) c);
				}
				stream.close();
				result = sb.toString();
			} catch (Exception ex) {

			}

		}
		return result;
	}
	
	/**
	 * Expands ${key} placeholders from vars; a missing key becomes "". Each pass takes the first
	 * "${" and the next "}", then replaces every copy of that placeholder, so "Hi ${n}, ${n}!"
	 * with n=Bob becomes "Hi Bob, Bob!" in one pass. Replaced text is scanned again on later
	 * passes.
	 */
	public static String readTxtFile(String path, HashMap<String, String> vars, Context context) {
		String content = getFileInputString(path, context);
		if(content != null){
			int start = -1, end = -1;
			while (true) {
				start = content.indexOf("${");
				// When no "${" is found, start is -1 and indexOf searches from the beginning; the
				// start < 0 test below ends the loop in that case.
				end = content.indexOf("}", start);
				if ((start < 0) || (end < 0) || (end <= start)) {
					break;
				}
				String key = content.substring(start + 2, end);
				String value = vars.get(key);
				if (value == null) {
					value = "";
				}
				key = "${" + key + "}";
				content = content.replace(key, value);
			}
			return content;
		}
		else{
			return null;
		}
	}
	
	/**
	 * Wraps the stream in a SAX InputSource, or returns null when nothing could be opened; the
	 * stream stays open for the parser's caller to close.
	 */
	public static InputSource getFileInputSource(String filename, Context context) {

		InputSource source = null;
		InputStream inputstream = getFileInputStream(filename, context);
		if (inputstream == null) {
			return source;
		}
		source = new InputSource(inputstream);
		return (source);
	}
	
	/**
	 * Returns an open stream owned by the caller, or null. A regular file on disk wins; otherwise
	 * only paths containing "sys", "preload" or "wrapper" are tried as assets. context is touched
	 * only in that asset step.
	 */
	public static InputStream getFileInputStream(String filename, Context context) {
		InputStream inputstream = null;

		if (filename == null || filename.length() == 0) {
			return null;
		}

		try {

			// Paths under "/data/data/", the SD card path or the file root are used as given. Anything else is
			// taken relative to Global.fileRootPath_ after one leading "./" or "/" is dropped. For
			// example, "./apps/x/a.xml" becomes fileRootPath_ + "apps/x/a.xml".
			String filepath = filename.replace('\\', '/');
			if (!filepath.startsWith("/data/data/") && !filepath.startsWith(Global.mSdCardPath)
					&& !filepath.startsWith(Global.getFileRootPath())) {
				if (filepath.startsWith("./")) {
					filepath = filepath.substring(2);
				} else if (filepath.startsWith("/")) {
					filepath = filepath.substring(1);
				} 
				filepath = Global.fileRootPath_ + filepath;
			} 
			// Collapses doubled separators; String.replace does not rescan its own output, so
			// "a///b" becomes "a//b".
			filepath = filepath.replace("//", "/");

			// Load from the file system first
			try{
				File pfile=new File(filepath);
				// Missing paths and directories fall through to the asset lookup, as do exceptions
				// while opening.
				if(pfile!=null&&pfile.exists()&&!pfile.isDirectory()){
					inputstream = new FileInputStream(pfile);
					return inputstream;
				}
			}catch(Exception ex){

			}

			// Fall back to the bundled assets for system, preload and wrapper files
			if(Global.fileRootPath_ != null && (filepath.contains("sys") || filepath.contains("preload") || filepath.contains("wrapper"))) {
				// The asset name is the path with the root prefix cut off, so this step assumes
				// filepath begins with fileRootPath_; root + "data/sys/x.png" becomes
				// "data/sys/x.png", and dropping the five characters "data/" gives "sys/x.png".
				String file = filepath.substring(Global.fileRootPath_.length());
				if(file.startsWith("data/sys"))
					file = file.substring(5);
				if (file != null) {
					// AssetManager.open throws IOException for a missing asset, which the outer
					// catch turns into a null result.
					inputstream = context.getAssets().open(file);
					return inputstream;
				}
			}

		} catch (IOException e) {
			inputstream = null;
		}

		return(inputstream);
	}
	
	/**
	 * Sizes the buffer from available(), which for a local file stream is the remaining length,
	 * and fills it with one read call; the bytes are decoded with the default charset. Null when
	 * nothing opens or any exception occurs.
	 */
	public static String getFileInputString(String filename, Context context) {
		String content = null;
		try {
			InputStream inputStream = getFileInputStream(filename, context);
			if (inputStream == null) {
				return content;
			}
			int size = inputStream.available();  

			byte[] buffer = new byte[size];  

			inputStream.read(buffer);

			inputStream.close();  

			content = new String(buffer);
			buffer = null;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * Loads a bitmap without any cache: first a packaged drawable resource named after the file,
	 * then the file or asset stream. Unlike getBitmap, an OutOfMemoryError from decoding is not
	 * caught here and propagates.
	 */
	public static Bitmap getNoCacheBitmap(String imagePath, Context context) {
        // sysimage stays true unless the path lies under the SD card path and exists, so every
        // other path is first tried as a drawable resource.
        boolean sysimage = true;
        try {
            if(imagePath.startsWith(Global.mSdCardPath)) {
                File f = new File(imagePath);
                if (f != null && f.exists()) {
                    sysimage = false;
                }
            }
            if (imagePath.startsWith("./image/") || sysimage
                    || imagePath.startsWith("/image/")
                    || imagePath.startsWith("./img/")
                    || imagePath.startsWith("/img/")
                    ) {
                // The resource name is the last segment without its extension:
                // "./image/icon_ok.png" gives "icon_ok". A name without a dot makes substring
                // throw, which is caught and leads to the stream path.
                String path = imagePath.substring(
                        imagePath.lastIndexOf("/") + 1,
                        imagePath.lastIndexOf("."));
                Resources res = context.getResources();
                // getIdentifier returns 0 when no drawable of that name exists in
                // AppConstant.packageName.
                int resId = res.getIdentifier(path, "drawable",
                        AppConstant.packageName);
                if (resId > 0) return BitmapFactory.decodeResource(res, resId);
            }
        } catch (Exception ex) {
        }
        
		Bitmap bitmap = null;
		InputStream is = FileUtil.getFileInputStream(imagePath, context);
		if (is == null) {
		    return null;
		}
		try {
		    // Decoding exceptions give null and prompt a System.gc() call.
		    bitmap = Utils.decodeStream(is);
        } catch (Exception e) {
            bitmap = null;
            System.gc();
        }
		try {
		    if (is != null) {
        		is.close();
		    }
		} catch (IOException e) {
		}
		return bitmap;
	}
	
	/**
	 * 判断图片是否内存缓存
	 * 
     * @param imagePath
     * @param context
     * @return
     */
    public static boolean isCachedBitmap(String imagePath, Context context) {
        // Looks only in the cache of the window that EventManager's module 0 reports as active; a
        // null active window throws NullPointerException.
        Cache cache = null;

        WinManagerModule winMod = (WinManagerModule)EventManager.getInstance().
        getModule((short) 0);
        Window current = winMod.getActiveWindow();

        cache = current.getCache();
        
        return cache != null && cache.inCache(imagePath);
    }
	
	/**
	 * Order is: active window cache, packaged drawable resource, file or asset stream, then
	 * storing the decoded bitmap in the window cache. Paths starting with "apps" skip the cache in
	 * both directions, and resource bitmaps are never cached.
	 */
	public static Bitmap getBitmap(String imagePath, Context context) {
	    PageBasedCache cache = null;

	    WinManagerModule winMod = (WinManagerModule)EventManager.getInstance().
	    getModule((short) 0);
	    Window current = winMod.getActiveWindow();
	    
	    HtmlPageViewAdapter viewAdapter = EngineUtils.getPageAdapter(context);
	    
        cache = current.getCache();

        // A cache hit needs a non-null context, a window cache and an exact-string match of
        // imagePath.
        if (context != null && cache != null 
        		&& !imagePath.startsWith("apps")
                && cache.inCache(imagePath)) {
            if (viewAdapter != null && viewAdapter.getPage() != null) {
                // Before returning a hit, the entry is put again with the current page's
                // uniqueIdentifier_ when a page is showing.
                cache.put(imagePath, viewAdapter.getPage().uniqueIdentifier_);
            }
            return (Bitmap) cache.get(imagePath);
        }

        Bitmap bitmap = null;

        boolean sysimage = true;
        try {
            if(imagePath.startsWith(Global.mSdCardPath)) {
                File f = new File(imagePath);
                if (f != null && f.exists()) {
                    sysimage = false;
                }
            }
            if (imagePath.startsWith("./image/") || sysimage
                    || imagePath.startsWith("/image/")
                    || imagePath.startsWith("./img/")
                    || imagePath.startsWith("/img/")
                    ) {
                String path = imagePath.substring(
                        imagePath.lastIndexOf("/") + 1,
                        imagePath.lastIndexOf("."));
                Resources res = context.getResources();
                int resId = res.getIdentifier(path, "drawable",
                        AppConstant.packageName);
                if (resId > 0) {

                    bitmap = BitmapFactory.decodeResource(res, resId, null);
                    return bitmap;
                }
            }
        } catch (Exception ex) {
        }

        InputStream is = FileUtil.getFileInputStream(imagePath, context);
        if (is == null) {
            return null;
        }
        try {
            bitmap = Utils.decodeStream(is);
        } catch (Exception e) {
            bitmap = null;
            System.gc();
        } catch (OutOfMemoryError ex) {
            return bitmap;
        }

        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
        }

        // The bitmap is stored only while a page is current, tagged with that page's identifier.
        if (cache != null && bitmap != null 
        		&& !imagePath.startsWith("apps")
                && viewAdapter != null && viewAdapter.getPage() != null) {
            cache.put(imagePath, bitmap,
                    viewAdapter.getPage().uniqueIdentifier_);
        }
        return bitmap;
    }
	
    /**
     * Same lookup as getNoCacheBitmap but yields a Drawable, and here an OutOfMemoryError is
     * caught and gives null.
     */
    public static Drawable getNoCacheDrawable(String imagePath, Context context) {
        try {

            boolean sysimage = true;
            if(imagePath.startsWith(Global.mSdCardPath)) {
                File f = new File(imagePath);
                if (f != null && f.exists()) {
                    sysimage = false;
                }
            }
            if (imagePath.startsWith("./image/") || sysimage
                    || imagePath.startsWith("/image/")
                    || imagePath.startsWith("./img/")
                    || imagePath.startsWith("/img/")
                    ) {
                String path = imagePath.substring(
                        imagePath.lastIndexOf("/") + 1,
                        imagePath.lastIndexOf("."));
                Resources res = context.getResources();
                int resId = res.getIdentifier(path, "drawable",
                        AppConstant.packageName);
                if (resId > 0)
                    return res.getDrawable(resId);
            }
        } catch (Exception ex) {
        }

        Drawable drawable = null;
        try {
            InputStream is = FileUtil.getFileInputStream(imagePath, context);
            if (is == null) {
                return null;
            }
            // imagePath is passed as the drawable's source name.
            drawable = Drawable.createFromStream(is, imagePath);
            is.close();
        } catch (Exception e) {
            drawable = null;
        } catch (OutOfMemoryError e) {
            System.gc();
            drawable = null;
        }
        return drawable;
    }
	
    /**
     * Checks the engine's "drawableCache" first, keyed by the path alone, then resources, then the
     * stream. The cache is consulted only while the active window holds a non-alert page with a
     * context; each such page repeats the same lookup, so a hit returns on the first one.
     */
    public static Drawable getDrawable(String imagePath, Context context) {
        if (context != null) {
            WinManagerModule winMod = (WinManagerModule)EventManager.getInstance().
                    getModule((short) 0);
                    Window current = winMod.getActiveWindow();
            ArrayList<HtmlPage> htmlPages = current.htmlPages_;
            for (HtmlPage page : htmlPages) {
                if (page instanceof AlertPage) {
                    continue;
                }
                if (page.context != null) {
                    Drawable cacheValue = (Drawable) EngineUtils.getCacheValue(
                            context, "drawableCache", imagePath);
                    if (cacheValue != null) {
                        return cacheValue;
                    }
                }
            }
        }

        try {
            boolean sysimage = true;
            if(imagePath.startsWith(Global.mSdCardPath)) {
                File f = new File(imagePath);
                if (f != null && f.exists()) {
                    sysimage = false;
                }
            }
            if (imagePath.startsWith("./image/") || sysimage
                    || imagePath.startsWith("/image/")
                    || imagePath.startsWith("./img/")
                    || imagePath.startsWith("/img/")
                    ) {
                String path = imagePath.substring(
                        imagePath.lastIndexOf("/") + 1,
                        imagePath.lastIndexOf("."));
                // With a null context this throws, which is caught, and loading continues with the
                // stream.
                Resources res = context.getResources();
                int resId = res.getIdentifier(path, "drawable",
                        AppConstant.packageName);
                if (resId > 0)
                    return res.getDrawable(resId);
            }
        } catch (Exception ex) {
        }

        Drawable drawable = null;
        try {
            InputStream is = FileUtil.getFileInputStream(imagePath, context);
            if (is == null) {
                return null;
            }
            drawable = Drawable.createFromStream(is, imagePath);
            is.close();
            // Only stream-loaded drawables reach the cache; resource drawables are returned
            // uncached.
            EngineUtils.putCacheValue(context, "drawableCache",
                    imagePath, drawable);
        } catch (Exception e) {
            drawable = null;
        } catch (OutOfMemoryError e) {
            System.gc();
            drawable = null;
        }
        return drawable;
    }
	
    public static Drawable getBgDrawable(String imagePath, final int width, final int height, Context context) {
        // width and height only form the cache key and are not used to scale the image; "bg.png",
        // 320, 480 gives the key "bg.png320480", so each size gets its own cache entry of the same
        // image.
        final String key = imagePath + width + height;
        if (context != null) {
            WinManagerModule winMod = (WinManagerModule)EventManager.getInstance().
                    getModule((short) 0);
                    Window current = winMod.getActiveWindow();
            ArrayList<HtmlPage> htmlPages = current.htmlPages_;
            for (HtmlPage page : htmlPages) {
                if (page instanceof AlertPage) {
                    continue;
                }
                if (page.context != null) {
                    Drawable cacheValue = (Drawable) EngineUtils.getCacheValue(
                            context, "drawableCache", key);
                    if (cacheValue != null) {
                        return cacheValue;
                    }
                }
            }
        }

        try {
            boolean sysimage = true;
            if(imagePath.startsWith(Global.mSdCardPath)) {
                File f = new File(imagePath);
                if (f != null && f.exists()) {
                    sysimage = false;
                }
            }
            if (imagePath.startsWith("./image/") || sysimage
                    || imagePath.startsWith("/image/")
                    || imagePath.startsWith("./img/")
                    || imagePath.startsWith("/img/")
                    ) {
                String path = imagePath.substring(
                        imagePath.lastIndexOf("/") + 1,
                        imagePath.lastIndexOf("."));
                Resources res = context.getResources();
                int resId = res.getIdentifier(path, "drawable",
                        AppConstant.packageName);
                if (resId > 0)
                    return res.getDrawable(resId);
            }
        } catch (Exception ex) {
        }

        Drawable drawable = null;
        try {
            InputStream is = FileUtil.getFileInputStream(imagePath, context);
            if (is == null) {
                return null;
            }
            drawable = Drawable.createFromStream(is, imagePath);
            is.close();
            // A null drawable is not stored, so a later call tries to load it again.
            if (drawable != null) {
            	EngineUtils.putCacheValue(context, 
            			"drawableCache", key, drawable);
            }
        } catch (Exception e) {
            drawable = null;
        } catch (OutOfMemoryError e) {
            System.gc();
            drawable = null;
        }
        return drawable;
    }
	
	/**
	 * Reads the whole file as a string without placeholder expansion.
	 */
	public static String readTxtFile(String filename, Context context){  
		return getFileInputString(filename, context);
    }
	
    /**
     * gzip压缩<br>
     * 
     * @param debytes
     * @return
     */
    public static byte[] gzipEncode(byte[] debytes) {
        ByteArrayInputStream bais = new ByteArrayInputStream(debytes);
        BufferedInputStream bis = new BufferedInputStream(bais);

        byte[] dedbytes = null;

        int c;
        try {
            // For a ByteArrayInputStream, available() is the full input length, which sizes the
            // output buffer's starting capacity.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(bis
                    .available());
            try {

                GZIPOutputStream gops = new GZIPOutputStream(baos);
                // The input is copied one byte at a time through the buffered stream into the
                // compressor.
                while ((c = bis.read()) != -1) {
                    gops.write(c);
                }
                // finish() writes the remaining compressed data and the gzip trailer; taking the
                // bytes before it would give a truncated stream. An IOException leaves the result
                // null.
                gops.finish();
                dedbytes = baos.toByteArray();

                gops.close();
                baos.close();
            } catch (IOException e) {
                Log.e("Utils: GZIP encode exception");
            }
        } catch (IOException e) {
            Log.e("Utils: GZIP encode exception");
        }
        
        try {
            bis.close();
            bais.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dedbytes;
    }

    /**
     * gzip解压缩
     * 
     * @param bytes
     * @return
     */
    public static byte[] gzipDecode(byte[] bytes) {
        byte[] decodeBytes = null;
        GZIPInputStream gzis = null;
        ByteArrayInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try {
            bis = new ByteArrayInputStream(bytes);
            gzis = new GZIPInputStream(bis);
            baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int num = -1;
            while ((num = gzis.read(buf, 0, buf.length)) != -1) {
                baos.write(buf, 0, num);
            }
            decodeBytes = baos.toByteArray();
        } catch (IOException e) {
            Log.e("Utils: GZIP decode exception");
        }
        
        try {
            bis.close();
            if (gzis != null)
                gzis.close();
            if (baos != null)
                baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return decodeBytes;
    }
	
	/**
	 * Inflates the stream into the file createFile makes for filename and returns filename on
	 * success, null on failure. Closing the GZIPInputStream also closes the passed-in stream.
	 */
	public static String gzipDecode(InputStream is, String filename, int cmd, Context context , int len, int length) {
		File file = null;
		GZIPInputStream gzis = null;
		FileOutputStream fileout = null;
		try {
			gzis = new GZIPInputStream(is);
			file = createFile(filename);
			if (file == null)
				return "";
			fileout = new FileOutputStream(file);
			
			byte[] buf = new byte[1024];
			int num = -1;
			int pos = 0;			
			while ((num = gzis.read(buf, 0, buf.length)) != -1) {
				pos += num;
				fileout.write(buf, 0, num);
				// Unless cmd is 9, progress is reported after each chunk, scaling decompressed
				// bytes pos against len onto the range length; len=2048, length=100 and pos=1024
				// report 50.
				if (9 != cmd) {
                    // The product is computed in double so length * pos cannot overflow int.
                    Utils.updatedProgressBar(7, (int) ((double) length * pos / (double) len),length, context);
                }
			}
			fileout.close();
			
		} catch (Exception e) {
			Log.e("Utils: GZIP decode exception");
			try {
				if (fileout != null)
					fileout.close();
				if (gzis != null)
					gzis.close();
			} catch (IOException e1) {
			}
			return null;
		}
		
		try {
			gzis.close();
		} catch (IOException e) {
		    return null;
		}
		
		
		return filename;
	}
	
    /**
     * Extracts every entry into zipDir, or into the zip's own directory when zipDir is empty, and
     * returns 0 on success or -1 on the first failure; entries extracted before a failure stay on
     * disk.
     */
    public static int unZipFile(String zipFilePath, String zipDir) {
        InputStream fis;
        ZipInputStream zis;
        String currentDir;

        if (zipDir == null || zipDir.length() == 0) {
            // The default keeps the trailing slash: "/sdcard/x/a.zip" gives "/sdcard/x/". A path
            // without "/" gives "".
            currentDir = zipFilePath.substring(0, zipFilePath
                    .lastIndexOf('/') + 1);
        } else {
            currentDir = zipDir;
        }

        // The zip is opened through getFileInputStream, so relative paths resolve against the root
        // path.
        fis = getFileInputStream(zipFilePath, null);
        if (fis == null)
            return -1;
        zis = new ZipInputStream(fis);
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String resPath = null;

                resPath = entry.getName();
                if (!entry.isDirectory()) {
                    // Entry names are appended directly, so a given zipDir must end with "/".
                    resPath = currentDir + resPath;

                    File file = new File(resPath);
                    // Any entry whose canonical path leaves the base directory, such as "../x",
                    // aborts the whole extraction with -1.
                    if (!isInsideDir(currentDir, file))
                        return -1;
                    // An existing file is replaced; if it cannot be deleted, extraction stops.
                    if (file.exists()) {
                        if (!file.delete())
                            return -1;
                    }
                    File pFolder = new File(resPath.substring(0, resPath
                            .lastIndexOf('/')));

                    if (!pFolder.exists()) {
                        pFolder.mkdirs();
                    }
                    if(!file.createNewFile())
                        return -1;
                    byte[] data = new byte[1024];
                    // Append mode is harmless here because the file was just created empty.
                    FileOutputStream fos = new FileOutputStream(resPath, true);
                    try {
                        int count = 0;
                        // ZipInputStream.read returns -1 at the end of the current entry, not of
                        // the archive.
                        while ((count = zis.read(data, 0, data.length)) != -1) {
                            fos.write(data, 0, count);
                        }
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } else {
                    resPath = currentDir + resPath;
                    File dir = new File(resPath);
                    if (!isInsideDir(currentDir, dir))
                        return -1;
                    if (dir.exists()) {
                        // File.delete fails on a non-empty directory, so an entry for a directory
                        // that already exists with content returns -1.
                        if (!dir.delete())
                            return -1;
                    }
                    if (!dir.mkdirs())
                        return -1;
                }
            }
            zis.close();
            fis.close();
        } catch (FileNotFoundException e) {
            return -1;
        } catch (IOException e) {
            return -1;
        } finally {
            try {
                // Runs on every path, including early returns; closing an already closed stream
                // has no effect.
                zis.close();
            } catch (IOException e) {
            }
        }

        return 0;
    }

    /**
     * The base is currentDir cut after its last "/", so "/sdcard/x/" stays itself while
     * "/sdcard/x/out" gives "/sdcard/x/". Canonical paths resolve ".." and symbolic links before
     * comparing.
     */
    private static boolean isInsideDir(String currentDir, File target) throws IOException {
        String baseDir = currentDir.substring(0, currentDir.lastIndexOf('/') + 1);
        String base = new File(baseDir).getAbsoluteFile().getCanonicalPath();
        String path = target.getAbsoluteFile().getCanonicalPath();
        // The trailing separator stops a sibling such as "/a/bc" from passing as inside "/a/b".
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        // The second test accepts a target that is the base directory itself.
        return path.startsWith(base) || (path + File.separator).equals(base);
    }
    
    public static void saveSwitchAppImage(Bitmap mBitmap, String swId) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 0 does not lower image quality.
        mBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        try {
            // Nothing is written when compression produced no bytes; any exception is swallowed.
            if(bos.size() > 0){
                // The image goes to data/tmp/<swId>.png under the root path, which
                // deletSwichAppData later removes.
                File file = FileUtil.createFile("data/tmp/"
                                + swId + ".png");
                if(file!=null){
                    FileOutputStream stream;
                    stream = new FileOutputStream(file);
                    bos.writeTo(stream);
                    stream.flush();
                    stream.close();
                }
            }
        } catch (Exception ex) {
        }
        
    }
    
    /**
     * Returns false when the path does not exist or any file under it could not be deleted. It
     * deletes files only; directories, including the top one, stay in place, unlike deleteFolder.
     */
    public static boolean DeleteFile(String path)
    {
        File f = new File (path);
        boolean ret = true;
        
        if (!f.exists()) {
            ret = false;
        }
        
        if (f.exists()) {
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                
                for (int i=0; i<files.length; i++) {
                    if (!DeleteFile(files[i].getPath())) {
                       ret = false;
                    }
                }
            } else {
                if (!f.delete()) {
                    ret = false;
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Appends every regular file under path, depth first, to filelist without clearing it; missing
     * or unreadable directories add nothing.
     */
    public static void listFiles(String path, ArrayList<File> filelist) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        
        if (files == null) {
            return;
        }
        
        for (int i=0; i<files.length; i++) {
            if (files[i].isDirectory()) {
                listFiles(files[i].getAbsolutePath(), filelist);
            } else {
                filelist.add(files[i]);
            }
        }
    }
    
    /**
     * Paths already under the root or SD card path are returned unchanged apart from slash
     * normalisation. Otherwise one leading "." and one "/" are dropped and the prefixes are
     * mapped: "res:img/a.png" with AppDesktop.appid "demo" gives root + "apps/demo/img/a.png", and
     * "sys:x.png" gives root + "x.png".
     */
    public static String getFilePath(String path) {
        String relatePath = path.replace('\\', '/');
        String rootPath = Global.getFileRootPath();
        if  (!relatePath.startsWith(rootPath) && !relatePath.startsWith(Global.mSdCardPath)) {
            if (relatePath.startsWith(".")) {
                relatePath = relatePath.substring(1);
            }
            if (relatePath.startsWith("/")) {
                relatePath = relatePath.substring(1);
            }
            if (relatePath.startsWith("res:"))  {
                relatePath = relatePath.substring(4);
                String tempAppID = Global.getGlobal().specifiedAppid_;
                // A non-null AppDesktop.appid takes precedence over the global specifiedAppid_.
                if(AppDesktop.appid != null){
                    tempAppID = AppDesktop.appid;
                }
                relatePath = "apps/" + tempAppID + "/" + relatePath;
            } else if (relatePath.startsWith("sys:"))  {
                //处理系统图片路径
                relatePath = relatePath.substring(4);
            }
            relatePath = Global.getFileRootPath() + relatePath;
        }
       
        return relatePath;
    }
    
    /**
     * Ensures exactly one "/" ends the directory before appending filename, then resolves the
     * joined path through getFilePath.
     */
    public static String getFilePath(String relatePath, String filename) {
        relatePath.replace('\\', '/');
        if( !relatePath.endsWith("/")) {
            relatePath += "/";
        }
        return getFilePath(relatePath + filename);
    }
    
    /**
     * Returns the part after the last "/" or "\\"; "C:\\dir\\a.txt" gives "a.txt", and a name
     * without separators is returned as is.
     */
    public static String getFileShortName(String filepath) {
        String strTemp = filepath.replace('\\', '/');
        int n = strTemp.lastIndexOf("/");
        if (n >= 0) {
            strTemp = strTemp.substring(n + 1);
        }
        return strTemp;
    }
    
    /**
     * Removes a tree bottom-up, ignoring each delete result; children go first because File.delete
     * fails on a non-empty directory. A missing path has no effect.
     */
    public static void deleteFolder(File path) {
        if (path.isFile()) {
            path.delete();
        } else {
            File[] files = path.listFiles();
            if (files != null) {
                int listlen = files.length;
                for (int i = 0; i < listlen; i++) {
                    if (files[i].isDirectory()) {
                        deleteFolder(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
            path.delete();
        }
    }
    
	/**
	 * Deletes the window's data/tmp/<appId>.png snapshot. Only when that succeeds is a WidgetItem
	 * popped from ParamStack, falling back to AppDesktop.currentWidgetItem, and moved from list 2
	 * to list 1 of SwitchAppManager.
	 */
	public static void deletSwichAppData(Window win) {

		String path = FileUtil.getFilePath("data/tmp/");
		path += win.appId_+".png";
		if (FileUtil.DeleteFile(path)) {
			WidgetItem cur = (WidgetItem) ParamStack.popObj();
			if (cur == null) {
				cur = AppDesktop.currentWidgetItem;
			}
			SwitchAppManager switchAppManager = SwitchAppManager.getInstance();
			switchAppManager.remove(2, cur);
			switchAppManager.add(1, cur);
		}

	}
	/**
	 * Opens an existing file with ACTION_VIEW and the MIME type from Utils.getMIMEType; a missing
	 * file shows an info alert, and an exception from showing it is only logged.
	 */
	public static void openFileByPath(Context context,String path){
		String tpath = Utils.getFileFullPath("", path, "", null);
		File file = new File(tpath);
		if (file != null && file.exists()){
			Intent intent = new Intent();
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);

			// 根据文件类型调试
			String type = Utils.getMIMEType(file);
			intent.setDataAndType(Uri.fromFile(file), type);

			context.startActivity(intent);
		}else{
			try{
				Utils.showAlert(UIbase.AlertType.ALERT_INFO,
						context.getString(R.string.tips),
						context.getString(R.string.res_mm_filenotexist), "",context,null);
			}
			catch(Exception e0){
				Log.i("can not open file"+e0.toString());
			}
		}
	}
	
    /**
     * Recursively copies oldpath to newpath: a path whose list() is non-empty is treated as a
     * directory and walked, anything else is copied as one file.
     */
    public static void copyAllDirectory(String oldpath, String newpath, Context context) {
        String[] appfiles = null;
        File oldFile = new File(oldpath);
        try {
            appfiles = oldFile.list();
        } catch (Exception ex) {
            appfiles = null;
            Log.e(" error when get file list:" + ex.getMessage());
        }
        
        if (appfiles != null && appfiles.length != 0) {
            File fi = new File(newpath + "/");
            if (!fi.exists()) {
                fi.mkdirs();
            }
            for (String subdir : appfiles) {
                String subPath = oldpath + "/"
                        + subdir;
                String subRootPath = newpath + "/"
                        + subdir;

                copyAllDirectory(subPath, subRootPath, context);
            }
        } else {
            try {
                int len;
                byte[] buf = new byte[1024];
                InputStream in;
                File outFile = new File(newpath);
    
                if (!outFile.exists()) {
                    // createFile resolves the name, creates missing parent directories and leaves
                    // an empty file for the copy to fill.
                    FileUtil.createFile(newpath);
                }
                
                in = new FileInputStream(oldFile);
                OutputStream out = new FileOutputStream(outFile);
    
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } catch (Exception ex) {
                Log.e("error when copying files:" + oldpath +"  " + ex.getMessage());
            }
        }
    }
    
    /**
     * Copies the stream into path in 4 KB chunks, truncating any existing file; errors are
     * swallowed, and the input stream is left open for the caller to close.
     */
    public static void writeFileInputStream(InputStream is, String path) {
        FileOutputStream out = null;
        File file = new File(path);
        try {
            out = new FileOutputStream(file);
            byte[] data = new byte[4096];
            int num = -1;           
            while ((num = is.read(data, 0, data.length)) != -1) {
                out.write(data, 0, num);
            }
            out.close();           
        } catch (Exception e) {
        } 
    }
    
    /**
     * Overwrites destPath in 4 KB chunks without creating parent directories; both streams are
     * closed in finally whether the copy succeeds or not.
     */
    public static void copyFile(String oriPath, String destPath) {
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(oriPath);
            output = new FileOutputStream(destPath);
            byte[] data = new byte[4096];
            int num = -1;           
            while ((num = input.read(data, 0, data.length)) != -1) {
                output.write(data, 0, num);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if(output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
	/**
	 * Same ${key} expansion as the HashMap overload, reading values from a Hashtable.
	 */
	public static String readTxtFile(String path, Hashtable<String, String> vars, Context context) {
		String content = getFileInputString(path, context);
		if(content != null){
			int start = -1, end = -1;
			while (true) {
				start = content.indexOf("${");
				end = content.indexOf("}", start);
				if ((start < 0) || (end < 0) || (end <= start)) {
					break;
				}
				String key = content.substring(start + 2, end);
				String value = vars.get(key);
				if (value == null) {
					value = "";
				}
				key = "${" + key + "}";
				content = content.replace(key, value);
			}
			return content;
		}
		else{
			return null;
		}
	}
	
	//不允许含有下列字符  \/:*?"<>| 
	public static boolean isLegalFileName(String filename) {
		boolean b = false;
		if (filename != null && filename.length() > 0) {
			Pattern p = Pattern.compile("\\\\|/|:|\\*|\\?|\"|<|>|\\|");
			Matcher result = p.matcher(filename);
			b = !result.find();
		}

		return b;
	}
	
    /**
     * Inserts a new row into the external video table that points at path, with the MIME type
     * fixed to video/mp4; the returned row URI is not kept.
     */
    public static void saveVideoToMediaLibrary(Context cx, String title, String fileName, String path, long dateTaken) {
        ContentValues cv = new ContentValues(7);
        cv.put(MediaStore.Video.Media.TITLE, title);
        cv.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        cv.put(MediaStore.Video.Media.TITLE, title);
        cv.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        cv.put(MediaStore.Video.Media.DATA, path);

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        cx.getContentResolver().insert(uri, cv);
    }
    
    /**
     * Updates existing rows in the external images table whose DATE_TAKEN equals dateTaken instead
     * of inserting one, so when no row matches nothing changes; the timestamp is written straight
     * into the selection string.
     */
    public static void saveCameraImageToMediaLibrary(Context cx, String title, String fileName, String path, long dateTaken) {
        ContentValues cv = new ContentValues(7);
        cv.put(MediaStore.Images.Media.TITLE, title);
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        cv.put(MediaStore.Images.Media.TITLE, title);
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cv.put(MediaStore.Images.Media.DATA, path);
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        
        cx.getContentResolver().update(uri, cv, MediaStore.Images.Media.DATE_TAKEN + " = " + dateTaken, null);
    }
}
