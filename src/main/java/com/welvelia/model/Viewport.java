package com.welvelia.model;

/**
 * Origin, size and zoom, all starting 0.
 */
public class Viewport {

    public long originX = 0;
    public long originY = 0;
    public long width = 0;
    public int height = 0;
    public int zoom = 0;

    public Viewport() {}
}
