package com.welmerex.gaea.client.core.event;

import com.welmerex.gaea.client.html.HtmlPage;

/**
 * A plain URL fetch for a page, handed to module 1.
 */
public class ConnentURLEvent extends EventObj {
    public String url_;
    public HtmlPage page_;
}
