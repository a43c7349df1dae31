package com.welvelia.model;

/**
 * Download state; done and failed both start false.
 */
public class DownloadItem {

    public long id = 0;
    public String url = null;
    public String localPath = null;
    public long totalSize;
    public String mimeType;
    public boolean done = false;
    public boolean failed = false;
    public String checksum;

    public DownloadItem() {}
}
