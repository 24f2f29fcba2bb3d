/*
 * Routes events by type: requests and forms get defaults and go to the ForeGroundConnectManager,
 * links and URL events become command 10 page requests, and an interrupt cancels the running
 * request when the transaction ids match. Answers pass through dispatchHttpRespEvent on the main
 * thread to the SrvManager, the AjaxManager, the file opener, or openPage and the window module.
 * Two static stores connect the sending and the answer: linksSent_ recognizes a link event handed
 * back after a failure, and forms_ finds by dlgid_ the form behind a command 7 answer. Page links
 * flow requestPage, urlRequest, handleHttpReqEvent.
 */
package com.welmerex.gaea.client.core.conn;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welmerex.gaea.client.core.event.ConnentURLEvent;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.EventObj;
import com.welmerex.gaea.client.core.event.GaeaReqEvent;
import com.welmerex.gaea.client.core.event.GaeaRspEvent;
import com.welmerex.gaea.client.core.event.InterruptEvent;
import com.welmerex.gaea.client.core.event.Module;
import com.welmerex.gaea.client.core.event.OpenLinkEvent;
import com.welmerex.gaea.client.core.event.SubmitFormEvent;
import com.welmerex.gaea.client.core.logic.AjaxManager;
import com.welmerex.gaea.client.core.logic.SrvManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.core.view.Window;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.os.UIbase;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.Log;
import com.welmerex.gaea.client.util.StringUtil;
import com.welmerex.gaea.client.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Module 1 of the EventManager: turns links, forms and requests into gateway requests of the
 * ForeGroundConnectManager and hands their answers on (pages to the window module, script answers to
 * the AjaxManager, desktop answers to the SrvManager).
 */
public class HttpConnectModule extends Module {

    /** Whether the next command 12 request is the client's first connection. */
    public static boolean isFirstConnect_ = true;

    /**
     * The constructor replaces it, so the most recently created module is the instance;
     * getInstance creates one only when none exists.
     */
    private static HttpConnectModule instance_;
    private static final Handler mainHandler_ = new Handler(Looper.getMainLooper());
    /** Link events sent as command 10; ForeGroundConnectManager hands such an event back when it fails. */
    private static final Set<EventObj> linksSent_ = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<EventObj, Boolean>()));
    /** Forms sent, by dlgid_, for their answer page. */
    private static final HashMap<Integer, SubmitFormEvent> forms_ = new HashMap<Integer, SubmitFormEvent>();
    /**
     * Forms arriving with dlgid_ 0 get 65536, 65537, and so on; a nonzero dlgid_ is kept, and a
     * later form with the same id replaces the earlier entry.
     */
    private static int nextDlgId_ = 0x10000;

    public HttpConnectModule() {
        instance_ = this;
    }

    public static synchronized HttpConnectModule getInstance() {
        if (instance_ == null) {
            instance_ = new HttpConnectModule();
        }
        return instance_;
    }

    @Override
    public void handleEvent(EventObj event, Context context) {
        if (event instanceof GaeaReqEvent) {
            handleHttpReqEvent((GaeaReqEvent) event, context);
        } else if (event instanceof SubmitFormEvent) {
            handleSubmitReqEvent((SubmitFormEvent) event, context);
        } else if (event instanceof OpenLinkEvent || event instanceof ConnentURLEvent) {
            requestPage(event, context);
        } else if (event instanceof InterruptEvent) {
            ForeGroundConnectManager fg = ForeGroundConnectManager.getInstance();
            // Read before handleInterruptEvent runs, so the comparison uses the request that was
            // current when the interrupt arrived.
            HttpReqInfo current = fg.httpReqInfo;
            fg.handleInterruptEvent(event);
            // Cancels only a running request whose id equals the interrupt's; the Short is
            // compared by value.
            if (ForeGroundConnectManager.isRunning() && current != null
                    && current.transId.shortValue() == ((InterruptEvent) event).transId_) {
                fg.cancelConnection();
            }
        } else if (event instanceof GaeaRspEvent) {
            dispatchHttpRespEvent((GaeaRspEvent) event, context);
        }
    }

    @Override
    public void exit(Context context) {
        ForeGroundConnectManager.getInstance().handleExitAppEvent();
    }

    /**
     * Hands event on asynchronously on the main thread: an answer to dispatchHttpRespEvent, module 1's
     * events to handleEvent, the others to their module.
     */
    public void aSend(final int module, final EventObj event, final Context context) {
        // Always posted, even from the main thread, so the event is handled after the current call
        // returns.
        mainHandler_.post(new Runnable() {
            @Override
            public void run() {
                if (event instanceof GaeaRspEvent) {
                    dispatchHttpRespEvent((GaeaRspEvent) event, context);
                } else if (module == 1) {
                    handleEvent(event, context);
                } else {
                    EventManager.getInstance().postEvent(module, event, context);
                }
            }
        });
    }

    public boolean handleHttpReqEvent(GaeaReqEvent req, Context context) {
        if (req.pushidentifier_ == null) {
            req.pushidentifier_ = "";
        }
        // A TEMP.DATA name marks a download to open, and an open-file download without a name gets
        // TEMP.DATA, which getFileName then treats as no name.
        if (req.command_ == 9 && "TEMP.DATA".equals(req.downloadFilename_)) {
            // a command 6 answered with a file: it is downloaded to be opened
            req.isOpenFile = true;
        }
        if (req.command_ == 9 && req.isOpenFile && req.downloadFilename_ == null) {
            req.downloadFilename_ = "TEMP.DATA";
        }
        return ForeGroundConnectManager.getInstance().handleHttpReqEvent(req, context);
    }

    public boolean handleSubmitReqEvent(SubmitFormEvent form, Context context) {
        if (form.pushidentifier_ == null) {
            form.pushidentifier_ = "";
        }
        synchronized (forms_) {
            // The counter is advanced under the forms_ lock, so two forms never get the same new
            // id.
            if (form.dlgid_ == 0) {
                form.dlgid_ = nextDlgId_++;
            }
            forms_.put(form.dlgid_, form);
        }
        return ForeGroundConnectManager.getInstance().handleSubmitReqEvent(form, context);
    }

    /** A page link (OpenLinkEvent) or an app's remote home page (ConnentURLEvent) as command 10. */
    private void requestPage(EventObj event, final Context context) {
        // remove is true only for an event already sent, so its second arrival means the
        // connection failed: an alert is shown and nothing is sent again. Entries also drop out
        // once an event is no longer referenced.
        if (linksSent_.remove(event)) {
            // handed back by ForeGroundConnectManager: the connection failed
            mainHandler_.post(new Runnable() {
                @Override
                public void run() {
                    Utils.showAlert(UIbase.AlertType.ALERT_ERROR, StringUtil.getResourceString("res_msg_tip", context),
                            StringUtil.getResourceString("res_msg_connectfail", context), "", context, null);
                }
            });
            return;
        }
        String url;
        String appid;
        HtmlPage page;
        if (event instanceof OpenLinkEvent) {
            OpenLinkEvent link = (OpenLinkEvent) event;
            page = link.page_;
            url = link.link_.href_;
            // appid comes from the link itself, else the page holding it, else the event.
            appid = link.link_.appid_ != null ? link.link_.appid_ : (page != null ? page.appid_ : link.appId_);
        } else {
            ConnentURLEvent conn = (ConnentURLEvent) event;
            page = conn.page_;
            url = conn.url_;
            appid = conn.appId_ != null ? conn.appId_ : (page != null ? page.appid_ : "");
        }
        // The event's push identifier wins over the page's.
        String push = event.pushidentifier_ != null ? event.pushidentifier_ : (page != null ? page.pushidentifier_ : null);
        GaeaReqEvent req = urlRequest(appid, 10, url, push);
        req.pEvent_ = event;
        req.isHomepageUseNet_ = event instanceof ConnentURLEvent;
        // Added before the request goes out, so the set already holds the event when it comes
        // back.
        linksSent_.add(event);
        handleHttpReqEvent(req, context);
    }

    /** A GET of url as the given command; handleHttpReqEvent makes a null push identifier "". */
    private static GaeaReqEvent urlRequest(String appid, int command, String url, String push) {
        GaeaReqEvent req = new GaeaReqEvent(appid, command);
        req.formData_.add("url", url);
        req.formData_.add("method", "1");
        req.formData_.add("charset", "UTF-8");
        req.srcModule_ = 1;
        req.pushidentifier_ = push;
        return req;
    }

    /** Hands an answer to whoever asked for it, on the main thread. */
    public void dispatchHttpRespEvent(final GaeaRspEvent rsp, final Context context) {
        // Called off the main thread, it posts itself to the main thread and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler_.post(new Runnable() {
                @Override
                public void run() {
                    dispatchHttpRespEvent(rsp, context);
                }
            });
            return;
        }
        // Desktop and script answers return before the cleanup below, so they leave linksSent_ and
        // forms_ untouched.
        if (rsp.srcModule_ == SrvManager.MODULE_ID) {
            SrvManager.handleHttpRsp(rsp, context);
            return;
        }
        if (rsp.command_ == 8) {
            AjaxManager.getInstance().processAjaxRsp(rsp, context);
            return;
        }
        if (rsp.pEvent_ != null) {
            // An answered link no longer counts as sent, so requesting the same event again
            // fetches it instead of showing the failure alert.
            linksSent_.remove(rsp.pEvent_);
        }
        SubmitFormEvent form = null;
        if (rsp.command_ == 7) {
            synchronized (forms_) {
                // The form's entry is removed even when the answer turns out not to be a page.
                form = forms_.remove(rsp.dlgid_);
            }
        }
        // A file answer without a body is opened from its file; an error when opening it is only
        // logged.
        if (rsp.httpBody == null && rsp.tmpFilename_ != null && (rsp.isOpenFile || rsp.command_ == 16)) {
            try {
                FileUtil.openFileByPath(context, rsp.tmpFilename_);
            } catch (RuntimeException e) {
                Log.e("HttpConnectModule: cannot open " + rsp.tmpFilename_ + ": " + e);
            }
            return;
        }
        if (rsp.command_ == 10 && rsp.ct_ == 5 && rsp.pEvent_ instanceof OpenLinkEvent) {
            // a link to a file: fetched again as a download to open, as a command 6 answered with a file is
            OpenLinkEvent link = (OpenLinkEvent) rsp.pEvent_;
            // The new request keeps the link's push identifier and the answer's appid.
            GaeaReqEvent req = urlRequest(rsp.appId_, 9, link.link_.href_, link.pushidentifier_);
            req.downloadFilename_ = "TEMP.DATA";
            handleHttpReqEvent(req, context);
            return;
        }
        if (rsp.ct_ == 1 && rsp.httpBody == null && rsp.tmpFilename_ != null) {
            rsp.httpBody = FileUtil.readFileBytes(rsp.tmpFilename_, context); // a big gzip page inflated to a file
        }
        if (rsp.ct_ != 1 || rsp.httpBody == null) {
            Log.i("HttpConnectModule: answer of command " + rsp.command_ + " is not a page: " + rsp.resultcode_);
            return;
        }
        // The page is always decoded as UTF-8.
        openPage(new String(rsp.httpBody, java.nio.charset.StandardCharsets.UTF_8), rsp, form, context);
    }

    private void openPage(String xhtml, GaeaRspEvent rsp, SubmitFormEvent form, Context context) {
        WinManagerModule wm = (WinManagerModule) EventManager.getInstance().getModule((short) 0);
        AttributeLink link;
        HtmlPage src;
        if (rsp.pEvent_ instanceof OpenLinkEvent) {
            OpenLinkEvent ev = (OpenLinkEvent) rsp.pEvent_;
            link = ev.link_;
            src = ev.page_;
        } else if (rsp.pEvent_ instanceof ConnentURLEvent) {
            ConnentURLEvent ev = (ConnentURLEvent) rsp.pEvent_;
            src = ev.page_;
            // A URL event from a page opens blank; one without a page opens a new window.
            link = new AttributeLink(ev.url_, src != null ? AttributeLink.TARGET_BLANK : AttributeLink.TARGET_NEWWINDOW,
                    ev.appId_ != null ? ev.appId_ : rsp.appId_);
        } else if (form != null) {
            // Uses the form's url and target; the appid is passed only for a push-opened form.
            link = new AttributeLink(form.formData_.getValueByKey("url"), (short) form.target_, form.isPushOpen ? form.appId_ : null);
            src = form.page_;
        } else {
            link = new AttributeLink(null, AttributeLink.TARGET_BLANK,
                    rsp.appId_ != null && rsp.appId_.length() > 0 ? rsp.appId_ : null);
            // With no source event, the page opens blank from the active window's page, or from
            // none.
            Window win = wm.getActiveWindow();
            src = win != null ? win.getActivePage() : null;
        }
        // A context that is not an Activity is passed as null.
        Activity act = context instanceof Activity ? (Activity) context : null;
        wm.openPageContent(xhtml, link, src, act);
    }
}
