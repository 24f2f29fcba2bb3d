package com.welmerex.gaea.client.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/** Scales pictures and writes them to files. */
public class DrawableUtil {

    /** Reads the picture at srcPath, scales it to width (height in proportion) and writes it to dstPath. */
    public static boolean scaleAndSaveBitmapByWidth(String srcPath, int width, String dstPath) {
        Bitmap bm = decodeForWidth(srcPath, width);
        if (bm == null) {
            return false;
        }
        boolean ok = scaleAndSaveBitmap(bm, dstPath, width, 0, 85);
        bm.recycle();
        return ok;
    }

    /**
     * Scales bm to width x height and writes it to dstPath (JPEG, or PNG for a ".png" name).
     * A height of 0 keeps the proportions; a width of 0 or more than the picture's keeps its size.
     */
    public static boolean scaleAndSaveBitmap(Bitmap bm, String dstPath, int width, int height, int quality) {
        if (bm == null || dstPath == null) {
            return false;
        }
        Bitmap out = bm;
        if (width > 0 && width < bm.getWidth()) {
            int h = height > 0 ? height : Math.max(1, (int) ((long) bm.getHeight() * width / bm.getWidth()));
            out = Bitmap.createScaledBitmap(bm, width, h, true);
        }
        File f = new File(dstPath);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        Bitmap.CompressFormat fmt = dstPath.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            boolean ok = out.compress(fmt, quality, fos);
            fos.flush();
            return ok;
        } catch (Exception e) {
            Log.e("DrawableUtil.scaleAndSaveBitmap: " + e);
            return false;
        } finally {
            if (out != bm) {
                out.recycle();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // already reported
                }
            }
        }
    }

    /** Scales srcPath to width into dstPath; returns dstPath, or srcPath when that failed. */
    public static String saveBitmapByWidth(String srcPath, int width, String dstPath) {
        return scaleAndSaveBitmapByWidth(srcPath, width, dstPath) ? dstPath : srcPath;
    }

    /** Decodes a file, sub-sampled to no less than twice the wanted width to spare memory. */
    private static Bitmap decodeForWidth(String path, int width) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        if (width > 0 && opts.outWidth > 0) {
            while (opts.outWidth / (sample * 2) >= width * 2) {
                sample *= 2;
            }
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            Log.e("DrawableUtil: out of memory decoding " + path);
            return null;
        }
    }
}
