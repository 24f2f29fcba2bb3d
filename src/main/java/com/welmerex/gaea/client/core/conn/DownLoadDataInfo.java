package com.welmerex.gaea.client.core.conn;

/**
 * The record of a partly downloaded file: how big it is in full.
 */
public class DownLoadDataInfo {
    public int totalSize_;
}
