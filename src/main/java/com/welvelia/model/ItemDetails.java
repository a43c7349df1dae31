package com.welvelia.model;

/**
 * Plain item record; boolean flags default to false and ids to 0.
 */
public class ItemDetails {
	
	public long itemId = 0;
	public long parentId = 0;
	public long categoryId = 0;
	public String title = null;
	public String description = null;
	public String imageUrl = null;
	public String thumbUrl = null;
	public String url = null;
	public String code = null;
	public int sortOrder = 0;
	public boolean isVisible = false;
	public boolean isEnabled = false;
	public String type = null;
	public int count = 0;
	public boolean isDefault = false;

}
