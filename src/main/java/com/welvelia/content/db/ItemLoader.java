/*
 * Loads one slide-out menu entry by id through SlideOutMenuTable, and reports success when the
 * loaded id is nonzero.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.SlideOutMenuTable;
import com.welvelia.model.SlideOutMenu;

public class ItemLoader extends SlideOutMenu {

	// Constructors.
	public ItemLoader() {
		super();
	}

	public ItemLoader(long menuItemId) {
		load(menuItemId);
	}
	
	public boolean load(long menuItemId) {
		SlideOutMenuTable query = new SlideOutMenuTable();
		query.setSlideOutMenu(this).findById(menuItemId);
		
		return (this.slideOutMenuId != 0);
	}	
}
