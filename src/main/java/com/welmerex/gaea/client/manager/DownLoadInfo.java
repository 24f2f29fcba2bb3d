package com.welmerex.gaea.client.manager;

/** One download: in progress (list 0 of DownLoadInfoManager) or finished (list 1). */
public class DownLoadInfo {
    public short transId_ = -1;
    public String fileName = "";
    /** Full path of the finished file. */
    public String filePath = "";
    public long totalSize;
    public long currentSize;
    /** 0 normal, 1 edit mode (the pad shows its delete button). */
    public int infoStatePad;
    public boolean infoPausePad;

    /** "received/total" in KB, or the received size alone while the total is unknown. */
    public String getProgressInfoPad() {
        if (totalSize <= 0) {
            return currentSize / 1024 + "KB";
        }
        return currentSize / 1024 + "KB/" + totalSize / 1024 + "KB";
    }
}
