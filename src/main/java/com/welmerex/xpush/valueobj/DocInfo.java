package com.welmerex.xpush.valueobj;

/**
 * A pushed document (t_document) or a push message row (t_messageinfo).
 */
public class DocInfo {
	public long docId;
	public String channelId;
	public String title;
	public String updated;
	public String summary;
	public int attachmentCnt;
	public boolean readed;
	public String docType;
	public String rid;
	public String appid;
	public String pushid;
	public String url;
	public String addational;
}
