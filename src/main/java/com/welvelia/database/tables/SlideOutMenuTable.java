/*
 * Maps slide-out menu rows of CM_SLIDEOUTMENU to SlideOutMenu objects and back. The constructor
 * registers the table, key and statement clauses. bindValues copies a menu's fields into an insert
 * or update, and readRow builds a menu from a result row and then calls afterLoad on it. findById
 * fills the working menu, and saveSlideOutMenu stores a menu by trying an insert and falling back
 * to an update by its ID.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Session;
import com.welvelia.model.SlideOutMenu;

import java.util.Vector;

public class SlideOutMenuTable extends TableGateway implements RowBinding {
	private static final String TAG = SlideOutMenuTable.class.getSimpleName();
	
	/**
	 * Working record: read by bindValues, filled by readRow, and replaced by each save, insert or
	 * update call.
	 */
	private SlideOutMenu slideOutMenu;
	/**
	 * Optional collector for readRow. When it is non-null, each row is appended to it instead of
	 * being kept in slideOutMenu.
	 */
	private Vector<SlideOutMenu> slideOutMenus;
	
	/**
	 * Constructs the Slide Out Menu Table.
	 */
	public SlideOutMenuTable() {		
		// There are 13 update placeholders against 15 insert ones. SlideOutMenuID and
		// organizationID lead the insert list and are left out of bindValues, so all three lists
		// and bindValues must keep the same column order.
		super.setTableInfo(Session.getInstance().sessionState.getId(),
				"CM_SLIDEOUTMENU",
				"SlideOutMenuID",  // primary key
				"SlideOutMenuID, organizationID, targetTitle, targetDescription, SuppressTitleSubtitleText, " +
					"SuppressSubtitleLine, ReverseNavBarColor, MenuFormatType, MenuItemStyle, IconFN, " +
					"CustomTitleBackgroundImageFN, BackgroundImageFN, Options, ShowBanner, BannerID", 
				"(SlideOutMenuID, organizationID, targetTitle, targetDescription, SuppressTitleSubtitleText, " +
					"SuppressSubtitleLine, ReverseNavBarColor, MenuFormatType, MenuItemStyle, IconFN, " +
					"CustomTitleBackgroundImageFN, BackgroundImageFN, Options, ShowBanner, BannerID) values(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?)",
				"targetTitle=?, targetDescription=?, SuppressTitleSubtitleText=?, SuppressSubtitleLine=?, ReverseNavBarColor=?, MenuFormatType=?," +
					" MenuItemStyle=?, IconFN=?, CustomTitleBackgroundImageFN=?, BackgroundImageFN=?, Options=?, " +
					"ShowBanner=?, BannerID=?");
	}
	
	
	@Override
	public int bindValues(SQLiteStatement st, int i) {
		// Binds from index i and returns i + 13; e.g. i = 3 ends with BannerID at 15 and returns
		// 16. Booleans, the int format type and the long banner ID use their typed binders, and
		// the rest are bound as strings.
		super.bindString(i++, st, slideOutMenu.title);
		super.bindString(i++, st, slideOutMenu.description);
		super.bindBoolean(i++, st, slideOutMenu.suppressTitleSubtitleText);
		super.bindBoolean(i++, st, slideOutMenu.suppressSubtitleLine);
		super.bindString(i++, st, slideOutMenu.reverseNavBarColor);
		super.bindInt(i++, st, slideOutMenu.menuFormatType);
		super.bindString(i++, st, slideOutMenu.menuItemStyle);
		super.bindString(i++, st, slideOutMenu.iconFN);
		super.bindString(i++, st, slideOutMenu.customTitleBackgroundImageFN);
		super.bindString(i++, st, slideOutMenu.backgroundImageFN);
		super.bindString(i++, st, slideOutMenu.optionsString);
		super.bindBoolean(i++, st, slideOutMenu.showBanner);
		super.bindLong(i++, st, slideOutMenu.bannerId);
	    
	    return i;
	}
	
	// database - call
	public SlideOutMenuTable findById(long id) {
		super.queryAndParse(super.buildSelectQuery(id), this);
		return this;
	}
	
	public SlideOutMenuTable setSlideOutMenu(SlideOutMenu slideOutMenu) {
		this.slideOutMenu = slideOutMenu;
		return this;
	}
	
	@Override
	public void readRow(CursorReader cr) {
		// A menu passed to setSlideOutMenu is filled in place; otherwise a new one is created.
		if (slideOutMenu == null) slideOutMenu = new SlideOutMenu();
		
		slideOutMenu.slideOutMenuId = cr.getLong("SlideOutMenuID");
		slideOutMenu.organizationId = cr.getLong("OrganizationID");
		slideOutMenu.title = cr.getString("TargetTitle");
		slideOutMenu.description = cr.getString("TargetDescription");
		slideOutMenu.suppressTitleSubtitleText = cr.getBoolean("SuppressTitleSubtitleText");
		slideOutMenu.suppressSubtitleLine = cr.getBoolean("SuppressSubtitleLine");
		slideOutMenu.reverseNavBarColor = cr.getString("ReverseNavBarColor");
		slideOutMenu.iconFN = cr.getString("IconFN");
		slideOutMenu.customTitleBackgroundImageFN = cr.getString("CustomTitleBackgroundImageFN");
		slideOutMenu.menuFormatType = cr.getInt("MenuFormatType");
		slideOutMenu.menuItemStyle = cr.getString("MenuItemStyle");
		slideOutMenu.backgroundImageFN = cr.getString("BackgroundImageFN");
		slideOutMenu.optionsString = cr.getString("Options");
		slideOutMenu.showBanner = cr.getBoolean("ShowBanner");
		slideOutMenu.bannerId = cr.getLong("BannerID");
		// Runs after every column has been read, so it sees the full row, including optionsString.
		slideOutMenu.afterLoad();
	    
	    if (slideOutMenus != null) {
	    	slideOutMenus.addElement(slideOutMenu);
	    	// Reset so the next row is built in a new object rather than overwriting the listed
	    	// one.
	    	slideOutMenu = null;
	    }
	}
	
	public boolean saveSlideOutMenu(SlideOutMenu slideOutMenu) { 
		// Inserts first. A result below 0 counts as failure, and the menu is then updated by
		// slideOutMenuId, which counts as success only if more than 0 rows changed.
		boolean result = (insertSlideOutMenu(slideOutMenu) >= 0) ? true : false;
		if (!result) {
		  result = (updateSlideOutMenu(slideOutMenu) > 0) ? true : false;
		}
		return result;
	}
	
	// database - call
	public long insertSlideOutMenu(SlideOutMenu slideOutMenu) {        
        this.slideOutMenu = slideOutMenu;
        // rowId carries the key into insertRow.
        super.rowId = this.slideOutMenu.slideOutMenuId;        
        return super.insertRow(this);
	}
	
	// database - call
	public int updateSlideOutMenu(SlideOutMenu slideOutMenu) {
      this.slideOutMenu = slideOutMenu;
      return super.updateRow(this, this.slideOutMenu.slideOutMenuId);
    }
	
}
