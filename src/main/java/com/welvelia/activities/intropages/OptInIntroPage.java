/*
 * Builds an opt-in screen: the page's HTML in a WebView, above a centered row of yes and no image
 * buttons. The base class's next button is hidden, so only those two buttons lead on. Before
 * loading, createJavascriptGeneralIncludeFile receives the page, app settings, usable size,
 * titles, the option flag and the geofence state. Either button stores a value in
 * DeviceInfo.optionsTable, keyed by this page's id as a string, then goes to the page that
 * IntroPageNavigationManager picks; no also sets DeviceInfo.optedOut.
 */
package com.welvelia.activities.intropages;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.welvelia.activities.common.IntroPageNavigationManager;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.html.XCOJavascript;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Session;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.AndroidVersion;
import com.welvelia.utilities.KeyValue;

/**
 * OptInIntroPage presents the user with yes and no buttons to opt in or out.
 */
public class OptInIntroPage extends BaseIntroPageActivity{
	/**
	 * Reassigned to fresh buttons near the end of setupViews, and the click listeners attach to
	 * those last instances.
	 */
	ImageButton yesButton;	
	ImageButton noButton;	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupViews(){
		super.updateLayout();
		
		// The background resource is set first so that a layout or image drawable, when present,
		// replaces it; the layout drawable takes precedence over the image one.
		LinearLayout l = (LinearLayout) findViewById(R.id.textlayout);
		l.setBackgroundResource(backgroundImageRes);
		if (layoutDrawable!=null) {			
			l.setBackground(layoutDrawable);			
		} else if (imageDrawable!=null) {			
			l.setBackground(imageDrawable);
		}		
		HtmlPage htmlPage = new ContentRecord(pageInfo.htmlPageId);
		
		try {			
			if (htmlPage != null) {
				WebView webView = new WebView(this);                
				// setLayerType exists only from API 11, hence the version check before switching
				// the WebView to software rendering.
				if (AndroidVersion.isAtLeastApi(Build.VERSION_CODES.HONEYCOMB)){
					webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
				}
				webView.setBackgroundColor(0);
				webView.setVerticalScrollBarEnabled(false);
				webView.setHorizontalScrollBarEnabled(false);					
				String pageUrl = htmlPage.prepareHtml(this, Session.getInstance().getProgramId());
				// The height given to the script and the view is the display height in dp minus
				// 270, so 370 dp on a 640 dp screen; the width is the full display width in dp.
				int heightDiff = ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 270;
				int widthDiff = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;
				XCOJavascript xcojs = new XCOJavascript();
				xcojs.createJavascriptGeneralIncludeFile(this,htmlPage,appSettings,heightDiff,widthDiff,
						pageInfo.targetTitle,pageInfo.targetDescription,SystemSettings.isOptionSelected(),Session.getInstance().geofenceState);
				webView.loadUrl("file://" + pageUrl);
				LayoutParams contentTextLayoutParams = new LayoutParams(ScreenDims.DEVICE_DISPLAY_WIDTH_PX, ScreenDims.dp2px(heightDiff));
				l.addView(webView,  contentTextLayoutParams);
			} else {
				// This fallback row is pushed down by the display height less 230 dp. Its yes and
				// no buttons are replaced by the bottom row built below.
				LinearLayout innerlayout = new LinearLayout(this);										
				innerlayout.setOrientation(LinearLayout.HORIZONTAL);
				innerlayout.setGravity(0x11);
				innerlayout.setPadding(0, ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP  - 230), 0, 0);
				yesButton = new ImageButton(this);
				yesButton.setImageResource(R.drawable.yesbutton);
				yesButton.setBackgroundResource(0);
				innerlayout.addView(yesButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));            					
				noButton = new ImageButton(this);
				noButton.setImageResource(R.drawable.nobutton);
				noButton.setBackgroundResource(0);
				innerlayout.addView(noButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				l.addView(innerlayout);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
					    
		LinearLayout bottomlayout = new LinearLayout(this);										
		bottomlayout.setOrientation(LinearLayout.HORIZONTAL);
		bottomlayout.setGravity(0x11);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Both buttons share one LayoutParams with a 1 dp top margin.
		buttonParams.setMargins(0, ScreenDims.dp2px(1), 0, 0);
		yesButton = new ImageButton(this);
		yesButton.setImageResource(R.drawable.yesbutton);
		yesButton.setBackgroundResource(0);
		
		bottomlayout.addView(yesButton, buttonParams);            					
		noButton = new ImageButton(this);
		noButton.setImageResource(R.drawable.nobutton);
		noButton.setBackgroundResource(0);
		bottomlayout.addView(noButton, buttonParams);

		l.addView(bottomlayout);
		
		isLoaded = super.showBannerForScreen(pageInfo.showBanner, 0);
		// Hidden rather than removed, so the layout keeps its space while only yes or no navigates
		// on.
		nextButton.setVisibility(View.INVISIBLE);
		
		yesButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Takes one entry, asks pushScreenReturnType for the page to open, then stores the
				// entry's value for this page.
				KeyValue de = IntroPageNavigationManager.getNextIntroPageDicEntry();
				int opt = IntroPageNavigationManager.pushScreenReturnType(de);
				DeviceInfo.optionsTable.put(Long.toString(introPageId), de.value.toString());
				
				goToPage(opt);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
		});

		noButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Unlike yes, getNextIntroPageDicEntry is called twice, and only the second result
				// is stored and navigated to. Here the value is recorded before
				// pushScreenReturnType runs.
				DeviceInfo.optedOut = true;
				IntroPageNavigationManager.getNextIntroPageDicEntry();
				KeyValue de = IntroPageNavigationManager.getNextIntroPageDicEntry();				
				DeviceInfo.optionsTable.put(Long.toString(introPageId), de.value.toString());
				int opt = IntroPageNavigationManager.pushScreenReturnType(de);
				goToPage(opt);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState){		    
		// Any failure while building the page is logged and closes this page rather than showing a
		// partly built screen.
		try{        
			super.onCreate(savedInstanceState);
			setupViews(); 
		}catch(Exception e){
			Log.e("OptInIntroPage", "Failed to create page", e);
			finish();
		}        
	}

}
