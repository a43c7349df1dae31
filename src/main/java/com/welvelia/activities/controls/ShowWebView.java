/*
 * Shows a URL in a full-screen WebView activity with back, forward, refresh and done controls.
 * Callers start it through the static show method, which puts the URL and display flags into the
 * Intent extras. onCreate reads them back, sets up the WebView, adds the navigation bar and loads
 * the URL. The done button finishes the activity and picks an exit animation from the intent flags
 * and two static flags on DeviceInfo, which it then clears. A WebViewClient keeps link clicks
 * inside the view and hides the progress bar when a page finishes.
 */
package com.welvelia.activities.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.html.WebViewSupport;
import com.welvelia.model.DeviceInfo;
import com.welvelia.edgellhtf.R;

public class ShowWebView extends Activity {

	private static final String TAG = ShowWebView.class.getSimpleName();
	private ProgressBar progressBar;
	private WebView webView;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private ImageButton refreshButton;
	private TextView urlText;
	private Button doneButton;
	/**
	 * The URL to load, which is also shown as text above the page.
	 */
	public String webContent;
	/**
	 * These exit and display flags come from the extras, and getBoolean returns false for any
	 * extra that is absent.
	 */
	private boolean animateUpOnExit;
	private boolean hideUrlText;
	private boolean noAnimationOnExit;
	
	/**
	 * Does nothing when webContent is null; for example, show(a, url, false, true) pushes the page
	 * up on entry, slides it down on exit and hides the URL bar.
	 */
	public static void show(Activity parentActivity, String webContent, boolean slideHorizontal, boolean hideUrlText) {
		if (webContent != null) {
			Intent intent = new Intent(parentActivity, ShowWebView.class);
			intent.putExtra("WebContent", webContent);
			// A vertical entry sets AnimateUpOnExit so that the done button can play the matching
			// downward exit.
			if (slideHorizontal==false){
				intent.putExtra("AnimateUpOnExit", true);
			}
			intent.putExtra("HideURLText", hideUrlText);
			parentActivity.startActivity(intent);
			if (slideHorizontal==true){
				parentActivity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}else {
				parentActivity.overridePendingTransition(R.anim.push_up_out1, R.anim.push_up_in1);				
			}	
		}
	}

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, or it throws an
		// exception.
		getWindow().requestFeature(Window.FEATURE_PROGRESS); 
        setContentView(R.layout.webview);
        
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.showWebPageLL);
         
        webView = (WebView) findViewById(R.id.webview);
		
        new WebViewSupport().getConfiguredWebView(this, webView, false, false);
        //Hide scroll bars
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        
        // The launching intent must carry extras, as show provides, because getExtras() is
        // dereferenced directly.
        webContent = getIntent().getExtras().getString("WebContent");
        animateUpOnExit = getIntent().getExtras().getBoolean("AnimateUpOnExit");
        noAnimationOnExit = getIntent().getExtras().getBoolean("NoAnimationOnExit");
        hideUrlText = getIntent().getExtras().getBoolean("HideURLText");
        urlText = (TextView) findViewById(R.id.URLText);
        progressBar = (ProgressBar) findViewById(R.id.progressweb_small);
        urlText.setText(webContent);
        
        if (hideUrlText==true){
        	LinearLayout urlTextLL = (LinearLayout) findViewById(R.id.URLTextLL);
        	urlTextLL.setVisibility(View.GONE);
        }
        
        //inflate layout and add the web navigation controls
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout controls = (RelativeLayout)mInflater.inflate(R.layout.webnavcontrols,null);
		// addView appends the inflated controls after the existing children of showWebPageLL, so
		// the bar sits below the page.
		linearLayout.addView(controls, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT)); 
        
    	// These buttons live in the inflated controls, so findViewById can only find them after
    	// the addView call above.
    	doneButton = (Button)findViewById(R.id.donebutton);
		refreshButton = (ImageButton)findViewById(R.id.refreshbutton);
		rightButton = (ImageButton)findViewById(R.id.rightbutton);
		leftButton = (ImageButton)findViewById(R.id.leftbutton);

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// overridePendingTransition takes effect only when it is called right after
				// finish.
				ShowWebView.this.finish();
				// When NoAnimationOnExit is set, the default transition plays and the DeviceInfo
				// flags are left unchanged.
				if (noAnimationOnExit==false){
					if (animateUpOnExit==true){
						ShowWebView.this.overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
					}else{
						//Either shared flag selects the push up animation
						if (DeviceInfo.pushUpOnClose==true || DeviceInfo.forcePushUpOnClose==true){
							ShowWebView.this.overridePendingTransition(R.anim.push_up_out1, R.anim.push_up_in1);
						}else{
							ShowWebView.this.overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
						}						
					}
					//Reset the shared exit animation flags
					DeviceInfo.pushUpOnClose = false;
					DeviceInfo.forcePushUpOnClose = false;
				}
			}
		});
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				webView.goForward();
			}
		});
		
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				webView.goBack();
			}
		});
	        
		// The bar stays visible until onPageFinished hides it.
		progressBar.setVisibility(View.VISIBLE);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "Finished progress_animation URL: " + url);

                progressBar.setVisibility(View.GONE);
            }
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG,"Processing webView url click:" + url);
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
		
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh does nothing until a page has a URL and otherwise reloads the current
				// page, which may differ from webContent after navigation.
				if (webView.getUrl()!=null){
					String webUrl = webView.getUrl().toString();
					if (webUrl!=null) 	webView.loadUrl(webUrl);
				}
			}
		});	
        
        Log.e(TAG, "Show URL:" + webContent);
        
        // The client above is set before loading, so its callbacks apply to this first page as
        // well.
        webView.loadUrl(webContent);
        
        //Enable zoom with the built-in zoom controls
	    webView.getSettings().setSupportZoom(true);       
	    webView.getSettings().setBuiltInZoomControls(true);
    }
    
}
