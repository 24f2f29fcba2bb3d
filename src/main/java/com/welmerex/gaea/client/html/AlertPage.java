package com.welmerex.gaea.client.html;

/**
 * A page opened with the alert target: shown in an AlertActivity over the page that opened it,
 * and skipped where the current non-alert page is wanted (Utils.getPageButAlertPage, the drawable cache).
 */
public class AlertPage extends HtmlPage {
}
