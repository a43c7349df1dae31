/*
 * Holds one menu item's texts, tag list, query parts and row style, filled from constructor
 * arguments and later by loadAll. Options values give the title, subtitle and footer as a
 * semicolon-separated string, and the tags as a comma-separated string. GalleryQueryBuilder reads
 * type, tags, columns and the clause fields to build its query, and it runs presetSql or storedSql
 * directly when those are set.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Context;

import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.model.AppConfig;
import com.welvelia.model.MenuItemStyle;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Texts, tags, query parts and style of one GP menu item
 * 
 */


public class MenuItemConfig {
	
	@SuppressWarnings("unused")
	private static final String logTag = MenuItemConfig.class.getSimpleName();
	
	public MenuItemStyle loader;
	public int type;
	public String title, subtitle, footer, fromClause,orderClause;
	public String[] tags = null;
	/**
	 * presetSql replaces the built query in fetchItems; storedSql is run only by fetchStoredItems.
	 */
	public String presetSql = null, storedSql = null, columns = null;
	public boolean loaded = false;
	// The names the tabbed list screen uses: style is the loaded row style, caption the title,
	// index the type (tab position); filtered marks a tab showing a filtered subset.
	public MenuItemStyle style;
	public String caption;
	public int index;
	public boolean filtered = false;
	
	/**
	 * The text option "Maps;Find us;Open daily" gives title "Maps", subtitle "Find us" and footer
	 * "Open daily". Missing parts leave those fields null.
	 */
	public MenuItemConfig(int type, Options options, String textKey, String tagsKey) {
		
		this.type = type;
		this.index = type;
		
		String value = options.getStringValue(textKey);
		
		if(value != null) {
			String [] parts = value.split(";");
			
			if(parts.length > 0) {
				this.title = parts[0];
				this.caption = this.title;
			}
			
			if(parts.length > 1) {
				this.subtitle = parts[1];
			}
			
			if(parts.length > 2) {
				this.footer = parts[2];		
			}
		}
		 
		value = options.getStringValue(tagsKey);
		
		if(value != null) {
			// Tags are split on commas and not trimmed here; buildTagFilter trims each tag when it
			// builds SQL.
			tags = value.split(",");
		}
	}
	
	public MenuItemConfig(int type, String tagsKey) {
		this.type = type;
		this.index = type;
		
		if(tagsKey != null) {
			tags = tagsKey.split(",");
		}
	}
	
	public MenuItemConfig(int type, String presetSql, String storedSql, String tagsKey) {
		this.type = type;
		this.index = type;
		this.presetSql = presetSql;
		this.storedSql = storedSql;
		
		if(tagsKey != null) {
			tags = tagsKey.split(",");
		}
	}
	
	/**
	 * Style names are separated by "|" and assigned to items in order. With "a|b|c" and two items,
	 * a and b are loaded and c is ignored, while items beyond the name count keep a null style.
	 */
	public static void loadAll(Context c, String listName, ArrayList<MenuItemConfig> items, AppConfig mainConfig) {
		
		if(listName != null) {
			StringTokenizer stk = new StringTokenizer(listName, "|");
		
			String token;
			int itemCount = 0;
		
			while(stk.hasMoreTokens()) {
				token = stk.nextToken();
				
				// More names than items, stop
				if(itemCount>= items.size()) {
					break;
				}
			
				// Load the item
				items.get(itemCount++).loadItem(c, token, mainConfig);
			}
		}
	}
	
	/**
	 * loader and style end up pointing to the same object, scaled to the device width in dip.
	 */
	public void loadItem(Context c, String name, AppConfig mainConfig) {
		loader = new MenuItemStyle(c, name, mainConfig);
		loader.scaleWidth(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP);
		style = loader;
	}

}
