/*
 * Holds one tree node pairing a TransactionItem with its MenuItemStyle, plus expanded and checked
 * flags that start false.
 */
package com.welvelia.activities.controls;

import com.welvelia.model.MenuItemStyle;
import com.welvelia.model.TransactionItem;

import java.util.ArrayList;

public class MediaNode {
    private TransactionItem control;
    private MenuItemStyle item;
    private boolean expanded, checked, hidden;
    private ArrayList<MediaNode> children;

    public MediaNode(TransactionItem control, MenuItemStyle item) {
        this.control = control;
        this.item = item;
        checked = false;
        expanded = false;
        hidden = false;
        children = null;
    }

    public TransactionItem getControl() {
        return control;
    }

    /**
     * The child list is created on the first add, so getChildren returns null for a node that
     * never had a child.
     */
    public void addChild(MediaNode child) {
        if (children == null) {
            children = new ArrayList<MediaNode>();
        }
        children.add(child);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public MenuItemStyle getItem() {
        return item;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isChecked() {
        return checked;
    }

    public ArrayList<MediaNode> getChildren() {
        return children;
    }
}
