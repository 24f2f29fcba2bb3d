package com.welmerex.gaea.client.core.conn;

/**
 * The record of a partly downloaded file: where it is cached and how big it is in full.
 */
public class DownLoadDataInfo {
    public short transId_;
    public String urlKey_;
    /** "0" a file to open, "1" the client package, "2" an app package. */
    public String type_;
    public String cachePath_;
    public int receivedLen_;
    public int totalSize_;
}
