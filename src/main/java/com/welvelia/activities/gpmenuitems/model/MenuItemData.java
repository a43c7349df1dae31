package com.welvelia.activities.gpmenuitems.model;

import android.util.Log;

import com.welvelia.activities.common.Options;
import com.welvelia.assets.AssetUtils;
import com.welvelia.model.TransactionItem;

/**
 * Model for menu item.
 */
public class MenuItemData {
	private static final String TAG = MenuItemData.class.getSimpleName();

	private TransactionItem item;
	private Options options;

	/**
	 * Initialize model with {@link TransactionItem}.
	 * 
	 * @param item transaction item - model
	 */
	public MenuItemData(TransactionItem item) {
		this.item = item;
		// Option lookups read from this Options, which is built from the item's title, so the
		// getters below depend on the title text and not on separate fields; item must not be null
		// here.
		this.options = new Options(this.item.targetTitle);
	}

	/**
	 * Get topic id.
	 * 
	 * @return topic id
	 */
	public long getTopicId() {
		return item.topicId;
	}

	/**
	 * Get row id.
	 * 
	 * @return row id
	 */
	public long getRowId() {
		return item.rowId;
	}

	/**
	 * Get item id.
	 * 
	 * @return item id
	 */
	public long getItemId() {
		return item.itemId;
	}

	/**
	 * Get sign up IP id.
	 * 
	 * @return sign up IP id
	 */
	public long getSignUpIpId() {
		// Reads the "SignUpIPID" option parsed from the title rather than a TransactionItem field.
		return options.getLongValue("SignUpIPID");
	}

	/**
	 * Get store guide id.
	 * 
	 * @return store guide id
	 */
	public long getStoreGuideId() {
		return options.getLongValue("StoreGuideID");
	}

	/**
	 * Check if menu item was marked as a special "missed visit" item.
	 * 
	 * @return true if yes, false if no
	 */
	public boolean isMissedVisit() {
		// Reads the "MissedVisit" option parsed from the title.
		return options.getBooleanValue("MissedVisit");
	}

	/**
	 * Get image url.
	 * 
	 * @return image url
	 */
	public String getImageUrl() {
		// Logs the raw file name at error level on every call, before it is resolved to an asset
		// path.
		Log.e(TAG, "ImageFN:" + item.imageFileName);
		return AssetUtils.getFileName(item.imageFileName);
	}

	/**
	 * Get scan button title.
	 * 
	 * @return button title
	 */
	public String getScanButtonTitle() {
		return options.getStringValue("ScanButtonTitle");
	}

	/**
	 * Get menu item title.
	 * 
	 * @return menu item title
	 */
	public String getTitle() {
		return item.targetTitle;
	}

}
