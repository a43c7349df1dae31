/*
 * Public data holder for one download: source URL, local path, size, type, checksum and
 * done/failed flags, plus file, font, folder and item details for the asset it belongs to. It has
 * no behavior, and each field is separate storage, so writing one name never updates another.
 */
package com.welvelia.model;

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
    public String assetFileName;
    public String assetId;
    public String fileName;
    public String fontFamily;
    public String fontFullName;
    public boolean iah;
    public String includeFileName;
    public boolean includeInAllHtmlPages;
    public boolean included;
    public String itemId;
    public boolean oaei;
    public boolean overrideAppEmbeddedImage;
    public String path;
    public long programId;
    public String referenceFileName;
    public String rfn;
    public String sd;
    public String subDirectory;
    public String subfolder;
    public long webFolderId;
}
