/*
 * Plays a streamed movie inside an embedded WebView. The stream base URL and file name arrive as
 * intent extras and are joined into a query parameter on a page bundled in the app's assets. The
 * page is loaded into a WebView with JavaScript, file access and plugins enabled, and that view
 * fills the base layout's middle area while the inherited title and subtitle bars stay hidden.
 */
package com.welvelia.activities.controls;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.edgellhtf.R;

public class FlashMovie extends BaseMenuItem
{
    private static final String logTag 			        = FlashMovie.class.getSimpleName();
    
    // Controls
    LinearLayout                middleLayout2;
    RelativeLayout              titleLayout2, subtitleLayout2;

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        // Assigned before super.onCreate runs, so any use of backgroundType inside the base
        // class's onCreate already sees 0.
        this.backgroundType = 0;
        
        // Grab Movie parameters
        final String streamBaseURL = getIntent().getExtras().getString("StreamURL");
        final String movieFileName = getIntent().getExtras().getString("FileName");      

        super.onCreate(savedInstanceState);

        this.titleLayout2 = (RelativeLayout)findViewById(R.id.baseTitleRL);
        this.titleLayout2.setVisibility(View.GONE);
        this.subtitleLayout2 = (RelativeLayout)findViewById(R.id.baseSubtitleRL);
        this.subtitleLayout2.setVisibility(View.GONE);

        this.middleLayout2 = (LinearLayout)findViewById(R.id.baseMiddleLL);

     // Setup webView for flash movie
        WebView myWebView = new WebView(this);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        myWebView.setBackgroundColor(Color.TRANSPARENT);
        
        // The parts are appended as they are, without encoding; for example, base B and file F
        // give xcoindex.html?Stream=B/F, and a missing extra appears as the text null.
        String streamURL = "file:///android_asset/xcoindex.html?Stream="+ streamBaseURL + "/" + movieFileName;
        Log.i(logTag, "Flash Video - StreamURL:"+ streamURL);
        myWebView.loadUrl(streamURL);
        
     // Add to middle layout
        middleLayout2.addView(myWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
}
