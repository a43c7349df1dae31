/*
 * Public data holder for a screen item's position, text and coordinates, together with one logged
 * request. The request's timings, size and success are kept as text, and its time is also kept in
 * milliseconds. It has no behavior.
 */
package com.welvelia.model;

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
    public String commsElapseTimeInSecs;
    public String errorMessage;
    public String handlerElapseTimeInSecs;
    public String messageGUID;
    public String messageSize;
    public String requestDateTime;
    public long requestDateTimeInMillis;
    public long requestLogId;
    public String requestName;
    public String success;
}
