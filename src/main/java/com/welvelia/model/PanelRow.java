/*
 * Public data holder for one row of a panel: identity, text, display flags and time bounds, plus
 * the layout that shows it and its child items at run time. It has no behavior. container and
 * children start null, so callers must assign them before use.
 */
package com.welvelia.model;

import android.widget.LinearLayout;

import java.util.Vector;

public class PanelRow {

    public long id = 0;
    public long parentId = 0;
    public String title = null;
    public String subtitle = null;
    public String label;
    public int rowIndex = 0;
    public String iconName = null;
    public String tooltip = null;
    public int columns = 0;
    public boolean visible = false;
    public long createdAt = 0;

    public String key = null;
    public boolean selected = false;
    public int count = 0;
    public String text = null;
    public long updated = 0;
    public String action= null;
    public String target = null;
    public String hint= null;
    public String extra = null;

    public long minTime= 0;
    public long maxTime = 0;

    public String code = null;
    public String note = null;
    public boolean enabled = false;
    public String kind = null;
    public LinearLayout container = null;
    public Vector<TransactionItem> children = null;

    public PanelRow() {
    }
}
