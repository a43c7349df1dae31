/*
 * Shows an HTML content page in a WebView. updateLayout adds an empty WebView to the text layout
 * at once, then copies the page's images on a background thread while a progress dialog is shown.
 * When the copy ends, loadPageTask is posted to the UI thread, where it prepares the HTML and
 * loads it. htmlPage and webView are assigned before the thread starts, because both the thread
 * and loadPageTask read them.
 */
package com.welvelia.activities.intropages;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Session;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.edgellhtf.R;

public class InfoIntroPage extends BaseIntroPageActivity{
    WebView webView;
    LinearLayout textLayout;
    private HtmlPage htmlPage;
	@Override
	public void updateLayout() {
		super.updateLayout();
		webView = new WebView(this);
		textLayout =  (LinearLayout) findViewById(R.id.textlayout);
		htmlPage = new ContentRecord(pageInfo.htmlPageId);
		progressDialog = ProgressDialog.show(this, "", 
                getResources().getString(R.string.txtLoadingImages), true);     
		Thread thread = new Thread() {
			@Override
			public void run() {
				ImageAssetLoader imageSizer = new ImageAssetLoader(InfoIntroPage.this);
				if (htmlPage != null) {
					if (htmlPage.imageList != null) {
						imageSizer.copyImageList(htmlPage.imageList);
					}
				}
				progressDialog.dismiss();		
				runOnUiThread(loadPageTask);				
			}
		};
		thread.start();		
		
		// With a banner, the view is the display height in dp minus 165, so 475 dp on a 640 dp
		// screen; without one it fills the layout.
		if (pageInfo.showBanner){
			ViewGroup.LayoutParams contentTextLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 165));
			textLayout.addView(webView,  contentTextLayoutParams);
		} else if (!pageInfo.showBanner) {
			ViewGroup.LayoutParams contentTextLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			textLayout.addView(webView,  contentTextLayoutParams);
		}
		isLoaded = super.showBannerForScreen(pageInfo.showBanner, 0);	
	}
	
	/**
	 * Runs on the UI thread through runOnUiThread, as WebView calls must; if prepareHtml or
	 * loading throws, the trace is printed and the view stays empty.
	 */
	Runnable loadPageTask = new Runnable() {
		@Override
		public void run() {
			try {
				webView.setBackgroundColor(0);
				webView.setVerticalScrollBarEnabled(false);
				webView.setHorizontalScrollBarEnabled(false);					
				String pageUrl = htmlPage.prepareHtml(InfoIntroPage.this, Session.getInstance().getProgramId());
				webView.loadUrl("file://" + pageUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);        
		updateLayout();
	}

}
