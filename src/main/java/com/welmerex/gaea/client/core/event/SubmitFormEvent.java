package com.welmerex.gaea.client.core.event;

import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.os.LinkeHashMap;

/**
 * A form (or a pushed form) to send to the server through module 1.
 */
public class SubmitFormEvent extends EventObj {
    public String url_ = "";
    public String enctype_ = "";
    public String charset_ = "";
    public String method_ = "";
    public int target_ = 1;
    public boolean isPushOpen;
    public LinkeHashMap formData_ = new LinkeHashMap();
    public LinkeHashMap specialFormData_ = new LinkeHashMap();
    public HtmlPage page_;
}
