/*
 * Shows the home page web view and, for registered users only, pushes the view down to leave room
 * for a wait banner whose controller is built once in onCreate and refreshed on every resume.
 */
package com.welvelia.activities.gpmenuitems.zipscene;

import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.CordovaWebViewMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.waitlist.WaitBannerController;
import com.welvelia.edgellhtf.R;

public class ZSHomePageMenuItem extends CordovaWebViewMenuItem {
    private static final String TAG = ZSHomePageMenuItem.class.getSimpleName();
    private WaitBannerController waitBannerController;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (settings.isRegistered) {
            // move the web view down for the wait banner
            LinearLayout.LayoutParams webViewParams = (LinearLayout.LayoutParams) itemInfo.getView().getLayoutParams();
            // The 120 dp offset becomes pixels for the current screen density and should match the
            // banner's height.
            webViewParams.topMargin = ScreenDims.dp2px(120);
            itemInfo.getView().setLayoutParams(webViewParams);
            waitBannerController = new WaitBannerController(this, settings,
                    (RelativeLayout) findViewById(R.id.baseMiddleRL));
        }
	}
	
	@Override
	public void onResume() {
        super.onResume();
		Log.e(TAG, "ZSHomePage resume");
        if (settings.isRegistered) {
            // This uses the controller created in onCreate under the same registration check.
            waitBannerController.loadWaitState();
        }
	}
}
