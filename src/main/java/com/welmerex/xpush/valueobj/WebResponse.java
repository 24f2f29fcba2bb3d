package com.welmerex.xpush.valueobj;

import java.util.LinkedHashMap;

/**
 * The result of one push request: the HTTP status or a local code (1000 timeout, 1001 no
 * connection, 1002 cancelled), the headers with lower-case names, and the body as text or file.
 */
public class WebResponse {
	public int statusCode;
	public String body;
	public int bodyLength;
	public String bodyFilepath;
	public LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
}
