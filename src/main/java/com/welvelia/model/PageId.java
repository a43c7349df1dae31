/*
 * Pairs a page id and name with an HTML page id and an image file name.
 */
package com.welvelia.model;

public class PageId {
    public long id;
    public String name;
    public PageId()
    {
        this.id = 0;
        this.name = null;
    }
    public long htmlPageId;
    public String imageFn;
}
