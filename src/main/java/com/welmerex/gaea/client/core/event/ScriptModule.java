/*
 * Turns a script command into a link opened with a blank target on the active page. Module 0's
 * active window supplies that page, or a new empty HtmlPage is used when there is no window or
 * page. The Activity handed on is the event's context when it is one, otherwise the top activity.
 */
package com.welmerex.gaea.client.core.event;

import android.app.Activity;
import android.content.Context;

import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.core.view.Window;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.model.AttributeLink;

/**
 * Module 2: runs the "script:" commands (and "open:<file>") that ExecuteScriptEvents carry, as a
 * link of the active page.
 */
public class ScriptModule extends Module {

    @Override
    public void handleEvent(EventObj event, Context context) {
        // Events of any other type are ignored.
        if (!(event instanceof ExecuteScriptEvent)) {
            return;
        }
        String script = ((ExecuteScriptEvent) event).script_;
        Window win = ((WinManagerModule) EventManager.getInstance().getModule((short) 0)).getActiveWindow();
        HtmlPage page = win == null ? null : win.getActivePage();
        if (page == null) {
            page = new HtmlPage();
        }
        Activity act = context instanceof Activity ? (Activity) context : AppActivityManager.getTopActivity();
        page.handleLinkOpen(new AttributeLink(script, AttributeLink.TARGET_BLANK), null, false, act);
    }
}
