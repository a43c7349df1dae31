/*
 * Shows the page for a user who is not registered: it sets the title and subtitle, applies the
 * program's custom background, then renders the menu item's HTML page and adds a register button
 * under it. onCreate starts loaderThread, which looks up the page background image and then posts
 * renderPageTask to the UI thread. renderPageTask loads the HTML into a WebView and then runs
 * showUiTask, which applies the page background and adds the button and a spacer. The register
 * button opens the email address intro page. Once the user is registered, onResume closes this
 * page and opens the tab bar.
 */
package com.welvelia.activities.gpmenuitems;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.html.WebViewSupport;
import com.welvelia.activities.common.html.XCOJavascript;
import com.welvelia.activities.controls.GuideImageLoader;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

public class NotRegisteredMenuItem extends BaseMenuItem {
    /** Used to identify this class in output messages. */
    private static final String TAG = NotRegisteredMenuItem.class.getSimpleName();
    
    /**
     * Static, so the flag is shared by every instance in the process: after one redirect in
     * onResume, later instances never redirect again while the process lives.
     */
    private static boolean rebooted = false;
    private Session appSettings = Session.getInstance();
    private TransactionItem menuItemRecord;
    private TextView titleView5;
    private TextView descriptionView;
    private HtmlPage pageRecord;
    private ImageButton registerButton;
    
    private String pageUrl = null;
    
    private Drawable background;
    private Drawable pageBackground;
    
    private Thread loaderThread;
    
    /**
     * Runs on the UI thread because loaderThread posts it there. A failure is logged with only its
     * message, and showUiTask still runs afterwards, so the register button appears even when the
     * page cannot be rendered.
     */
    Runnable renderPageTask = new Runnable() {
        public void run() {
            try {
                WebViewSupport web = new WebViewSupport();
                WebView wv = web.getConfiguredWebView(NotRegisteredMenuItem.this, false, true);
                String htmlUrl = pageRecord.prepareHtml(NotRegisteredMenuItem.this,
                        Session.getInstance().getProgramId());
                XCOJavascript scriptMaker = new XCOJavascript();
                scriptMaker.createJavascriptGeneralIncludeFile(NotRegisteredMenuItem.this,
                        pageRecord, settings, 0, ScreenDims.DEVICE_DISPLAY_WIDTH_DIP,
                        menuItemRecord.targetTitle, menuItemRecord.targetDescription, SystemSettings
                                .isOptionSelected(), appSettings.geofenceState);
                wv.loadUrl("file://" + htmlUrl);
                middleLinearLayout.addView(wv, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                
            } catch (Exception ex) {
                Log.e(TAG, "Exception rendering web page:" + ex.getMessage());
            }
            // This already runs on the UI thread, so runOnUiThread runs showUiTask at once. Its
            // views therefore come after the WebView in middleLinearLayout.
            runOnUiThread(showUiTask);
        }
    };
    
    /**
     * Applies the background, then adds the button, then adds an empty 100 dp TextView last, which
     * leaves blank space below the button.
     */
    Runnable showUiTask = new Runnable() {
        public void run() {
            TextView view = new TextView(NotRegisteredMenuItem.this);
            view.setHeight(ScreenDims.dp2px(100));
            applyPageBackground();
            addRegisterButton();
            middleLinearLayout.addView(view);
        }
    };
    
    /**
     * If the page has no background file name, or scaling gives null, both layouts keep their
     * current backgrounds. Otherwise the middle layout is made transparent so the page background
     * shows through it.
     */
    private void applyPageBackground() {
        if (pageRecord != null && pageRecord.backgroundImageFn != null) {
            pageBackground = GuideImageLoader.scaledFitDrawable(imageBitmap, pageRecord.backgroundImageFn, this);
            
        }
        if (pageBackground != null) {
            middleLinearLayout.setBackgroundColor(Color.TRANSPARENT);
            pageLinearLayout.setBackground(pageBackground);
        }
    }
    
    /**
     * The 200 x 40 dp button sits in a horizontally centred row with 50 dp of top padding.
     */
    private void addRegisterButton() {
        LinearLayout ll = new LinearLayout(this);
        ll.setPadding(0, ScreenDims.dp2px(50), 0, 0);
        registerButton = new ImageButton(this);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams lp = new LayoutParams(ScreenDims.dp2px(200), ScreenDims.dp2px(40));
        registerButton.setLayoutParams(lp);
        registerButton.setBackgroundResource(R.drawable.registernow);
        ll.addView(registerButton);
        middleLinearLayout.addView(ll);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                // Only the first menu item of type 7 is used; when there is none, tapping the
                // button does nothing.
                Vector<Long> ids = GpMenuItem.getMenuItemIdsByType(7);
                if (ids.size() > 0) {
                    long id = ids.elementAt(0);
                    GpMenuItem emailItem = new GpMenuItem(id);
                    GetEmailAddressMenuItem.launchIntroPage(NotRegisteredMenuItem.this,
                            emailItem, null, false);
                }
            }
        });
        
    }
    
    /**
     * Called when the NotRegisteredMenuItem is first loaded and only when it is loaded
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // Unlike NoiseMakerMenuItem, a missing extra here throws instead of closing the page.
        long menuItemId = getIntent().getExtras().getLong("MenuItemID");
        menuItemRecord = new GpMenuItem(menuItemId);
        
        // A row id of 0 skips loadMenuItemData, but the title, description and htmlPageId of the
        // record are still read below.
        if (menuItemRecord != null && menuItemRecord.gpMenuItemId != 0) {
            super.loadMenuItemData(menuItemRecord);
        }
        
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to create page", ex);
            finish();
            return;
        }
        
        // Read after super.onCreate succeeds; when true, the back button is hidden just below.
        super.showNotificationChecks = getIntent().getExtras().getBoolean(
                "IsTabWithSingleMenuItem");
        
        titleView5 = super.setTitle4(menuItemRecord.targetTitle, 0);
        descriptionView = super.setSubtitle(menuItemRecord.targetDescription);
        
        // Hide the back button if this is a single menu item tab.
        if (showNotificationChecks) {
            backButton.setVisibility(View.INVISIBLE);
        }
        
        // Fills the display width, and its height is the display height less 88 dp: a 640 dp
        // display gives 552 dp, converted to pixels.
        middleLinearLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ScreenDims.DEVICE_DISPLAY_WIDTH_PX, ScreenDims
                        .dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 88)));
        
        // Only the first column of the first row is read; the program background is set only when
        // that value and the path resolved from it are both non-null.
        KeyValue[][] results = TableGateway
                .queryRows("select  CustomBackgroundImageFN from CM_PROGRAM where ProgramID ="
                        + settings.programId);
        
        if (results != null && results != null && results.length > 0
                && results[0][0].value != null) {
            
            ImageAssetLoader mIL = new ImageAssetLoader(this);
            
            String path = mIL.getImagePath(results[0][0].value.toString());
            
            if (path != null) {
                background = BitmapDrawable.createFromPath(path);
                middleLinearLayout.setBackground(background);
            }
        }
        
        // Built on the UI thread before loaderThread starts, so both the thread and renderPageTask
        // read this same record.
        pageRecord = new ContentRecord(menuItemRecord.htmlPageId);
        
        // Look up the page background image off the UI thread, then render the page
        loaderThread = new Thread() {
            public void run() {
                ImageAssetLoader il = new ImageAssetLoader(NotRegisteredMenuItem.this);
                if (pageRecord != null && pageRecord.backgroundImageFn != null) {
                    // The returned path is not stored; renderPageTask is posted only after this
                    // lookup has finished.
                    il.getImagePath(pageRecord.backgroundImageFn);
                }
                runOnUiThread(renderPageTask);
            }
        };
        loaderThread.start();
    }
    
    /** {@inheritDoc} */
    public void onResume() {
        super.onResume();
        
        // Redirects only the first time a registered user resumes this page; the static flag
        // blocks any later redirect.
        if (SystemSettings.isUserRegistered() && !rebooted) {
            Log.e(TAG, "Reboot");
            rebooted = true;
            finish();
            // The page is finished first, and the tab bar is then opened from this activity.
            TabBarController.openFromBottom(this);
        }
    }
}
