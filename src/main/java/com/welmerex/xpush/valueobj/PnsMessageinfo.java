/*
 * Mutable holder of public string fields describing one push message.
 */
package com.welmerex.xpush.valueobj;

public class PnsMessageinfo {
	/**
	 * Starts as one space, while the other fields start null.
	 */
	public	String	 appid	=" ";
	public String hasattach;
	public String msgid;
	public String title;
	public String pageUrl;
}
