package com.welmerex.gaea.client.core.event;

import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.model.AttributeLink;

/**
 * An http link of a page, handed to module 1; the answer page opens from page_ with link_'s target.
 */
public class OpenLinkEvent extends EventObj {
    public AttributeLink link_;
    public HtmlPage page_;
}
