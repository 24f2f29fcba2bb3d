/*
 * Shows an image element in an ImageViewE. showSrc decides what to display: a local path is
 * decoded at once, while a remote URL is read from a cache file named by the MD5 of the URL. Until
 * that file exists the waiting image is shown. onImageLoaded later passes in the cache file or
 * null. It records the failure flag on the view, which showSrc consults on rebuilds, and then
 * shows the image or the error image.
 */
package com.welmerex.gaea.client.html.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.core.event.EventObj;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.html.view.image.ImageViewE;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.Utils;

import java.io.File;
import java.io.InputStream;

/**
 * img: shows a local image (res:, sys:, relative or absolute path) at once; an http image
 * shows "waiting" until ImageLoadTask has fetched it into the image cache.
 */
public class ImgView extends View {

	public short mTarget;
	private String src_;

	public ImgView(Element pElem) {
		super(pElem);
		src_ = attr(202, "");
		mTarget = AttributeLink.targetFromString(target_);
		// The width and height attributes default to -1. getPreferredSpan uses this size only when
		// the style gives no length.
		int w = getAttributes().getAttribute_Int("width", -1), h = getAttributes().getAttribute_Int("height", -1);
		size = new com.welmerex.gaea.client.os.Size(w, h);
	}

	public String getImageSrc() {
		return src_;
	}

	public void setImageSrc(String src) {
		src_ = src == null ? "" : src;
		// Before getView has built a view, only src_ changes; the new image appears on the next
		// build.
		if (androidView_ instanceof ImageViewE)
			showSrc((ImageViewE) androidView_);
	}

	@Override
	public String getValue() {
		return src_;
	}

	public static boolean isRemote(String src) {
		return src.startsWith("http://") || src.startsWith("https://");
	}

	public static String cachePath(String url) {
		// The same URL always maps to the same file name, so a rebuilt view finds an image fetched
		// earlier.
		return EventObj.IMG_CACHEDIR + Utils.md5(url);
	}

	private void showSrc(ImageViewE iv) {
		iv.imageSrc = src_;
		// The order of checks matters. An empty source clears the image. A local path is shown
		// directly. A remote image uses its cache file when present. A remote image that failed
		// before shows the error image. Anything else shows waiting.
		if (src_.length() == 0)
			iv.setImageDrawable(null);
		else if (!isRemote(src_))
			setSrc(src_, iv);
		else if (new File(cachePath(src_)).exists())
			setSrc(cachePath(src_), iv);
		else if (iv.imageError)
			setSrc(null, iv);
		else
			iv.setImageResource(R.drawable.waiting);
	}

	/** Shows the image file at path in v; null or an unreadable file shows the error image. */
	public void setSrc(String path, ImageViewE v) {
		v.imageView = this;
		Bitmap bm = path == null ? null : loadBitmap(path, v.getContext());
		if (bm != null)
			v.setImageBitmap(bm);
		else
			v.setImageResource(R.drawable.errorimage);
	}

	private Bitmap loadBitmap(String path, Context context) {
		File f = new File(path);
		// The path is first tried as it stands, then as the file getLocalPath resolves it to. Only
		// when neither is a file is the resolved path opened as a stream through FileUtil.
		if (!f.isFile())
			f = new File(getLocalPath(path));
		if (f.isFile())
			return BitmapFactory.decodeFile(f.getPath());
		InputStream in = FileUtil.getFileInputStream(getLocalPath(path), context);
		if (in == null)
			return null;
		try {
			// The stream is closed even when decoding throws; an error while closing is ignored. A
			// file that cannot be decoded gives null, and setSrc shows the error image.
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (java.io.IOException e) {
			}
		}
	}

	/** ImageLoadTask's answer: the image is in the cache file now (null: it failed). */
	public void onImageLoaded(String cacheFile) {
		if (androidView_ instanceof ImageViewE) {
			((ImageViewE) androidView_).imageError = cacheFile == null;
			setSrc(cacheFile, (ImageViewE) androidView_);
		}
	}

	@Override
	public android.view.View getView(Context context) {
		ImageViewE iv = new ImageViewE(context);
		iv.imageView = this;
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setAdjustViewBounds(true);
		applyStyle(iv);
		showSrc(iv);
		// The first non-empty attribute becomes the click link; with none, the image takes no
		// clicks.
		final String href = attr(216, attr(219, ""));
		if (href.length() > 0)
			iv.setOnClickListener(v -> openLink(href, target_, v.getContext()));
		return iv;
	}
}
