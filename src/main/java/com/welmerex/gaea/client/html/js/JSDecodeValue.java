package com.welmerex.gaea.client.html.js;

import android.app.Activity;

import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.view.DecodeView;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script code scanner (class "Decode"): new Decode(fn).open() starts the scanner program and
 * calls fn(ok, code, "yyyy-MM-dd HH:mm:ss"). The page adapter answers request 1909 through
 * page.jsDecodeHolder.
 */
public class JSDecodeValue extends ScriptableObject {

    private static final long serialVersionUID = -6190387741905526528L;
    private Function callback_;
    private JScript script_;

    public JSDecodeValue() {
    }

    public void jsConstructor(Object callback) {
        callback_ = callback instanceof Function ? (Function) callback : null;
    }

    @Override
    public String getClassName() {
        return "Decode";
    }

    public void jsFunction_open() {
        script_ = JSCameraWindowValue.scriptOf(this);
        HtmlPage page = script_ != null ? script_.page_ : null;
        if (page == null || !(page.context instanceof Activity))
            return;
        page.jsDecodeHolder = this;
        DecodeView.startScanner((Activity) page.context, 1909);
    }

    /** code is the scanner's last line, still led by its line break. */
    public void afterReturn(boolean ok, String code, String time) {
        if (callback_ != null && script_ != null)
            script_.callJSFunction(callback_, new Object[] {ok, code.startsWith("\n") ? code.substring(1) : code, time});
    }
}
