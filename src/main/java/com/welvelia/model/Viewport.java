/*
 * Public data holder for a viewport's origin, size and zoom, plus a menu position and program and
 * menu item references.
 */
package com.welvelia.model;

public class Viewport {

    public long originX = 0;
    public long originY = 0;
    public long width = 0;
    public int height = 0;
    public int zoom = 0;

    public Viewport() {}
    public long gpId;
    public String id;
    public long menuItemId;
    public int menuPosition;
    public long parentGpId;
    public int position;
    public long programId;
    public int targetSequence;
    public int timestamp;
    public long parentMenuItemId;
}
