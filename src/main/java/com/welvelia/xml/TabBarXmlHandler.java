/*
 * Parses a tab bar and slide-out menu feed from SAX events and stores it when the closing
 * CS2Payload element arrives. parseState tracks nesting: 0 outside, 1 inside TabBar, 2 inside Tab,
 * 3 inside the SlideOutMenus container, 4 inside SlideOutMenu. startElement opens a new record and
 * a new textBuffer, characters collects text, and endElement copies the buffered text into the
 * current record's fields and adds finished records to tabBars, tabs or slideOutMenus. At the end,
 * initDefaults saves tab bars and tabs, turning inline Base64 tab icons into cached PNG files, and
 * saveSlideOutMenus then saves the menus in a second transaction.
 */
package com.welvelia.xml;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.welvelia.database.tables.SlideOutMenuTable;
import com.welvelia.database.tables.TabBarStore;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TabStore;
import com.welvelia.model.PanelRow;
import com.welvelia.model.SlideOutMenu;
import com.welvelia.model.Session;
import com.welvelia.model.TaggedItem;
import com.welvelia.utilities.Base64Decoder;
import com.welvelia.utilities.CacheDirs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.xml.sax.Attributes;

public class TabBarXmlHandler extends XmlValueHandler {

	/**
	 * Records being filled; each is replaced at its record's start tag and set to null after being
	 * added to its list.
	 */
	private TaggedItem				currentTabBar		= new TaggedItem();
	private PanelRow 				currentTab			= new PanelRow();
	private SlideOutMenu			currentSlideOutMenu	= new SlideOutMenu();

	/**
	 * Each list is created on the first matching start tag; null means none was parsed.
	 */
	private Vector<TaggedItem>		tabBars				= null;
	private Vector<PanelRow>		tabs				= null;
	private Vector<SlideOutMenu>	slideOutMenus		= null;

	private StringBuffer			textBuffer			= null;

	/**
	 * 0 outside, 1 inside TabBar, 2 inside Tab, 3 inside the SlideOutMenus container, 4 inside
	 * SlideOutMenu.
	 */
	private int						parseState			= 0;

	/*
	 * Stores parameters of a new session
	 */
	Session	settings	= Session.getInstance();

	public TabBarXmlHandler(Context environment) {
		super(environment);
	}

	/**
	 * Saves tab bars and then tabs inside one transaction opened on the TabBarStore.
	 * commitTransaction is reached only if nothing threw, and endTransaction2 runs in every case.
	 */
	private void initDefaults() {

		TabBarStore TabBarStore = new TabBarStore();
		TabStore TabStore = new TabStore();
		try {
			TabBarStore.beginTransaction2();
			if (tabs != null || tabBars != null) {
				// Save all the tab bars and tabs to the database
				int index;
				TaggedItem tempTabBar;
				// Begin processing of all new entries.
				if (tabBars != null) {
					for (index = 0; index < tabBars.size(); index++) {
						// For each parsed bar, the CM_TAB rows stored under its id are deleted
						// before the bar is saved, so that bar's tabs come only from this feed.
						// Tabs of bars that are not in the feed are kept.
						tempTabBar = tabBars.elementAt(index);
						// Delete existing tabs matching this tab bar's id.
						DatabaseHelper.getDatabase().delete("CM_TAB", "TabBarID=?",
								new String[] { Long.toString(tempTabBar.id) });
						// insert new item or replace if exists
						TabBarStore.saveOrUpdate(tempTabBar);
					}
				}
				if (tabs != null) {
					PanelRow tempTab;
					FileOutputStream file_output = null;
					for (index = 0; index < tabs.size(); index++) {
						// iconName arrives as Base64 image data. It leaves as the path of the
						// cached PNG, or as null when the image cannot be decoded or the file
						// cannot be opened. The tab is saved in each of these cases.
						tempTab = tabs.elementAt(index);

						// Update the tab image name
						if (tempTab.iconName != null) {
							// Write out a File with the image bytes
							final String path = "tab_" + tempTab.id + "_icon.png";
							// For a tab with id 12 the file is imageDir + "tab_12_icon.png", so a
							// later feed writes over that tab's earlier icon.
							final String fname = CacheDirs.imageDir + path;
							final byte[] decoded = Base64Decoder.decode(tempTab.iconName);

							// Decode image data to bitmap
							Bitmap myBitmap = BitmapFactory.decodeByteArray(decoded, 0,
									decoded.length);
							// BitmapFactory.decodeByteArray returns null for bytes that are not a
							// supported image; the tab is then stored without an icon and the loop
							// moves on.
							if (myBitmap == null) {
								tempTab.iconName = null;
								TabStore.saveOrUpdate(tempTab);
								continue;
							}

							// Write out cached image file.
							final File file = new File(fname);

							if (file.exists()) {
								file.delete();
							}
							try {
								file_output = new FileOutputStream(fname);
							}
							catch (FileNotFoundException e) {

								e.printStackTrace();
								// The bitmap is recycled on this early exit as well, which frees
								// its pixel memory before the next tab is handled.
								myBitmap.recycle();
								tempTab.iconName = null;
								TabStore.saveOrUpdate(tempTab);
								continue;
							}
							// Buffer the file output
							BufferedOutputStream out = new BufferedOutputStream(file_output);
							//Write the compressed bitmap at the destination specified
							myBitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
							// Because PNG is lossless, the quality value 50 passed to compress has
							// no effect. close writes any remaining buffered bytes to the file,
							// and recycle in finally runs whether or not flush or close fails.
							try {
								out.flush();
								out.close();
							}
							catch (IOException e) {
								e.printStackTrace();
							}
							finally {
								myBitmap.recycle();
							}

							// The stored iconName becomes the cache file path instead of the
							// Base64 text.
							tempTab.iconName = fname;
						}
						// insert new item or replace if exists
						TabStore.saveOrUpdate(tempTab);
					}
				}
			}
			TabBarStore.commitTransaction();
		}

		finally {
			TabBarStore.endTransaction2();
		}
	}

	/**
	 * Updates the internal DB with a new slide out menu list
	 */
	private void saveSlideOutMenus() {

		// Runs after initDefaults in its own transaction. The commit still happens when no menus
		// were parsed, in which case nothing is written.
		final SlideOutMenuTable slideOutMenuTable = new SlideOutMenuTable();
		try {
			slideOutMenuTable.beginTransaction2();

			if (null != slideOutMenus) {
				for (int index = 0; index < slideOutMenus.size(); index++) {
					slideOutMenuTable.saveSlideOutMenu(slideOutMenus.elementAt(index));
				}
			}

			slideOutMenuTable.commitTransaction();
		}
		finally {
			slideOutMenuTable.endTransaction2();
		}
	}

	/**
	 * SAX parser methods
	 */
	@Override
	public void characters(char[] ch, int start, int length) {

		if (parseState == 0) {
			return;
		}
		else if (ch == null || length == 0) {
			return;
		}
		else if (textBuffer == null) {
			return;
		}
		try {
			textBuffer.append(ch, start, length);
		}
		catch (Exception ex) {

			Log.e(getClass().getName(), "XML ch[] appending exception:" + ex.getMessage());
		}
	}

	@Override
	public void endElement(String uri, String sName, String qName) {

		// In each state, the closing tag's buffered text is copied into the current record.
		// Unknown tags are logged with the record type and otherwise ignored.
		switch (parseState) {
			// inside tabbar element
			case 1:
				if (sName.equalsIgnoreCase("ID")) {
					currentTabBar.id = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("OID")) {
					currentTabBar.organizationId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("N")) {
					currentTabBar.name = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("BIFN")) {
					currentTabBar.backgroundImageFn = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("CTI")) {
					currentTabBar.customTabInterface = bufferToBoolean(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TabBar")) {
					// exit reading tabbar item
					parseState = 0;
					// The state returns to 0 when the bar closes, so a following TabBar can start
					// a new record. Tab tags are recognised only between a TabBar's start and end.
					tabBars.addElement(currentTabBar);
					currentTabBar = null;
				}
				else {
					Log.e(getClass().getName(), "TabBar:Element name <" + sName
							+ "> not found");
				}
				break;

			// inside tab element
			case 2:
				if (sName.equalsIgnoreCase("ID")) {
					currentTab.id = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("OID")) {
					currentTab.parentId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TT")) {
					currentTab.title = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TD")) {
					currentTab.subtitle = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("Icon")) {
					currentTab.iconName = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("IFN")) {
					currentTab.tooltip = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("Type")) {
					currentTab.rowIndex = bufferToInt(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TS")) {
					currentTab.columns = bufferToInt(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TID")) {
					currentTab.createdAt = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("SB")) {
					currentTab.visible = bufferToBoolean(textBuffer);
				}
				else if (sName.equalsIgnoreCase("MIS")) {
					currentTab.text = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("BA")) {
					currentTab.extra = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("MFT")) {
					currentTab.count = bufferToInt(textBuffer);
				}
				else if (sName.equalsIgnoreCase("BID")) {
					currentTab.updated = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("CTIFN")) {
					// CTIFN and CTIFNiOS7 both write key, so the one that closes last wins. The
					// same holds within the BIFN/BGIFN/BGIFNiOS7, TUIFN/TUIFNiOS7 and
					// TSIFN/TSIFNiOS7 groups.
					currentTab.key = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("CTIFNiOS7")) {
					currentTab.key = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("BIFN")) {
					currentTab.action = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("BGIFN")) {
					currentTab.action = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("BGIFNiOS7")) {
					currentTab.action = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("FGIFN")) {
					currentTab.target = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("STS")) {
					currentTab.selected = bufferToBoolean(textBuffer);
				}
				else if (sName.equalsIgnoreCase("GPID")) {
					currentTab.minTime = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("HID")) {
					currentTab.maxTime = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TUIFN")) {
					currentTab.code = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TUIFNiOS7")) {
					currentTab.code = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TSIFN")) {
					currentTab.note = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TSIFNiOS7")) {
					currentTab.note = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("SSL")) {
					currentTab.enabled = bufferToBoolean(textBuffer);
				}
				else if (sName.equalsIgnoreCase("GASN")) {
					currentTab.kind = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("Opt")) {
					currentTab.label = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("Tab")) {
					// exit reading tab item
					tabs.addElement(currentTab);
					// Closing a Tab returns to state 1, the enclosing TabBar.
					parseState = 1;
					currentTab = null;
				}
				else if (sName.equalsIgnoreCase("Tabs")) {
					//We are finished parsing the top panel tabs so there is nothing more to do here.
				}
				else {
					Log.e(getClass().getName(), "Tab:Element name <" + sName
							+ "> not found");
				}
				break;

			// inside Slide Out Menu Container element
			case 3:
				// Only the container's close is expected here; it ends menu parsing by returning
				// to state 0.
				if (sName.equalsIgnoreCase("SlideOutMenus")) {
					// exit reading Slide Out Menu Container item
					parseState = 0;
				}
				else {
					Log.e(getClass().getName(), "SlideOutMenus:Element name <" + sName
							+ "> not found");
				}
				break;

			// inside Slide Out Menu element
			case 4:
				if (sName.equalsIgnoreCase("ID")) {
					currentSlideOutMenu.slideOutMenuId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("OID")) {
					currentSlideOutMenu.organizationId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TT")) {
					currentSlideOutMenu.title = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TD")) {
					currentSlideOutMenu.description = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("IFN")) {
					currentSlideOutMenu.iconFN = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("SB")) {
					currentSlideOutMenu.showBanner = bufferToBoolean(textBuffer);
				}
				else if (sName.equalsIgnoreCase("MIS")) {
					currentSlideOutMenu.menuItemStyle = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("MFT")) {
					currentSlideOutMenu.menuFormatType = bufferToInt(textBuffer);
				}
				else if (sName.equalsIgnoreCase("BID")) {
					currentSlideOutMenu.bannerId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("CTIFNiOS7")) {
					currentSlideOutMenu.ctiImage = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("CTIFN")) {
					currentSlideOutMenu.customTitleBackgroundImageFN = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("BGIFNiOS7")) {
					currentSlideOutMenu.bgImage = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("BGIFN")) {
					currentSlideOutMenu.backgroundImageFN = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("STS")) {
					currentSlideOutMenu.suppressTitleSubtitleText = bufferToBoolean(textBuffer);
				}
				else if (sName.equalsIgnoreCase("SSL")) {
					currentSlideOutMenu.suppressSubtitleLine = bufferToBoolean(textBuffer);
				}
				else if (sName.equalsIgnoreCase("GASN")) {
					currentSlideOutMenu.groupName = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("Opt")) {
					currentSlideOutMenu.optionsString = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("SlideOutMenu")) {
					// exit reading Slide Out Menu item
					slideOutMenus.addElement(currentSlideOutMenu);
					// Returns to the container state so that the next SlideOutMenu start tag is
					// recognised.
					parseState = 3;
					currentSlideOutMenu = null;
				}
				else if (sName.equalsIgnoreCase("SlideOutMenus")) {
					// The container end is not logged as unknown here.
				}
				else {
					Log.e(getClass().getName(), "SlideOutMenu:Element name <" + sName
							+ "> not found");
				}
				break;

		}

		// The payload close is checked in every state. Tab data is saved before the menus; if
		// initDefaults throws, the menus are not saved and finished stays unset.
		if (sName.equalsIgnoreCase("CS2Payload")) {
			// OK, we've reached the end of this file. Now save all the parsed items.
			initDefaults();
			saveSlideOutMenus();
			finished = true;
		}
	}

	// Event for the beginning of an XML element
	@Override
	public void startElement(String uri, String sName, String qName,
			Attributes attrs) {

		// SlideOutMenus only changes the state; a record is created at each SlideOutMenu start tag
		// while in state 3.
		switch (parseState) {
			case 0:
				if (sName.equalsIgnoreCase("TabBar")) {
					parseState = 1;
					if (null == tabBars) {
						tabBars = new Vector<TaggedItem>();
					}
					currentTabBar = new TaggedItem();
				}
				else if (sName.equalsIgnoreCase("SlideOutMenus")) {
					parseState = 3;
				}
				break;
			// application tabbar element
			case 1:
				if (sName.equalsIgnoreCase("Tab")) {
					parseState = 2;
					if (null == tabs) {
						tabs = new Vector<PanelRow>();
					}
					currentTab = new PanelRow();
				}
				break;
			case 3:
				if (sName.equalsIgnoreCase("SlideOutMenu")) {
					parseState = 4;
					if (null == slideOutMenus) {
						slideOutMenus = new Vector<SlideOutMenu>();
					}
					currentSlideOutMenu = new SlideOutMenu();
				}
				break;
			default:
				break;
		}
		// A new buffer is made for every element opened while inside a record or the container, so
		// each field sees only its own text.
		if (parseState != 0) {
			textBuffer = new StringBuffer();
		}

	}
}
