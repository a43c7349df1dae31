/*
 * Mutable holder for one menu item's data, exposed only through public fields and no methods, so
 * callers fill and read them directly. The fields mix plain text, numbers and times held as longs,
 * java.util.Date values, and org.json objects and arrays for structured parts. Nothing checks or
 * links the fields to each other, so which ones are set depends on the code that fills an
 * instance.
 */
package com.welvelia.model;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuItemData
{
  public String labelText;
  public long authorId = 0;
  public String authorName = null;
  public long createdTime = 0;
  public String description = null;
  public String detailText = null;
  public String footerText = null;
  public int sortOrder = 0;
  public boolean isEnabled = false;
  public String iconName = null;
  public int iconType = 0;
  public String imageUrl = null;
  public String linkUrl = null;
  public String menuKey = null;
  public String normalText = null;
  public String orderText = null;
  public String parentId = null;
  public String quantityText = null;
  public String rawText = null;
  /**
   * Date objects are mutable, and this field holds a reference, so changing a stored Date
   * elsewhere changes what every reader of this field sees.
   */
  public Date startDate = null;
  public String titleText = null;
  public String unitText = null;
  public String valueText = null;
  public String webUrl = null;
  public String extraText = null;
  public String summaryText = null;
  public String zoneText = null;
  public String altText = null;
  public String  badgeText = null;
  public String colorText = null;
  public String dataText = null;
  public boolean expanded = false;
  public String formatText = null;
  public String groupName = null;
  public long holdTime = 0;
  public boolean isInteractive = false;
  public long joinTime = 0;
  public String keyName = null;
  public boolean isLocked = false;
  public String messageText = null;
  public int navIndex = 0;
  public String outText = null;
  public int priority = 0;
  public long queueTime = 0;
  public boolean isRequired = false;
  public Date endDate = null;
  public String tagText = null;
  public int useCount = 0;
  public String vendorText = null;
  public String wideText = null;
  public boolean isVisible = false;
  public int yIndex = 0;
  public int zIndex = 0;
  public long accessTime = 0;
  public boolean isActive = false;
  public JSONObject optionsJson = null;
  public JSONObject detailsJson = null;
  public String extraData = null;
  public String filterText = null;
  public String categoryText = null;
  public String headerText = null;
  public JSONArray itemsJson = null;
  public JSONObject metaJson = null;
  public JSONObject settingsJson = null;
    /**
     * Fields from here on have no initializers, so they take Java defaults: null for references,
     * false for booleans and 0 for numbers. These match the explicit defaults above.
     */
    public String alias;
    public boolean autoRefresh;
    public JSONObject customerJson;
    public boolean hasAppointments;
    public boolean isOptionSelected;
    public String langLocale;
    public String locationsRefreshTime;
    public String menuRefreshTime;
    public String menuStoreId;
    public String phone;
    public String phoneNumber;
    public String phoneText;
    public String publicReference;
    public int refreshType;
    public String selectedStoreId;
    public int surveySequenceNumber;
    public String userStatus;
    /**
     * Held as a String, not as a parsed JSON value like customerJson and waitlistVisitJson, so
     * readers must parse it themselves; waitlistJson below is the same.
     */
    public String userStatusJson;
    public String waitlistJson;
    public JSONObject waitlistVisitJson;
    public String yText;
    public String zText;
}
