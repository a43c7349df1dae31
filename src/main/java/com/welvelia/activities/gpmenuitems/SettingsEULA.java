/*
 * Settings screen that shows the licence agreement as content. It builds a Guide from the current
 * program's createdAt value and, when that guide has a positive htmlPageId, prepares that HTML
 * page and loads it into a black WebView filling the middle area. Without such a page, or if
 * preparing it throws, the area stays empty and black.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.welvelia.model.HtmlPage;
import com.welvelia.model.Section;
import com.welvelia.model.Session;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.Guide;
import com.welvelia.edgellhtf.R;

public class SettingsEULA extends BaseMenuItem{

	private String eulaUrl = null;
	private Session appSettings = Session.getInstance(); 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	
		Intent intent = getIntent();
 	    Bundle b = intent.getExtras();
 	    long menuItemId = (long) b.getLong("MenuItemID");
 	    GpMenuItem menuItem = new GpMenuItem(menuItemId);
    	if (menuItem != null){
    		super.loadMenuItemData(menuItem);
    	}
        
		super.onCreate(savedInstanceState);
		super.setTitle2(getString(R.string.txtEULA));
        super.hideSubtitleLayout();
        super.pauseSync();
        
        // Both the area and the WebView are black, so the screen looks the same whether or not a
        // page gets loaded.
        this.middleLinearLayout.setBackgroundColor(Color.BLACK);
  	    WebView childView = new WebView(this);
  	    childView.setBackgroundColor(Color.BLACK);
  	    
  	    Section eulaGuide = new Guide(appSettings.currentProgram.createdAt);  
		// An htmlPageId of 0 or less means there is no page, and loading is skipped.
		if (eulaGuide!=null && eulaGuide.htmlPageId > 0){ 
			HtmlPage eulaPage = new ContentRecord(eulaGuide.htmlPageId);
			try{
				// Any exception while the HTML is prepared or loaded is dropped, leaving the black
				// view empty.
				childView.loadUrl("file://" + eulaPage.prepareHtml(this, Session.getInstance().programId));  	 
			}catch(Exception e){ 
			}
		}
        this.middleLinearLayout.addView(childView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

	}

}
