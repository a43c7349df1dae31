/*
 * Assembles server URLs from Session settings and DeviceInfo. Most endpoints are the server URL
 * plus a path, then the shared query from buildCommonQuery (which starts with "?"), then endpoint
 * parameters that each start with "&". The response endpoints at the end are bare paths. Calls
 * share static state: getInstance refreshes lastOid, buildCommonQuery sets osVersion and reads
 * gcmDisabled, and getContentUrl records in the static contentType which HTML page kind it built
 * last.
 */
package com.welvelia.download;

import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.content.db.ComponentRevision;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.utilities.AndroidVersion;
import com.welvelia.utilities.GeneralUtils;

import android.net.Uri;

public class UrlBuilder {
  private static final String TAG = UrlBuilder.class.getSimpleName();
  /**
   * Created lazily on the first getInstance call and reused afterwards.
   */
  private static UrlBuilder instance = null;

  /**
   * Set by every getContentUrl call: -1 for images, movies, audio and unknown types, otherwise the
   * type number 5 to 8 of the HTML page URL just built.
   */
  public static int contentType;
  /**
   * Filled in only as a side effect of buildCommonQuery, so it stays null until some URL with the
   * common query has been built.
   */
  public String osVersion;

  private static String lastOid = null;
  private static boolean gcmDisabled = false;

  /**
   * Besides returning the shared instance, every call re-reads the organization id into lastOid,
   * even when the instance already exists.
   */
  public static UrlBuilder getInstance() {
    if (UrlBuilder.instance == null) {
      UrlBuilder.instance = new UrlBuilder();
    }

    lastOid = Session.getInstance().settings.getOrganizationId();

    return UrlBuilder.instance;
  }

  /**
   * Returns pipe-separated fields, e.g. "v=<version>|os=<release>|dm=Android<model>"; unlike the
   * DeviceModel query parameter, nothing separates "Android" from the model.
   */
  public static String getDeviceInfo() {
    Session session = Session.getInstance();

    StringBuffer url = new StringBuffer();
    url.append("v=").append(session.settings.getVersion())
        .append("|os=").append(AndroidVersion.release)
        .append("|dm=").append("Android")
    		.append(GeneralUtils.replaceAll(DeviceInfo.deviceModel, "%20", " "));
    return url.toString();
  }

  /**
   * The result begins with "?" so callers can append it straight after a path, and every parameter
   * they add after it must begin with "&". MessageRef and SentTimeStamp are taken from DeviceInfo
   * on each call. Settings values go in as they are, without Uri.encode.
   */
  private String buildCommonQuery() {
    StringBuffer url = new StringBuffer();
    Session session = Session.getInstance();

    String tempOsVersion = DeviceInfo.sdkVersion;
    // parseInt throws NumberFormatException when DeviceInfo.sdkVersion is not an integer, so every
    // URL that uses this query depends on that value being numeric.
    int sdkVersion = Integer.parseInt(tempOsVersion);
    osVersion = AndroidVersion.release;

    String versionString = session.settings.getVersion();
    url.append("?Lang-Locale=").append(DeviceInfo.locale)
        .append("&AppType=").append(session.settings.getAppType())
        .append("&Version=").append(GeneralUtils.replaceAll(versionString, "%20", " "))
        .append("&AppKey=").append(session.settings.getAppKey())
        .append("&MessageSetVersion=").append(session.settings.getMessageSetVersion())
        .append("&ContentBinaryDataThreshold=").append(session.settings.getContentBinaryDataThreshold())
        .append("&DeviceIdentifier=").append(GeneralUtils.replaceAll(DeviceInfo.buildDisplay, "%20", " "))
        .append("&DeviceModel=")
        .append("Android%20").append(GeneralUtils.replaceAll(DeviceInfo.deviceModel, "%20", " "))
        .append("&DeviceOSVersion=").append(osVersion)
        .append("&MessageRef=").append(DeviceInfo.nextId())
        .append("&SentTimeStamp=").append(DeviceInfo.currentGmtTimestamp())
        .append("&OID=").append(session.settings.getOrganizationId());
    // GCMRegId is appended only while gcmDisabled is false and the stored registration id is
    // non-null; otherwise the query ends at OID.
    if (!gcmDisabled) {
      SystemSettings systemSettings = new SystemSettings();
      String c2dmRegistrationId = systemSettings.getC2dmRegistrationId();
      if (c2dmRegistrationId != null) {
        url.append("&GCMRegId=").append(c2dmRegistrationId);
      }
    }
    return url.toString();
  }

  /**
   * The coordinates go in through double-to-string conversion, e.g. 40.5 and -73.25 give
   * "&LAT=40.5&LON=-73.25", and the result is a store search URL.
   */
  public String getLocationUrl(double lat, double lon) {
    StringBuffer params = new StringBuffer();
    params.append("&LAT=").append(lat)
      .append("&LON=").append(lon);
    return getStoreSearchUrl(params.toString());
  }

  /**
   * The parameter shadows the static contentType field, which is why writes use the UrlBuilder.
   * qualifier. Null or empty ids become an empty ContentIDsString value. Types outside 2 to 8
   * return an empty string.
   */
  public String getContentUrl(int contentType, String contentItemIds) {
    StringBuffer url = new StringBuffer();
    String guidesHTMLPages;
    Session session = Session.getInstance();
    String param = contentItemIds;
    if (param == null || param.length() <= 0) {
      param = "";
    }
    // Reset before the switch, so a call for type 2, 3 or 4, or for an unknown type, never leaves
    // the previous HTML page type behind.
    UrlBuilder.contentType = -1;
    switch (contentType) {
      // For example, getContentUrl(3, "<ids>") yields the server URL +
      // "/ContentServices/Content/?Lang-Locale=..." +
      // "&PID=<pid>&ContentType=MOVIE&ContentIDsString=<ids>".
      case 2:
        url.append(session.settings.getServerUrl()).append("/ContentServices/Content/")
           .append(buildCommonQuery())
           .append("&PID=").append(session.getValidProgramId())
           .append("&ContentType=").append("IMAGE")
           .append("&ContentIDsString=").append(param);
        break;
      case 3:
        url.append(session.settings.getServerUrl()).append("/ContentServices/Content/")
           .append(buildCommonQuery())
           .append("&PID=").append(session.getValidProgramId())
           .append("&ContentType=").append("MOVIE")
           .append("&ContentIDsString=").append(param);
        break;
      case 4:
        url.append(session.settings.getServerUrl()).append("/ContentServices/Content/")
           .append(buildCommonQuery())
           .append("&PID=").append(session.getValidProgramId())
           .append("&ContentType=").append("AUDIO")
           .append("&ContentIDsString=").append(param);
        break;
      case 5:
        // Cases 5 to 8 add PRN, the revision stored under a component name and turned into text by
        // String.valueOf. They differ only in that name and in the type number saved.
        guidesHTMLPages = String.valueOf(ComponentRevision.fetchRevision("GUIDESHTMLPAGES"));
        url.append(session.settings.getServerUrl()).append("/ContentServices/Content/")
           .append(buildCommonQuery())
           .append("&PID=").append(session.getValidProgramId())
           .append("&PRN=" + guidesHTMLPages)
           .append("&ContentType=").append("HTMLPAGE")
           .append("&ContentIDsString=").append(param);
        UrlBuilder.contentType = 5;
        break;
      case 6:
        guidesHTMLPages = String.valueOf(ComponentRevision.fetchRevision("GPMENUITEMHTMLPAGES"));
        url.append(session.settings.getServerUrl()).append("/ContentServices/Content/")
           .append(buildCommonQuery())
           .append("&PID=").append(session.getValidProgramId())
           .append("&PRN=" + guidesHTMLPages)
           .append("&ContentType=").append("HTMLPAGE")
           .append("&ContentIDsString=").append(param);
        UrlBuilder.contentType = 6;
        break;
      case 7:
        guidesHTMLPages = String.valueOf(ComponentRevision.fetchRevision("INTROPAGESHTMLPAGES"));
        url.append(session.settings.getServerUrl()).append("/ContentServices/Content/")
            .append(buildCommonQuery())
            .append("&PID=").append(session.getValidProgramId())
            .append("&PRN=" + guidesHTMLPages)
            .append("&ContentType=").append("HTMLPAGE")
            .append("&ContentIDsString=").append(param);
        UrlBuilder.contentType = 7;
        break;
      case 8:
        guidesHTMLPages = String.valueOf(ComponentRevision.fetchRevision("OBJECTSHTMLPAGES"));
        url.append(session.settings.getServerUrl()).append("/ContentServices/Content/")
           .append(buildCommonQuery())
           .append("&PID=").append(session.getValidProgramId())
           .append("&PRN=" + guidesHTMLPages)
           .append("&ContentType=").append("HTMLPAGE")
           .append("&ContentIDsString=").append(param);
        UrlBuilder.contentType = 8;
        break;
      default:break;
    }
    return url.toString();
  }

  public String getLiveNewsUrl(long liveNewsId) {
    Session session = Session.getInstance();

    StringBuffer url = new StringBuffer();
    url.append(session.settings.getServerUrl()).append("/ContentServices/LiveNewsConfig/")
        .append(buildCommonQuery())
        .append("&LiveNewsIDsString=").append(liveNewsId)
        .append("&PID=").append(session.getValidProgramId());

    return url.toString();
  }

  /**
   * The id argument goes into LivePollIDsString and state goes into LPState, both placed before
   * PID.
   */
  public String getLivePollsUrl(long liveNewsId, int state) {
    Session session = Session.getInstance();
    StringBuffer url = new StringBuffer();
    url.append(session.settings.getServerUrl())
        .append("/ContentServices/LivePollsConfig/")
        .append(buildCommonQuery())
        .append("&LPState=").append(state)
        .append("&LivePollIDsString=").append(liveNewsId)
        .append("&PID=").append(session.getValidProgramId());

    return url.toString();
  }

  /**
   * The email is appended without Uri.encode, unlike the store search inputs.
   */
  public String getLiveParticipantsUrl(String email) {
    Session session = Session.getInstance();
    StringBuffer url = new StringBuffer();
    url.append(session.settings.getServerUrl())
           .append("/ContentServices/LiveParticipants/")
           .append(buildCommonQuery())
           .append("&EM=").append(email)
           .append("&PID=").append(session.getValidProgramId());

    return url.toString();
  }

  /**
   * Uri.encode turns spaces and reserved characters into percent escapes before the values join
   * the store search query, e.g. "San Jose" becomes "San%20Jose".
   */
  public String getCityStateSearchUrl(String city, String state) {
    StringBuffer params = new StringBuffer();
    params.append("&CT=").append(Uri.encode(city))
      .append("&ST=").append(Uri.encode(state));

      return getStoreSearchUrl(params.toString());
  }

  public String getLivePromosUrl(long liveNewsId) {
    Session session = Session.getInstance();
    StringBuffer url = new StringBuffer();
    url.append(session.settings.getServerUrl())
           .append("/ContentServices/LivePromosConfig/")
           .append(buildCommonQuery())
           .append("&LivePromoIDsString=").append(liveNewsId)
           .append("&PID=").append(session.getValidProgramId());
    return url.toString();
  }

  public String getPostalSearchUrl(String postalCode) {
    StringBuffer params = new StringBuffer();
    params.append("&PC=").append(Uri.encode(postalCode));
    return getStoreSearchUrl(params.toString());
  }

  public String getNotificationsUrl() {
    Session session = Session.getInstance();
    StringBuffer url = new StringBuffer();
    url.append(session.settings.getServerUrl()).append("/ContentServices/Notifications/")
      .append(buildCommonQuery())
      .append("&PID=").append(session.getValidProgramId());
    return url.toString();
  }

  /**
   * searchParams is appended directly after the common query, so it must be empty or start with
   * "&". No PID is added here, and the path has no trailing slash before "?".
   */
  public String getStoreSearchUrl(String searchParams) {
    Session session = Session.getInstance();
    StringBuffer url = new StringBuffer();
    url.append(session.settings.getServerUrl()).append("/Store/Search4Stores")
      .append(buildCommonQuery())
      .append(searchParams)
      ;
    return url.toString();
  }

  public String getNotificationsHistoryUrl() {
    Session session = Session.getInstance();
    StringBuffer url = new StringBuffer();
    url.append(session.settings.getServerUrl()).append("/ContentServices/NotificationsHistory/")
        .append(buildCommonQuery())
        .append("&PID=").append(session.getValidProgramId());
    return url.toString();
  }

  /**
   * This and the following response endpoints return only the server URL plus a path, with no
   * common query, so they never touch osVersion or the GCM lookup.
   */
  public String getLivePhotoResponseUrl() {
    Session session = Session.getInstance();
    StringBuffer url = new StringBuffer();
    url.append(session.settings.getServerUrl()).append("/ContentServices/LivePhotoResponse");
    return url.toString();
  }

  public String getLiveGameResponseUrl() {
    Session session = Session.getInstance();
    StringBuffer url = new StringBuffer();
    url.append(session.settings.getServerUrl()).append("/ContentServices/LiveGameResponse");
    return url.toString();
  }

  public String getParticipantPrivacyUrl() {
    Session session = Session.getInstance();
    StringBuffer url = new StringBuffer();
    url.append(session.settings.getServerUrl()).append("/ContentServices/ParticipantPrivacy");
    return url.toString();
  }

  public String getCustomerResponsesUrl() {
    Session session = Session.getInstance();
    StringBuffer url = new StringBuffer();
    url.append(session.settings.getServerUrl()).append("/ContentServices/CustomerResponses");
    return url.toString();
  }

  public String getSurveyResponsesUrl() {
    Session session = Session.getInstance();
    StringBuffer url = new StringBuffer();
    url.append(session.settings.getServerUrl()).append("/ContentServices/SurveyResponses");
    return url.toString();
  }

  public String getLivePollResponseUrl() {
    Session session = Session.getInstance();
    StringBuffer url = new StringBuffer();
    url.append(session.settings.getServerUrl()).append("/ContentServices/LivePollResponse");
    return url.toString();
  }

  public String getInAppPurchaseUrl() {
    Session session = Session.getInstance();
    StringBuffer url = new StringBuffer();
    url.append(session.settings.getServerUrl()).append("/ContentServices/InAppPurchase");
    return url.toString();
  }
}
