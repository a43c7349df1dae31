/*
 * A menu row that points at one of four kinds of target. resolveLabels fills in display text from
 * the database and then sorts the list. The constructor puts the given id into the field that
 * matches the type. resolveLabels loads the matching record for each entry and sets its label,
 * detail and defaultLabel from that record, falling back to defaults.
 */
package com.welvelia.model;

import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.Guide;
import com.welvelia.content.db.ObjectDao;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MenuEntry {
    public long menuId;
    public long itemId;
    public long groupId;
    public long pageId;
    public String label = null;
    public String detail = null;
    public String defaultLabel = null;
    public int type = 0;
    public boolean selected;
    // type 1: menu item, 2: guide, 3: object, 4: group
    public MenuEntry(int type, long menuId) {
        this.menuId = 0;
        this.itemId = 0;
        this.groupId = 0;
        this.pageId = 0;
        this.selected = false;
        this.type = type;
        // Only the field that matches type receives the id; the other three stay 0, and a type
        // outside 1 to 4 leaves all four at 0. For example, new MenuEntry(3, 42) gives pageId 42
        // and menuId 0.
        switch(this.type) {
            case 1:
                this.menuId = menuId;
                break;
            case 2:
                this.itemId = menuId;
                break;
            case 3:
                this.pageId = menuId;
                break;
            case 4:
                this.groupId = menuId;
                break;
        }
    }
    /**
     * Only types 1 to 3 are looked up. Group entries and unknown types keep whatever label they
     * already had, which is null for a new entry.
     */
    public static void resolveLabels(List<MenuEntry> menu, String defLabel) {
        for(MenuEntry item : menu) {
            if(item.type == 1) {
                GpMenuItem gpMenuItem = new GpMenuItem(item.menuId);
                if((item.label = gpMenuItem.targetTitle) == null) {
                    item.label = "Menu Item:" + item.menuId;
                }
                item.detail = gpMenuItem.targetDescription;
                // Only menu items can set defaultLabel from a record, through subtitle. Guide and
                // object entries always take defLabel.
                if((item.defaultLabel = gpMenuItem.subtitle) == null) {
                    item.defaultLabel = defLabel;
                }
            }
            else if(item.type == 2) {
                Guide entry = new Guide(item.itemId);
                if((item.label = entry.targetTitle) == null) {
                    item.label = "Menu Item:" + item.menuId;
                }
                item.detail = entry.targetDescription;
                item.defaultLabel = defLabel;
            }
            else if(item.type == 3) {
                ObjectDao pageEntry = new ObjectDao(item.pageId);
                if((item.label = pageEntry.targetTitle) == null) {
                    item.label = "Menu Item:" + item.menuId;
                }
                item.detail = pageEntry.targetDescription;
                item.defaultLabel = defLabel;
            }
        }
        // The comparator calls compareTo on the second entry's label, so labels end up in
        // descending order, for example "Beta" before "Alpha". Every entry must have a non-null
        // label by this point, because compareTo is called on it.
        Collections.sort(menu, new Comparator<MenuEntry>() {
            @Override
            public int compare(MenuEntry menuEntry, MenuEntry menuEntry2) {
                return menuEntry2.label.compareTo(menuEntry.label);
            }
        });
    }
}
