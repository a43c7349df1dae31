/*
 * Serves as the Cordova plugin that JavaScript in a menu item's web view calls by action name.
 * execute matches the action string exactly and passes it to one handler. Some handlers act at
 * once on the static CordovaWebViewMenuItem, for navigation, title, tabs, back button, dialogs or
 * analytics, and reply through sendSuccessResponse. The menu, loyalty and employee handlers start
 * network requests with this object as the ResponseListener, and their reply arrives later through
 * requestCompleted or requestFailedToExecute, using the callback context that execute saved.
 * setMyCordovaWebViewMenuItem must run before most actions, because their handlers dereference the
 * static menu item or program. Any UI change is posted with runOnUiThread.
 */
package com.welvelia.activities.common.html.cordova;

import okhttp3.Request;
import okhttp3.Response;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import com.welvelia.activities.controls.MenuItemNavigator;
import com.welvelia.activities.gpmenuitems.CordovaWebViewMenuItem;
import com.welvelia.activities.gpmenuitems.GetEmailAddressMenuItem;
import com.welvelia.activities.gpmenuitems.TabBarController;
import com.welvelia.activities.gpmenuitems.zipscene.storelocator.ZSStoreLocatorMenuItem;
import com.welvelia.activities.intropages.zipscene.ZSSignInIntroPage;
import com.welvelia.model.AppConfig;
import com.welvelia.edgellhtf.R;
import com.welvelia.content.db.MenuCategoryLookup;
import com.welvelia.content.db.MenuItemLookup;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.network.api.EmployeeListRequest;
import com.welvelia.network.api.UserSession;
import com.welvelia.download.AuthHeaders;
import com.welvelia.network.request.LoyaltyRequest;
import com.welvelia.network.request.MenuRequest;
import com.welvelia.network.request.ResponseListener;
import com.welvelia.utilities.AnalyticsTracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Cordova APIs for menu items.
 */
public class XCOCordovaAPI extends CordovaPlugin implements ResponseListener {
  private static final String TAG = XCOCordovaAPI.class.getSimpleName();
  
  /**
   * These strings must match, with exact case, the action names the JavaScript side passes to
   * execute.
   */
  private static final String EXECUTE_MENU_ITEM = "executeMenuItem";
  private static final String EXECUTE_STORE_LOCATOR = "executeStoreLocator";
  private static final String EXECUTE_DEVICE_WEB_BROWSER = "executeDeviceWebBrowser";
  private static final String EXECUTE_GUIDE = "executeGuide";
  private static final String EXECUTE_INTRO_PAGE = "executeIntroPage";
  private static final String SHOW_PROGRESS_DIALOG = "showProgressDialog";
  private static final String DISMISS_PROGRESS_DIALOG = "dismissProgressDialog";
  private static final String SET_PAGE_TITLE = "setPageTitle";
  private static final String TRACK_GASCREENNAME = "trackGAScreenName";
  private static final String CHANGE_TO_TAB = "changeToTab";
  private static final String SETTABBARTABBADGE = "setTabbarTabBadge";
  
  private static final String ADD_CUSTOM_BACK_BUTTON = "addCustomBackButtonToCallJSFunction";
  private static final String CLEAR_CUSTOM_BACK_BUTTON = "clearCustomBackButton";
  
  private static final String INVALIDATE_WEBVIEW = "invalidateWebView";
  
  //Menu and Loyalty Commands.
  private static final String EXECUTE_ZSGETMENU = "executeZSGetMenu";
  private static final String EXECUTE_ZSGETACTIVEMENU = "executeZSGetActiveMenu";
  private static final String EXECUTE_ZSGETLOYALTYPOINTS = "executeZSGetLoyaltyPoints";
  private static final String EXECUTE_ZSGETLOYALTYTRANSACTIONS = "executeZSGetLoyaltyTransactions";
  private static final String EXECUTE_ZSGETLOYALTYREDEMPTIONCODE = "executeZSGetLoyaltyRedemptionCode";
  private static final String EXECUTE_ZSGETLOYALTYPERKHISTORY = "executeZSGetLoyaltyPerkHistory";
    
  /**
   * These two names do not begin with the asynchronous prefixes that execute checks. They answer
   * on the passed callback context at once and never replace myCallbackContext.
   */
  private static final String GETZSDBMENUITEM = "getZSDBMenuItem";
  private static final String GETZSDBMENUCATEGORY = "getZSDBMenuCategory";

  //Employee Ranking Specific Commands.
  private static final String EXECUTE_RATNERGETRANKINGMETRICS = "executeRatnerGetRankingMetrics";
  private static final String EXECUTE_RATNERGETMANAGEREMPLOYEES = "executeRatnerGetManagerEmployees";
  private static final String EXECUTE_RATNERGETSITEEMPLOYEES = "executeRatnerGetSiteEmployees";
  /**
   * execute names this one explicitly to exclude it from the saved-callback rule, because its
   * handler replies directly.
   */
  private static final String EXECUTE_RATNERGETENCRYPTEDQUERYSTR = "executeRatnerGetEncryptedQueryStr";
  
  

  /**
   * These are static, so every plugin instance shares the menu item and program last passed to
   * setMyCordovaWebViewMenuItem. They are null until that call.
   */
  private static CordovaWebViewMenuItem myCordovaMenuItem;
  private static AppConfig myProgram;
  /**
   * Holds only the most recently created dialog. dismissProgressDialog, requestCompleted and
   * requestFailedToExecute all dismiss through this one reference.
   */
  private ProgressDialog progressDialog;
  /**
   * Kept as a field so the anonymous Runnable in setPageTitle can read the title when it runs on
   * the UI thread.
   */
  private String myPageTitle;
  
  /**
   * Asynchronous results are delivered to the most recent request's callback context. If requests overlap,
   * the reply goes to whichever call came last.
   */
  private CallbackContext myCallbackContext;
  
  public XCOCordovaAPI() { }

  /**
   * Argument 0 is stored on the menu item as its back-button function, and the button is then
   * shown on the UI thread. If argument 0 cannot be read, the error is logged, nothing changes,
   * and the reply still reports success true.
   */
  private boolean addCustomBackButtonToCallJSFunction(String anAction,
      JSONArray args, CallbackContext callbackContext) {
    //  Parse the Back Button JS Function
    try {
        String backButtonFunction = args.getString(0);
        myCordovaMenuItem.setBackButtonFunction(backButtonFunction);
        
        myCordovaMenuItem.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                myCordovaMenuItem.showBackButton();
            } 
          });
    } catch (JSONException e) {
      Log.e(TAG, "Exception cannot parse Back Button JS Function:" +
            e.getLocalizedMessage());
    }
    sendSuccessResponse(true, anAction, callbackContext);
    return true;
  }

  /**
   * A missing or non-integer argument leaves tabIndex at 0, so that input selects the first tab.
   * The reply always reports success true.
   */
  private boolean changeToTab(String anAction, JSONArray args, CallbackContext callbackContext) {
    //  Parse the tab index
    int tabIndex = 0;
      try {
          tabIndex = args.getInt(0);
      } catch (Exception e) {
          Log.e(TAG, "Exception cannot parse menuItemID:" + e.getLocalizedMessage());
      }
      Log.d(TAG, "Change to tab index:" + tabIndex);
      TabBarController.getInstance().selectTab(tabIndex);
      sendSuccessResponse(true, anAction, callbackContext);
      return true;
  }

  /**
   * Reads no arguments. It hides the back button on the UI thread and replies success true without
   * waiting for the hide.
   */
  private boolean clearCustomBackButton(String anAction,
      JSONArray args, CallbackContext callbackContext) {
    myCordovaMenuItem.runOnUiThread(new Runnable() {

        @Override
        public void run() {
            myCordovaMenuItem.hideBackButton();
        }

    });
    sendSuccessResponse(true, anAction, callbackContext);
    return true;
}

  /**
   * Dismisses only the dialog held in progressDialog, if one exists. The reply reports success
   * true even when no dialog was showing.
   */
  private boolean dismissProgressDialog(String anAction, JSONArray args,
      CallbackContext callbackContext) {

    if (this.progressDialog != null) {
      this.progressDialog.dismiss();
    }
    sendSuccessResponse(true, anAction, callbackContext);
    return true;
  }


  /**
   * Only a string starting with "http", which includes "https", is opened externally. For example,
   * "mailto:a@b" or a missing argument give success false. The method returns true in every case,
   * so a failure shows only in the reply payload.
   */
  private boolean executeDeviceWebBrowser(String anAction, JSONArray args,
      CallbackContext callbackContext) {
    boolean ret   = false;
    String  param = null;

    if (args != null && args.length() > 0) {
      // Parse the URL
      try {
        param = args.getString(0);
      } catch (Exception e) {
     Log.e(TAG, "Exception cannot parse menuItemID:"
             + e.getLocalizedMessage());
      }
      if (param != null) {
        if (param.startsWith("http")) {
          MenuItemNavigator.openExternalUrl(myCordovaMenuItem, param);
          ret = true;
        }
      }
    }
    sendSuccessResponse(ret, anAction, callbackContext);
    return true;
  }

  /**
   * The guide ID is added to apiCall, as in "executeGuide:42". An unreadable or non-positive ID
   * leaves ygId at 0 or below, which gives success false with apiCall "executeGuide:0" for an
   * unreadable one, and no guide is shown.
   */
  private boolean executeGuide(String anAction, JSONArray args, CallbackContext callbackContext) {
    boolean ret       = false;
    long    ygId = 0;

    if (args != null && args.length() > 0) {
      // Parse the guide ID
      try {
        ygId = args.getLong(0);
      } catch (Exception e) {
        Log.e(TAG, "Exception cannot parse guideID:"
                    + e.getLocalizedMessage());
      }
      if (ygId > 0) {
        MenuItemNavigator.
          showGuide(myCordovaMenuItem, ygId, null, 1);
        ret = true;
      }
    }
    sendSuccessResponse(ret, anAction + ":" + ygId, callbackContext);
    return true;
  }

  /**
   * A positive intro-page ID is required. The apiCall reply carries the ID in the same way as
   * executeGuide.
   */
  private boolean executeIntroPage(String anAction, JSONArray args, CallbackContext callbackContext) {
    boolean ret   = false;
    long    ipId  = 0;

    if (args != null && args.length() > 0) {
      // Parse the intro page ID
      try {
        ipId = args.getLong(0);
      } catch (Exception e) {
        Log.e(TAG, "Exception cannot parse intropageID:" + e.getLocalizedMessage());
      }
      if (ipId > 0) {
    	GpMenuItem ym = new GpMenuItem();
    	// When menu items reference this intro page, the first one is loaded and launched through
    	// GetEmailAddressMenuItem. Otherwise ZSSignInIntroPage is started directly with the raw ID
    	// and an IntroPageType extra of 2.
    	Vector<Long> v = GpMenuItem.getMenuItemIdsByIntroPage(ipId);
    	if (v.size() > 0) {// There is a menu item for this intro page.
    		ym.loadMenuItem(v.get(0).longValue());
    		GetEmailAddressMenuItem.launchIntroPage(myCordovaMenuItem, ym, null, false);
    	} else {
    		Intent i = new Intent(myCordovaMenuItem, ZSSignInIntroPage.class);
            i.putExtra("IntroPageID", ipId);
            Log.e(TAG, "Intro page ID:" + ipId);
            i.putExtra("IntroPageType", 2);
            myCordovaMenuItem.startActivity(i);
            myCordovaMenuItem.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
    	}
        ret = true;
      }
    }
    sendSuccessResponse(ret, anAction + ":" + ipId, callbackContext);
    return true;
  }

  /**
   * Argument 1 is optional and is forwarded as the "urlReqParam" extra. If argument 0 parses but
   * argument 1 fails, menuItemId is already set, so the item still runs without that extra.
   */
  private boolean executeMenuItem(String anAction, JSONArray args, CallbackContext callbackContext) {
    boolean ret    = false;
    long    menuItemId = 0;
    HashMap<String, String> extras = new HashMap<String, String>();

    if (args != null && args.length() > 0) {
      // Parse the MenuItemID
      try {
        menuItemId = args.getLong(0);

        if (args.length() > 1) {
          extras.put("urlReqParam", args.getString(1));
        }
      } catch (Exception e) {
        Log.e(TAG, "Exception cannot parse menuItemID:"
                    + e.getLocalizedMessage());
      }
      if (menuItemId > 0) {
        GpMenuItem ym = new GpMenuItem(menuItemId);
        myCordovaMenuItem.executeMenuItem(ym, null, 0, false, false, extras);
        ret = true;
      }
    }
    sendSuccessResponse(ret, anAction + ":" + menuItemId, callbackContext);
    return true;
  }

  /**
   * Builds "at=<session token>&emplID=<arg 0>" and passes it to AuthHeaders. It returns
   * "A=<data>&B=<authorization>" in queryStr on the passed callback context right away, not
   * through myCallbackContext.
   */
  private boolean executeRatnerGetEncryptedQueryString(String anAction,
      JSONArray args,
      CallbackContext callbackContext)
  {
    // Extract query parameters, current at and possible emplId non-null string
    String query = null;
    String emplId = args.optString(0);
    query = "at=" + UserSession.getInstance().authToken +
             ( (emplId != null)? "&emplID=" + emplId : "");

    AuthHeaders a = new AuthHeaders(query);
    query = "A=" + a.getXcoData() + "&B=" + a.getAuthorization();
    
    JSONObject ret = new JSONObject();

    try {     
      ret.put("success", true);
      ret.put("apiCall", anAction);
      ret.put("queryStr", query);
    } catch (JSONException e) {
      // ignored for now
    }
    // The query string carries credentials, so it is not logged
    Log.i(TAG, "API Response:" + anAction);

    callbackContext.success(ret);
    return true;
  }

  /**
   * No reply is sent here. The result reaches JavaScript later through requestCompleted or
   * requestFailedToExecute, on the myCallbackContext that execute saved. myProgram must already be
   * set.
   */
  private boolean executeRatnerGetManagerEmployees(String anAction, JSONArray args,
      CallbackContext callbackContext) {
    new EmployeeListRequest().requestManagerEmployees(anAction,
        myProgram.lastUpdate,
        this, 0);
    return true;
  }

  /**
   * An exception while starting the request is only printed, and this method sends no reply of its
   * own.
   */
  private boolean executeRatnerGetRankingMetrics(String anAction, JSONArray args, 
      CallbackContext callbackContext) {
    try {
      new EmployeeListRequest().
        requestRankings(anAction, myProgram.lastUpdate, this, 0);
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Argument 0 is the location ID. optString yields an empty string when it is absent, and the
   * request is still sent.
   */
  private boolean executeRatnerGetSiteEmployees(String anAction, JSONArray args,
    CallbackContext callbackContext) {
      
      EmployeeListRequest elr = new EmployeeListRequest();
      
      // Extract the site ID from parameters.
      String locationId = args.optString(0);
      
      elr.requestSitesEmployees(anAction,
          myProgram.lastUpdate,
          locationId,
          this, 0);
      
      return true;
  }

  /**
   * Starts the store locator with argument 0, or an empty string, and replies success true right
   * away.
   */
  private boolean executeStoreLocatorMenuItem(String anAction, JSONArray args, CallbackContext callbackContext) {
    ZSStoreLocatorMenuItem.start2(myCordovaMenuItem, args.optString(0));
    sendSuccessResponse(true, anAction, callbackContext);
    return true;
  }

  private boolean executeZSGetActiveMenu(String anAction, JSONArray args, CallbackContext callbackContext) {
      MenuRequest mr = new MenuRequest();
      String storeId = args.optString(0);
      Log.e(TAG, "Get active menu:" + storeId);
      // A false return from getActiveMenu is the case in which a progress dialog is shown to wait
      // for the network reply. A true return is answered at once with apiCall
      // "executeZSGetActiveMenu:Does not need refreshing".
      if (!mr.getActiveMenu(storeId, this, anAction, 0)) {
          // Show an activity indicator which will be dismissed when the request
          // is completed
          myCordovaMenuItem.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  // The dialog is built on the UI thread and stored in progressDialog, so
                  // requestCompleted or requestFailedToExecute can dismiss it.
                  progressDialog = new ProgressDialog(
                          myCordovaMenuItem, R.style.ProgressDialog);
                  progressDialog.setMessage("Loading menu...");
                  progressDialog.setCancelable(true);
                  progressDialog.show();
              }
          });
      } else {
          sendSuccessResponse(true, anAction + ":" + "Does not need refreshing", callbackContext);
      }
      return true;
  }
  
  /**
   * Takes no arguments. The reply comes only from the listener callbacks, and a startup exception
   * is printed with no reply.
   */
  private boolean executeZSGetLoyaltyPerkHistory(String anAction, JSONArray args, CallbackContext callbackContext) {
    LoyaltyRequest lr;
    try {
      lr = new LoyaltyRequest();
      
      lr.getPerkHistory(this, anAction, 0);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
}

  private boolean executeZSGetLoyaltyPoints(String anAction, JSONArray args, CallbackContext callbackContext) {
      Log.e(TAG, "Executing points....");
      LoyaltyRequest lr = new LoyaltyRequest();
    lr.getPoints(this, anAction, 0);
    return true;
  }

  /**
   * With no arguments, the method replies success true at once and sends no request. That reply
   * still goes to the passed context, although execute has also saved it as myCallbackContext.
   */
  private boolean executeZSGetLoyaltyRedemptionCode(String anAction, JSONArray args, CallbackContext callbackContext) {
      String offerID;
      LoyaltyRequest lr = new LoyaltyRequest();
      if (args != null && args.length() > 0) {
          offerID = args.optString(0);
          lr.getRedemptionCode(offerID, this, anAction, 0);
      } else {
          sendSuccessResponse(true, anAction, callbackContext);
      }
      return true;
  }

  private boolean executeZSGetLoyaltyTransactions(String anAction, JSONArray args, CallbackContext callbackContext) {
      LoyaltyRequest lr = new LoyaltyRequest();
    lr.getTransactions(this, anAction, 0);
    return true;
  }

  /**
   * Follows the same flow as executeZSGetActiveMenu, but through MenuRequest.getMenu. A false
   * return shows a "Loading menu..." dialog, and true is answered immediately.
   */
  private boolean executeZSGetMenu(String anAction, JSONArray args, CallbackContext callbackContext) {
    MenuRequest mr = new MenuRequest();
    String storeId = args.optString(0);
    Log.e(TAG, "Get menu:" + storeId);
    if (!mr.getMenu(storeId, this, anAction, 0)) {
      // Show an activity indicator which will be dismissed when the request
      // is completed
      myCordovaMenuItem.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressDialog = new ProgressDialog(
                                  myCordovaMenuItem, R.style.ProgressDialog);
          progressDialog.setMessage("Loading menu...");
          progressDialog.setCancelable(true);
          progressDialog.show();
        }
      });
    } else {
        sendSuccessResponse(true, anAction + ":" + "Does not need refreshing", callbackContext);
    }
    return true;
  }

  /**
   * Returns the shared static menu item, which is null before setMyCordovaWebViewMenuItem is
   * called.
   */
  public static CordovaWebViewMenuItem getMyCordovaWebViewMenuItem() {
    return myCordovaMenuItem;
  }
  
  /**
   * Looks up the stored menu category for the given ID and returns it.
   */
  private boolean getZSDBMenuCategory(String anAction, JSONArray args, CallbackContext callbackContext) {
      MenuCategoryLookup mcl = new MenuCategoryLookup();
      String id = args.optString(0);
      // When the lookup succeeds, the reply carries the found ID under "category". When it fails,
      // the reply is a plain success true with no "category" key, so JavaScript tells the cases
      // apart by whether that key is present.
      if (mcl.hasMenuCategory(id)) {
          JSONObject ret   = new JSONObject();
          try {
              ret.put("success", true);
              ret.put("apiCall", anAction);
              ret.put("category", mcl.categoryId);
          } catch (JSONException e) {
          }
          Log.i(TAG, "API Response:" + ret.toString());
          callbackContext.success(ret);
      } else {
          // No category found
          sendSuccessResponse(true, anAction, callbackContext);
      }
      return true;
  }
  
  /**
   * Looks up the stored menu item for the given ID and returns it.
   */
  private boolean getZSDBMenuItem(String anAction, JSONArray args, CallbackContext callbackContext) {
      MenuItemLookup mil = new MenuItemLookup();
      String id = args.optString(0);
      // The not-found case answers in the same way as getZSDBMenuCategory, with success true and
      // no result key.
      if (mil.hasMenuItem(id)) {
          JSONObject ret   = new JSONObject();
          try {
              ret.put("success", true);
              ret.put("apiCall", anAction);
              ret.put("category", mil.itemId);
          } catch (JSONException e) {
          }
          Log.i(TAG, "API Response:" + ret.toString());
          callbackContext.success(ret);
      } else {
          // No menu item found
          sendSuccessResponse(true, anAction, callbackContext);
      }
      return true;
  }

  /**
   * Runs the menu item's onPlaybackStopped on the UI thread and replies success true before it
   * runs.
   */
  private boolean invalidateWebView(String anAction, JSONArray args, CallbackContext callbackContext) {
      myCordovaMenuItem.runOnUiThread(new Runnable() {

          @Override
          public void run() {
              myCordovaMenuItem.onPlaybackStopped();
          } 
        });
      sendSuccessResponse(true, anAction, callbackContext);
      return true;
  }

  /**
   * Produces a reply such as {"success":false,"apiCall":"executeGuide:0"}. It always uses
   * cbc.success, so both outcomes reach the JavaScript success callback, and the caller reads the
   * "success" field.
   */
  private void sendSuccessResponse(boolean success, String anAction, CallbackContext cbc)
  {
    JSONObject ret = new JSONObject();

    try {
      ret.put("success", success);
      ret.put("apiCall", anAction);
    } catch (JSONException e) {
      // ignored for now

    }

    Log.i(TAG, "API Response:" + ret.toString());
    cbc.success(ret);
  }

  /**
   * Replaces the menu item and program for all plugin instances. Call it before any action whose
   * handler dereferences them.
   */
  public static void setMyCordovaWebViewMenuItem(CordovaWebViewMenuItem aCordovaWVMenuItem, AppConfig aProgram) {
    myCordovaMenuItem = aCordovaWVMenuItem;
    myProgram = aProgram;
  }

  private boolean setPageTitle(String anAction, JSONArray args, CallbackContext callbackContext) {
    //  Parse the Page Title
    try {
        myPageTitle = args.getString(0);
        Log.e(TAG, "my title:" + myPageTitle);
        myCordovaMenuItem.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myCordovaMenuItem.setTitleText(myPageTitle);
            }
        });
    } catch (JSONException e) {
      Log.e(TAG, "Exception cannot parse Page Title:" +
            e.getLocalizedMessage());
    }
    sendSuccessResponse(true, anAction, callbackContext);
    return true;
  }
  
  /**
   * Reads no arguments and changes no badge. It only logs and replies success true.
   */
  private boolean setTabbarTabBadge(String anAction, JSONArray args, CallbackContext callbackContext) {
      Log.d(TAG, "set TabBar Badge");
      
      sendSuccessResponse(true, anAction, callbackContext);
      return true;
  }

  /**
   * Argument 0 is the message, or an empty string if it is missing. The reply is sent before the
   * posted Runnable shows the dialog.
   */
  private boolean showProgressDialog(String anAction, JSONArray args,
      CallbackContext callbackContext) {
    final String message = args.optString(0);
    myCordovaMenuItem.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressDialog =
            new ProgressDialog(myCordovaMenuItem, R.style.ProgressDialog);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.show();
      }
    });
    sendSuccessResponse(true, anAction, callbackContext);
    return true;
  }
  
  /**
   * If argument 0 cannot be read, no screen view is sent, and the reply is still success true.
   */
  private boolean trackGAScreenName(String anAction, JSONArray args, CallbackContext callbackContext) {
    //  Parse the GA Screen Name
    String gaScreenName = null;
      try {
          gaScreenName = args.getString(0);
      } catch (JSONException e) {
        Log.e(TAG, "Exception cannot parse GAScreenName:" +
              e.getLocalizedMessage());
      }
      if (gaScreenName != null) {
            AnalyticsTracker.sendScreenView(myCordovaMenuItem , myProgram, gaScreenName);
      }
    sendSuccessResponse(true, anAction, callbackContext);
    return true;
  }

  @Override
  public boolean execute(String anAction, JSONArray args, CallbackContext callbackContext) {
    // Saves the callback context for replies that arrive later. For example, "executeZSGetMenu"
    // matches the first prefix and is saved, while "executeRatnerGetEncryptedQueryStr" and
    // "getZSDBMenuItem" are not. A newer matching call overwrites an earlier saved context.
    if (anAction.startsWith("executeZSGet") || (anAction.startsWith("executeRatnerGet")
        && !anAction.equals(EXECUTE_RATNERGETENCRYPTEDQUERYSTR))) {
      myCallbackContext = callbackContext;
    }
    Log.e(TAG, "Execute action:" + anAction + " withArgs:" + args.toString());
    // Each handler returns true. Only an unmatched action yields false, which Cordova reports to
    // JavaScript as an invalid action.
    return
        anAction.equals(EXECUTE_INTRO_PAGE) ? executeIntroPage(anAction, args, callbackContext):
        anAction.equals(EXECUTE_GUIDE) ? executeGuide(anAction, args, callbackContext):
            anAction.equals(EXECUTE_MENU_ITEM) ? executeMenuItem(anAction, args, callbackContext):
              anAction.equals(EXECUTE_DEVICE_WEB_BROWSER) ? executeDeviceWebBrowser(anAction, args, callbackContext):
                anAction.equals(EXECUTE_STORE_LOCATOR) ? executeStoreLocatorMenuItem(anAction, args, callbackContext):
                    anAction.equals(SET_PAGE_TITLE) ? setPageTitle(anAction, args, callbackContext):
                    anAction.equals(TRACK_GASCREENNAME) ? trackGAScreenName(anAction, args, callbackContext):
                    anAction.equals(CHANGE_TO_TAB) ? changeToTab(anAction, args, callbackContext):
                        anAction.equals(SETTABBARTABBADGE) ? setTabbarTabBadge(anAction, args, callbackContext):
                    anAction.equals(ADD_CUSTOM_BACK_BUTTON) ?
                          addCustomBackButtonToCallJSFunction(anAction, args, callbackContext):
                    anAction.equals(CLEAR_CUSTOM_BACK_BUTTON) ?
                          clearCustomBackButton(anAction, args, callbackContext):
                    anAction.equals(INVALIDATE_WEBVIEW) ? invalidateWebView(anAction, args, callbackContext):
                    anAction.equals(SHOW_PROGRESS_DIALOG) ? showProgressDialog(anAction, args, callbackContext):
                    anAction.equals(DISMISS_PROGRESS_DIALOG) ? dismissProgressDialog(anAction, args, callbackContext):
                    anAction.equals(EXECUTE_ZSGETLOYALTYTRANSACTIONS) ? executeZSGetLoyaltyTransactions(anAction, args, callbackContext):
                    anAction.equals(EXECUTE_ZSGETLOYALTYPERKHISTORY) ? executeZSGetLoyaltyPerkHistory(anAction, args, callbackContext):
                    anAction.equals(EXECUTE_ZSGETLOYALTYREDEMPTIONCODE) ? executeZSGetLoyaltyRedemptionCode(anAction, args, callbackContext):
                    anAction.equals(EXECUTE_ZSGETLOYALTYPOINTS) ? executeZSGetLoyaltyPoints(anAction, args, callbackContext):
                    anAction.equals(EXECUTE_ZSGETMENU) ? executeZSGetMenu(anAction, args, callbackContext):
                    anAction.equals(EXECUTE_ZSGETACTIVEMENU) ? executeZSGetActiveMenu(anAction, args, callbackContext):
                    anAction.equals(GETZSDBMENUCATEGORY) ? getZSDBMenuCategory(anAction, args, callbackContext):
                    anAction.equals(GETZSDBMENUITEM) ? getZSDBMenuItem(anAction, args, callbackContext):
                    anAction.equals(EXECUTE_RATNERGETRANKINGMETRICS) ? executeRatnerGetRankingMetrics(anAction, args, callbackContext):
                    anAction.equals(EXECUTE_RATNERGETMANAGEREMPLOYEES) ? executeRatnerGetManagerEmployees(anAction, args, callbackContext):
                    anAction.equals(EXECUTE_RATNERGETSITEEMPLOYEES) ? executeRatnerGetSiteEmployees(anAction, args, callbackContext):
                    anAction.equals(EXECUTE_RATNERGETENCRYPTEDQUERYSTR) ? executeRatnerGetEncryptedQueryString(anAction, args, callbackContext):
                      false;
  }

  /**
   * Replies with {"httpResponseCode", "apiCall", "result"}. A body starting with "[" is parsed as
   * an array and any other body as an object. For example, a body of "OK" fails to parse, and the
   * reply keeps the code and apiCall but has no "result".
   */
  @Override
  public void requestCompleted(String anAction, int aHTTPResultCode,
      String aResultBody, Response httpresponse, int requestType) {
           
    JSONObject ret = new JSONObject();
    Log.e(TAG, "Request completed:" + anAction);
    try {
        ret.put("httpResponseCode", aHTTPResultCode);
        ret.put("apiCall", anAction);
        if (aResultBody != null) {
            Log.e(TAG, "ResultBody:" + aResultBody);
            if (aResultBody.startsWith("[")) {
                JSONArray ja = new JSONArray(aResultBody);
                Log.e(TAG, "body:" + ja.toString());
                ret.put("result", ja);
            } else {
                JSONObject jo = new JSONObject(aResultBody);
                Log.e(TAG, "body:" + jo.toString());
                ret.put("result", jo);
            }
        }
    } catch (Exception e) {
      // ignored for now
    } 
    Log.i(TAG, "API Response:" + ret.toString());
    
    // The dialog is dismissed before the reply is sent, and the reply goes to the context saved by
    // execute, not to the one from the original call.
    if (this.progressDialog != null) {
        progressDialog.dismiss();
    }
    myCallbackContext.success(ret);
  }

  @Override
  public void requestFailedToExecute(String anAction, Request request,
      IOException error, int requestType) {
    // A transport failure is reported as {"success":false,"apiCall":<action>} through the success
    // channel of the saved context.
    sendSuccessResponse(false, anAction, myCallbackContext);
    if (this.progressDialog != null) {
        progressDialog.dismiss();
    }
  }
}
