/*
 * Script camera object. The constructor stores the folder, file name, width and callback. open()
 * records this object on the page, writes the save location into Global and starts the camera
 * activity, and afterReturn later passes the outcome to the stored script function. script_ is set
 * only in open(), so a callback can run only after open() has been called.
 */
package com.welmerex.gaea.client.html.js;

import android.app.Activity;

import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.view.CameraView;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Script camera (class "CameraWindow"): new CameraWindow(path, filename, width, fn).open() takes
 * a photo into the folder path (default sys:data/tmp) as filename (default tmp+time), scaled to
 * width when width > 0, and calls fn(ok, photoPath). The page adapter answers request 1907
 * through page.jsCameraWindowHolder.
 */
public class JSCameraWindowValue extends ScriptableObject {

    private static final long serialVersionUID = 2281946507133409127L;
    /**
     * Width read from the constructor; it is 0 when the argument is undefined or null.
     */
    public int dstWidth_;
    private String path_ = "";
    private String fileName_ = "";
    private Function callback_;
    private JScript script_;

    public JSCameraWindowValue() {
    }

    public void jsConstructor(Object path, Object fileName, Object width, Object callback) {
        path_ = str(path);
        fileName_ = str(fileName);
        // A non-number such as "abc" converts to NaN, and the int cast turns NaN into 0, which
        // means no scaling.
        dstWidth_ = width instanceof Undefined || width == null ? 0 : (int) Context.toNumber(width);
        // Any value that is not a function leaves no callback, and afterReturn then does nothing.
        callback_ = callback instanceof Function ? (Function) callback : null;
    }

    @Override
    public String getClassName() {
        return "CameraWindow";
    }

    public void jsFunction_open() {
        script_ = scriptOf(this);
        HtmlPage page = script_ != null ? script_.page_ : null;
        // Without a page whose context is an Activity, the camera cannot be started, so open
        // returns without doing anything.
        if (page == null || !(page.context instanceof Activity))
            return;
        page.jsCameraWindowHolder = this;
        // The folder is resolved for this page through its app id, location and push identifier.
        Global.cameraSavepath = Utils.getFileFullPath(page.appid_, path_.length() > 0 ? path_ : "sys:data/tmp",
                page.pageLocation_, page.pushidentifier_);
        // Global holds a single save location, so a later open() on any camera object overwrites
        // these values.
        Global.cameraSaveFileName = fileName_;
        CameraView.startCamera((Activity) page.context, 1907);
    }

    public void afterReturn(boolean ok, String path) {
        if (callback_ != null && script_ != null)
            script_.callJSFunction(callback_, new Object[] {ok, path});
    }

    static String str(Object o) {
        // Null and undefined both become the empty string.
        return o == null || o instanceof Undefined ? "" : Context.toString(o);
    }

    /** The page script whose scope holds obj. */
    static JScript scriptOf(ScriptableObject obj) {
        // Looks up the "document" global of the scope; only a JScript.Document yields a script,
        // and anything else gives null.
        Object doc = ScriptableObject.getProperty(ScriptableObject.getTopLevelScope(obj), "document");
        return doc instanceof JScript.Document ? ((JScript.Document) doc).script_ : null;
    }
}
