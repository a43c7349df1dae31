package com.welvelia.activities.gpmenuitems.zipscene;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.activities.gpmenuitems.TabBarController;
import com.welvelia.model.PanelRow;
import com.welvelia.model.TransactionItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.network.request.ApiConfig;

/**
 * Signs the user out of the app.  Then, after a two second wait, the app is rebooted.
 */
public class ZSSignOutMenuItem extends BaseMenuItem
{
    /** This menu item's own transaction item. */
    private TransactionItem menuItem;
    private static final String logTag = ZSSignOutMenuItem.class.getSimpleName();

    /* ------------------------------------ Private Methods ------------------------------------- */

    /**
     * Builds the signing out view.
     */
    private void onPlaybackStopped()
    {
        // row is looked up but not used; an out-of-range currentIndex throws here.
        PanelRow row = appState.tabs.elementAt(syncManager.selectedIndex);
        super.setTitle4(menuItem.targetTitle, 0);
        super.hideBackButton();
        RelativeLayout appMiddle = (RelativeLayout) findViewById(R.id.baseMiddleRL);
        appMiddle.setVisibility(View.VISIBLE);
        appMiddle.setBackgroundColor(Color.parseColor("#E0E0E0"));
        // Create the signing out message.
        TextView tv = new TextView(this);
        tv.setText(R.string.txtZSSigningOut);
        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(30.f);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int heightMiddlePx = ScreenDims.getPageContentHeightDIP(
                suppressSubtitleLine, false, true);
        // Puts the message 100 dp above the vertical middle of the content area, converted to
        // pixels; for a 600 dp area the top margin is 200 dp.
        heightMiddlePx = ScreenDims.dp2px(heightMiddlePx/2 - 100);
        lp.setMargins(0, heightMiddlePx, 0, 0);
        appMiddle.addView(tv, lp);
        super.showProgressDialog("Signing out...");
    }

    /* ------------------------------------ Activity Overrides ---------------------------------- */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Load this menu item's transaction item.
        long menuItemId = getIntent().getExtras().getLong("MenuItemID");
        // menuItem is never null after this, so only an id of 0 skips loading; menuItem.targetTitle is
        // then read in onPlaybackStopped.
        menuItem = new GpMenuItem(menuItemId);

        try
        {
            // If this menu item fails to load, this page closes.
            if ((menuItem != null) && (menuItem.gpMenuItemId != 0))
            {
                super.loadMenuItemData(menuItem);
            }

            super.onCreate(savedInstanceState);
        }
        catch (Exception e)
        {
            Log.e(logTag, "Failed to create page", e);
            finish();
            return;
        }

        // Builds this menu item's view.
        this.onPlaybackStopped();
        // Now that we're all set, sign-out the user and reboot.
        ApiConfig.getInstance().signOut();
        // A main-looper handler makes the reboot run on the UI thread after the 2000 ms delay.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.i(logTag, "Rebooting");
                // Finishes this screen first, then opens the tab bar anew so the app restarts
                // signed out.
                finish();
                TabBarController.openFromBottom(ZSSignOutMenuItem.this);
            }
        }, 2000);
    }
}
