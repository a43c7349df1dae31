/*
 * Shows the currently chosen store, or a configured HTML page when no store is chosen, plus a
 * button that opens the store search. onCreate parses an optional per-page XML config and then
 * builds the layout. updateLayout reads the active store id from SystemSettings, adds a hidden
 * store header with call and map buttons, a WebView and the find button, and starts a thread that
 * caches the page images. Both that thread and onResume run updateViewTask. When a store is
 * active, updateViewTask shows the header and an address page; otherwise it shows the configured
 * page. The active store id in SystemSettings is the only link to the selection screens, so a
 * store picked elsewhere appears when this page resumes.
 */
package com.welvelia.activities.intropages;

import java.util.Vector;
import com.welvelia.activities.common.GPMenuItemType;
import com.welvelia.content.db.GpMenuItem;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.ActionBarTheme;
import com.welvelia.activities.gpmenuitems.POIMapMenuItem;
import com.welvelia.activities.refresh.SessionRefresher;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.StoreQuery;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.xml.StoreConfigXmlHandler;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.LabelStrings;
import com.welvelia.model.Session;
import com.welvelia.model.Store;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.xml.XmlFeedLoader;

import java.io.File;

public class SearchForStoreIntroPage extends BaseIntroPageActivity
{
    private static final String logTag = SearchForStoreIntroPage.class.getSimpleName();
    private Session config = Session.getInstance();;
    private SessionRefresher activityHelper = new SessionRefresher();
    protected boolean pageReady = false;
    private Button findStoreButton;
    LinearLayout textLayout;
    RelativeLayout newTextLayout;
    private int storeTextColor;
    private LinearLayout storeInfoLayout;
    private TextView storeNameView;
    private Store storeInfo;
    LinearLayout.LayoutParams layoutParams2;
    private HtmlPage pageFiles;
    WebView pageWebView;
    /**
     * Labels for the store screens. updateLayout reads the button text from it directly, so it
     * must be non-null before this activity is created. The find button hands the same object on
     * to SearchForStoreGetInfo.
     */
    public static LabelStrings selectedStore;

    @Override
    protected void onResume() {
        super.onResume();
        // See if a new store has been selected.
        long activeStoreId = SystemSettings.getActiveStoreId();
        // storeInfo is reset first, so a store cleared elsewhere (id 0) hides the header instead
        // of keeping the old one. A non-zero id is reloaded so a newly picked store shows.
        storeInfo = null;
        if (activeStoreId != 0) {
            storeInfo = new StoreQuery(activeStoreId);
        }
        // onResume runs on the main thread, so runOnUiThread runs the update at once. The views it
        // touches exist because onCreate has already run updateLayout.
        runOnUiThread(updateViewTask);
    }

    // Update the fields with the new data.
    Runnable updateViewTask = new Runnable() {
        @Override
        public void run() {
            // Shared by onResume and the image-loading thread. It touches views, so it must run on
            // the main thread. Any exception is only printed, and the activity carries on.
            try {
                // Fully transparent, so the layout background behind the WebView shows through;
                // the CSS also gives the body a transparent background.
                pageWebView.setBackgroundColor(0x00000000);
                pageWebView.setVerticalScrollBarEnabled(false);
                pageWebView.setHorizontalScrollBarEnabled(false);
                if (storeInfo != null) {
                    // Set store fields.
                    storeInfoLayout.setVisibility(View.VISIBLE);
                    storeNameView.setText(storeInfo.storeName);
                    // Set the page text.
                    String pageData = "<html><style type=\"text/css\">" +
                            "body { background-color:transparent; margin:15px 15px 15px 15px;font-family:helvetica; font-size:18;color:" +
                            pageInfo.allFieldsTextColor +
                            ";margin: 0; padding: 0;}</style>" +
                            "<body>" +
                            "<div style=\"font-size:20; margin-left:100px;\">" +
                            "<p>" + storeInfo.phoneNumber + "<br>" +
                            "</div>" +
                            "<div style=\"margin-left:20px;\"" +
                            "<p>" +
                            storeInfo.addressLine1 + "<br>" +
                            storeInfo.city + " " + storeInfo.state + " " + storeInfo.postalCode + "<br>" +
                            storeInfo.country +
                            "</div>" +
                            "</body></html>";
                    pageWebView.loadDataWithBaseURL("file://" + CacheDirs.imageDir, pageData, "text/html", "utf-8", "");
                }
                else {
                    // Otherwise, no store has been chosen.
                    storeInfoLayout.setVisibility(View.GONE);

                    // prepareHtml produces the page for the current program and returns its local
                    // path, which is then loaded as a file URL.
                    String filename = pageFiles.prepareHtml(SearchForStoreIntroPage.this,
                            Session.getInstance().programId);
                    pageWebView.loadUrl("file://" + filename);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Looks for introPageConfigData_<introPageId>.xml in the HTML cache and parses it with
     * StoreConfigXmlHandler only when the file exists. A missing file is skipped without a
     * message, and a parse error is logged without stopping the activity.
     */
    private void loadConfigXml()
    {
        String configFile = CacheDirs.htmlDir + "introPageConfigData_" + introPageId + ".xml";
        try
        {
            File testFile = new File(configFile);
            if (testFile.exists())
            {
                new XmlFeedLoader().parse(configFile,new StoreConfigXmlHandler(this), SearchForStoreIntroPage.this);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(logTag,"Error parsing Register form xml:" + configFile);
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Config parsing comes before updateLayout, so whatever the handler sets on this activity
        // is in place when the views are built.
        loadConfigXml();
        updateLayout();
    }

    @Override
    public void updateLayout()
    {
        super.updateLayout();

        // See if a store has already been selected.
        storeInfo = null;
        // An id of 0 means no store is active. Any other id is loaded into storeInfo for the
        // header, the call button and the map button.
        long activeStoreId = SystemSettings.getActiveStoreId();
        if (activeStoreId != 0) {
            storeInfo = new StoreQuery(activeStoreId);
        }

        Log.i(logTag, "Search for Store Intro Page");
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so
        // allFieldsTextColor must be a colour string such as #RRGGBB. The same raw string is also
        // inserted into the CSS of the address page.
        storeTextColor = Color.parseColor(pageInfo.allFieldsTextColor);

        textLayout = (LinearLayout) findViewById(R.id.textlayout);
        newTextLayout = (RelativeLayout) findViewById(R.id.newtextlayout);

        // The store info layout will only appear when a store is actually selected.
        storeInfoLayout = new LinearLayout(this);
        storeInfoLayout.setGravity(Gravity.TOP);
        // 20 dp of padding on every side, converted to pixels for the current screen density.
        int padding = ScreenDims.dp2px(20);
        storeInfoLayout.setPadding(padding, padding, padding, padding);
        storeNameView = new TextView(this);
        storeNameView.setText("");
        storeNameView.setTextColor(storeTextColor);
        storeNameView.setTextSize(24);
        storeNameView.setTypeface(null, Typeface.BOLD);
        storeNameView.setGravity(Gravity.LEFT);
        // The name gets a fixed 200 dp width so the call and map buttons follow it in a steady
        // position. layoutParams2 is reassigned for each child added after it.
        layoutParams2 = new LinearLayout.LayoutParams(ScreenDims.dp2px(200),LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(0, 0, 0, 0);
        storeInfoLayout.addView(storeNameView, layoutParams2);
        ImageButton callButton = new ImageButton(this);
        callButton.setBackgroundResource(R.drawable.button_phone);
        layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(ScreenDims.dp2px(10), 0, 0, 0);
        storeInfoLayout.addView(callButton, layoutParams2);
        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_CALL places the call directly instead of opening the dialer, which
                // Android allows only with the CALL_PHONE permission. The number is read from
                // storeInfo at click time, so it dials whichever store that field holds then.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + storeInfo.phoneNumber));
                startActivity(callIntent);
            }
        });

        // Add map button.
        ImageButton mapButton = new ImageButton(this);
        mapButton.setBackgroundResource(ActionBarTheme.getWayfindIconResId());
        layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(ScreenDims.dp2px(10), 0, 0, 0);
        storeInfoLayout.addView(mapButton, layoutParams2);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(logTag, "Store map for:" + storeInfo.storeName +
                        " Lat:" + storeInfo.latitude + " Lon:" + storeInfo.longitude);
                Intent mapMenuItemIntent = new Intent(SearchForStoreIntroPage.this, POIMapMenuItem.class);
                // The map screen reads the coordinates only for an existing map menu item.
                Vector<Long> poiMapIds = GpMenuItem.getMenuItemIdsByType(GPMenuItemType.POIMAP_GEN);
                // Only the first POIMAP_GEN menu item is used. When none exists, the MenuItemID
                // extra is left out.
                if (poiMapIds.size() > 0) mapMenuItemIntent.putExtra("MenuItemID", poiMapIds.get(0).longValue());
                mapMenuItemIntent.putExtra("TargetTitle", pageInfo.targetTitle);
                mapMenuItemIntent.putExtra("TargetDescription", storeInfo.storeName);
                mapMenuItemIntent.putExtra("SuppressTitleSubtitleText", pageInfo.suppressTitleSubtitleText);
                mapMenuItemIntent.putExtra("CustomTitleBackgroundImageFN", pageInfo.customTitleBackgroundImageFn);
                mapMenuItemIntent.putExtra("Latitude", storeInfo.latitude);
                mapMenuItemIntent.putExtra("Longitude", storeInfo.longitude);
                // The span is the diameter plus a tenth, converted at 111120 m per degree. For
                // example, a 500 m radius gives 500 × 2.2 / 111120 ≈ 0.0099 degrees.
                mapMenuItemIntent.putExtra("MapSpan", storeInfo.mapRadius * 2.2/111120.0); // m -> degrees.
                mapMenuItemIntent.putExtra("ShowHomePin", true);
                startActivity(mapMenuItemIntent);
                // Slides the map screen in with the app's own animations instead of the default
                // transition.
                overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
            }
        });
        textLayout.addView(storeInfoLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Added to the layout but hidden until updateViewTask finds an active store.
        storeInfoLayout.setVisibility(View.GONE);

        // Created here, before the loader thread starts, because the thread's last step runs
        // updateViewTask, which uses this WebView.
        pageWebView = new WebView(this);
        // An indeterminate progress dialog with no title stays up while the images are cached
        // below.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.txtLoadingImages), true);
        pageFiles = new ContentRecord(pageInfo.htmlPageId);
        // Image caching runs off the main thread. runOnUiThread from this thread queues
        // updateViewTask behind the rest of updateLayout and onCreate, so the WebView is already
        // attached to textLayout when the task runs.
        new Thread() {
            public void run() {
                // Load images to cache:
                if (pageFiles != null && pageFiles.imageFolder != null)
                {
                    ImageAssetLoader imageManager = new ImageAssetLoader(SearchForStoreIntroPage.this);
                    // Runs the image loader on the page's image folder before the page is
                    // displayed. This step is skipped when there is no page record or it names no
                    // image folder.
                    imageManager.getFilePath(pageFiles.imageFolder);
                }
                progressDialog.dismiss();

                runOnUiThread(updateViewTask);
            }
        }.start();

        if (pageInfo.showBanner)
            textLayout.addView(pageWebView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(250)));
        else if (!pageInfo.showBanner)
            textLayout.addView(pageWebView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(250)));

        // Passes the banner flag and an offset of 0 to the base class and keeps its result in
        // isLoaded.
        isLoaded = super.showBannerForScreen(pageInfo.showBanner, 0);

        findStoreButton = new Button(this);
        Log.i(logTag, "select store text:" + selectedStore.selectStoreButtonText);
        String storeText;
        // Configured button text wins; the string resource is the fallback when the labels give
        // none.
        if (selectedStore.selectStoreButtonText != null)
            storeText = selectedStore.selectStoreButtonText;
        else
            storeText = getResources().getString(R.string.txtS4SFindAStore);
        findStoreButton.setText(storeText);
        // -1 is 0xFFFFFFFF as an ARGB int, which is opaque white.
        findStoreButton.setTextColor(-1);
        findStoreButton.setTextSize(20);
        findStoreButton.setBackground(getResources().getDrawable(R.drawable.btncontest));
        layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(0, 0, 0, ScreenDims.dp2px(50));
        textLayout.addView(findStoreButton, layoutParams2);
        findStoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent iScreenMain = new Intent();
                iScreenMain.setClass(getApplicationContext(), SearchForStoreGetInfo.class);
                // Passes the intro page id as an extra. The labels go over through a static field
                // that is set before the next activity starts.
                iScreenMain.putExtra("IntroPageID", introPageId);
                SearchForStoreGetInfo.labels = selectedStore;

                startActivity(iScreenMain);
            }
        });
    }
}
