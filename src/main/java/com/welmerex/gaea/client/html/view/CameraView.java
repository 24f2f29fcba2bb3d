package com.welmerex.gaea.client.html.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.Button;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.html.model.AttributeSet;
import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.Utils;

import java.io.File;

/**
 * Camera control (tag camera): a button that starts the camera and shows the path of the photo.
 * Attributes: path (folder, or file when its name holds a "."), filename, dstwidth (scale to
 * this width; 0 keeps the photo as taken), mode (0 photo, 1 video).
 * HtmlPageViewAdapter.onActivityResult receives the result under the request code = view id.
 */
public class CameraView extends ButtonControlView<CameraView.MyCameraView> {

    private String path_;
    private String fileName_;
    private int dstwidth_;
    private int mode_;

    public CameraView(Element pElem) {
        super(pElem);
        AttributeSet attrs = getAttributes();
        path_ = attrs.getAttribute_Str("path", "");
        fileName_ = attrs.getAttribute_Str("filename", "");
        dstwidth_ = attrs.getAttribute_Int("dstwidth", 0);
        mode_ = attrs.getAttribute_Int("mode", 0);
    }

    /**
     * Starts the camera for requestCode: a media row dated Global.currentTimeMillis is inserted
     * first and the camera writes the photo to it (Global.photoUri).
     */
    public static void startCamera(Activity act, int requestCode) {
        Global.currentTimeMillis = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "IMG" + Global.currentTimeMillis);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, Global.currentTimeMillis);
        Global.photoUri = act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Global.photoUri);
        act.startActivityForResult(intent, requestCode);
    }

    protected MyCameraView newButton(Context context) {
        return new MyCameraView(context);
    }

    /**
     * The photo's file: the path attribute when it names a file, else a file in that folder
     * (default data/tmp) named filename or tmp+time, with ".jpg". Always a full file path, as the
     * folder itself may hold a "." (which the page adapter takes for a file); its folder is made.
     */
    private String tempPath() {
        String p = path_.length() > 0 ? getLocalPath(path_) : Global.getFileRootPath() + "data/tmp/";
        if (!p.substring(p.lastIndexOf('/') + 1).contains(".")) {
            String name = fileName_.length() > 0 ? fileName_ : "tmp" + Utils.getFmtDateTime("%d%02d%02d%02d%02d%02d");
            p = (p + "/" + name + (name.endsWith(".jpg") ? "" : ".jpg")).replace("//", "/");
        }
        new File(p).getParentFile().mkdirs();
        return p;
    }

    public class MyCameraView extends Button {
        /** False while the camera is open, so a second click starts nothing. */
        public boolean isButtonclickRelease = true;
        public int dstwidth;
        public String temppath;
        public String tempFileName;

        public MyCameraView(Context context) {
            super(context);
            dstwidth = dstwidth_;
            tempFileName = fileName_;
            temppath = tempPath();
            dress(this, "camera", R.string.camera, R.drawable.camera_button_click, new OnClickListener() {
                public void onClick(android.view.View v) {
                    if (!isButtonclickRelease)
                        return;
                    isButtonclickRelease = false;
                    temppath = tempPath();
                    Activity act = (Activity) getContext();
                    if (mode_ == 0) {
                        startCamera(act, getId());
                    } else {
                        act.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), getId());
                    }
                }
            });
        }

        public int getMode() {
            return mode_;
        }

        public void setCameraPath(String path) {
            CameraView.this.setValue(path);
        }
    }
}
