/*
 * Holds a numeric result code together with its message text.
 */
package com.welmerex.xpush.valueobj;

public class ResultMsg {
	public int resultCode;
	public String msg;
}
