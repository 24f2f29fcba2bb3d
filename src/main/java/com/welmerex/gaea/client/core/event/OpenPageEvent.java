package com.welmerex.gaea.client.core.event;

/**
 * Asks module 0 to open a page of an app: xhtml_ is a page path or the page's XHTML itself.
 */
public class OpenPageEvent extends EventObj {
    public String appId;
    public String xhtml_;
    public int target_;
    public boolean isNewWindow_;
    /** Page type of the opened page, e.g. "pushlist". */
    public String winType_;
    public String winPush_;
}
