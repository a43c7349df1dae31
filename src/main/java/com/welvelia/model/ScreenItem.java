package com.welvelia.model;

/**
 * Screen entry with parent link, ordering and position; visible starts false.
 */
public class ScreenItem {

    public long id = 0;
    public long parentId = 0;
    public String title = null;
    public boolean visible = false;
    public String subtitle = null;
    public int sortIndex = 0;
    public String iconName = null;
    public int level = 0;
    public double latitude = 0.0;
    public double longitude = 0.0;
    public String tooltip = null;
    public long createdAt = 0;

    public ScreenItem() {}
}
