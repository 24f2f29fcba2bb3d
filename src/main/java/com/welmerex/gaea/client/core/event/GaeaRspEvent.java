package com.welmerex.gaea.client.core.event;

import com.welmerex.gaea.client.os.LinkeHashMap;

/**
 * The gateway's answer to a GaeaReqEvent: the body in httpBody, or the file it was saved to in tmpFilename_.
 */
public class GaeaRspEvent extends EventObj {
    /** Content kind from Utils.getContentType (1 = XHTML page, 5 = file). */
    public int ct_;
    public int resultcode_;
    public int command_;
    public byte[] httpBody;
    public String tmpFilename_;
    public Short transId = 0;
    public Object pEvent_;
    public boolean isHomepageUseNet_;
    public Object pData_;
    public int isForceUpdate_;
    public String cid_;
    public String pageId_;
    public int wParam_ = -1;
    public boolean isOpenFile;
    public boolean isBackGroundPreview_;
    public LinkeHashMap hashMap_;
}
