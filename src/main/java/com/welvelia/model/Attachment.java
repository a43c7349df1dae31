/*
 * Public data holder for an attachment's id, name, type, size, location, checksum, kind and cache
 * flag; it has no behavior.
 */
package com.welvelia.model;

public class Attachment {

    public long id = 0;
    public String name = null;
    public String mimeType = null;
    public long size = 0;
    public String path = null;
    public String url = null;
    public String checksum = null;
    public int kind = 0;
    public boolean cached = false;

    public Attachment() {
    }
}
