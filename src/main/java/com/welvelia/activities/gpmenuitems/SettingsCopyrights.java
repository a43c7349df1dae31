package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.welvelia.content.db.GpMenuItem;
import com.welvelia.edgellhtf.R;

public class SettingsCopyrights extends BaseMenuItem{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned ahead of super.onCreate, so the base setup already runs with the value 0.
		this.backgroundType = 0;
    	
		Intent intent = getIntent();
 	    Bundle b = intent.getExtras();
 	    long menuItemId = (long) b.getLong("MenuItemID");
 	    GpMenuItem menuItem = new GpMenuItem(menuItemId);
    	if (menuItem != null){
    		super.loadMenuItemData(menuItem);
    	}
        
		super.onCreate(savedInstanceState);
		super.setTitle2(getString(R.string.txtCopyrights));
        super.hideSubtitleLayout();
        super.pauseSync();
        
  	    WebView childView = new WebView(this);
  	    childView.setBackgroundColor(0x00000000);  
        childView.loadUrl("file:///android_asset/XCOcopyrightPage.html");
        this.middleLinearLayout.addView(childView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
	    
	}

}
