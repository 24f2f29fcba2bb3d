/*
 * Bridges a script's ajax object to the gateway and back. processAjaxReq builds a command 8
 * GaeaReqEvent with url, method and charset fields, tags it with a fresh id in dlgid_, and records
 * the ajax object under that id before handing the request to HttpConnectModule. processAjaxRsp
 * takes the object back by the answer's dlgid_, copies status and body into it, and runs its
 * success or fail handler in the page's script engine. Both methods share the pending map and lock
 * on it.
 */
package com.welmerex.gaea.client.core.logic;

import android.content.Context;

import com.welmerex.gaea.client.core.conn.HttpConnectModule;
import com.welmerex.gaea.client.core.event.GaeaReqEvent;
import com.welmerex.gaea.client.core.event.GaeaRspEvent;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.js.JSAjaxValue;
import com.welmerex.gaea.client.html.js.JScript;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.FileUtil;

import java.util.HashMap;

import org.mozilla.javascript.Function;

/**
 * Sends a script's ajax object (exmobiajax) to the gateway as a command 8 request and, with the answer,
 * fills its responseText and status and calls its success or fail function.
 */
public class AjaxManager {

    private static AjaxManager instance_;
    private final HashMap<Integer, JSAjaxValue> pending_ = new HashMap<Integer, JSAjaxValue>();
    /**
     * Ids start at 0x20000 and grow by one per request, so each pending request has its own key.
     */
    private int nextId_ = 0x20000;

    public static synchronized AjaxManager getInstance() {
        if (instance_ == null) {
            instance_ = new AjaxManager();
        }
        return instance_;
    }

    public void processAjaxReq(JSAjaxValue ajax) {
        JSAjaxValue.AjaxValueInfo info = ajax.ajaxInfo;
        HtmlPage page = info.mPage;
        Context context = page != null && page.context != null ? page.context : Global.getContext();
        GaeaReqEvent req = new GaeaReqEvent(page != null ? page.appid_ : "", 8);
        req.formData_.add("url", info.mUrl);
        // The method goes as a code: "1" for GET in any letter case, "2" for anything else, null
        // included.
        req.formData_.add("method", "get".equalsIgnoreCase(info.mMethod) ? "1" : "2");
        req.formData_.add("charset", "UTF-8");
        req.pData_ = info.mData;
        // the script's own request headers (sent by ConnectManager.getHttpHeader for command 8)
        req.pEvent_ = new HashMap<Object, Object>(info.mRequestHeader);
        req.srcModule_ = 2;
        if (page != null && page.pushidentifier_ != null) {
            req.pushidentifier_ = page.pushidentifier_;
        }
        // The id is taken and registered under the lock before the request is sent, so the answer
        // finds its entry even if it comes back at once.
        synchronized (pending_) {
            req.dlgid_ = nextId_++;
            pending_.put(req.dlgid_, ajax);
        }
        HttpConnectModule.getInstance().handleHttpReqEvent(req, context);
    }

    /** The answer (or the failure, status 404) of a command 8 request, on the main thread. */
    public void processAjaxRsp(GaeaRspEvent rsp, Context context) {
        JSAjaxValue ajax;
        synchronized (pending_) {
            // The entry is removed, so a second answer with the same id finds nothing and is
            // ignored.
            ajax = pending_.remove(rsp.dlgid_);
        }
        if (ajax == null) {
            return;
        }
        JSAjaxValue.AjaxValueInfo info = ajax.ajaxInfo;
        info.mStatus = rsp.resultcode_;
        info.mResponseText = rsp.httpBody;
        // When the body was saved to a file rather than held in memory, the file's bytes become
        // the response text.
        if (info.mResponseText == null && rsp.tmpFilename_ != null) {
            info.mResponseText = FileUtil.readFileBytes(rsp.tmpFilename_, context);
        }
        // Any 2xx status picks the success handler: 204 succeeds, while 304 and the 404 used for
        // failures pick the fail handler.
        boolean ok = rsp.resultcode_ >= 200 && rsp.resultcode_ < 300;
        Object fn = ok ? info.mSuccessFunction : info.mFailFunction;
        if (fn == null || info.mPage == null || info.mPage.getJS() == null) {
            return;
        }
        JScript js = info.mPage.getJS();
        // A handler may be a script function, called with the ajax object as its only argument, or
        // a non-empty string of script source, run as it is; any other value is ignored.
        if (fn instanceof Function) {
            js.callJSFunction((Function) fn, new Object[] {ajax});
        } else if (fn instanceof CharSequence && fn.toString().length() > 0) {
            js.execute(fn.toString());
        }
    }
}
