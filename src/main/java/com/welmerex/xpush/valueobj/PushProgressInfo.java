package com.welmerex.xpush.valueobj;

/**
 * Progress of one push download; progressclass 1 queued, 2 downloaded, 3 doc stored, 4 opened,
 * 5 message stored.
 */
public class PushProgressInfo {
	public String id;
	public long starttime;
	public int progressclass;
}
