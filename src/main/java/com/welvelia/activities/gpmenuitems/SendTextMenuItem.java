/*
 * Shows a content page with a button that opens the SMS screen for the menu item's phone number.
 * onCreate reads the MenuItemID extra, builds the base layout, sets the title and subtitle and
 * applies the program's custom background. It then starts a thread that fetches the page's file
 * and hands off to uiUpdater on the UI thread. uiUpdater adds the page WebView, a spacer, the page
 * background and the button, in that order. The button opens the SMS screen directly when
 * PermissionHelper.checkPermission returns 1; a grant that reaches onRequestPermissionsResult
 * under request code 6 opens it as well.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.GuideImageLoader;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.KeyValue;
import com.welvelia.utilities.PermissionHelper;

public class SendTextMenuItem extends BaseMenuItem implements ActivityCompat.OnRequestPermissionsResultCallback{

	private static final String logTag = SendTextMenuItem.class.getSimpleName();
	
	private Drawable programBackground;

	private ImageButton startButton;
	
	private HtmlPage page;
	
	private Drawable customBackground;
	
	private TransactionItem menuItem;
	/**
	 * Keeps the file fetch off the UI thread; every view change after the fetch is posted back
	 * with runOnUiThread, because Android views may only be touched on the main thread.
	 */
	private Thread loaderThread;
	private Session appSettings = Session.getInstance();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// Bundle.getLong returns 0 when the key is absent, and the check below then skips loading
		// the item's data.
		long menuItemId = (long) b.getLong("MenuItemID");

		this.menuItem = new GpMenuItem(menuItemId);
		
		if (menuItem != null && menuItem.gpMenuItemId != 0){
			super.loadMenuItemData(menuItem);
		}
		try{
		super.onCreate(savedInstanceState);
		}catch(Exception e){
			// Any failure while the base layout is built is logged and closes this page instead of
			// leaving a half-built screen.
			Log.e(logTag, "Failed to create page", e);
			finish();
			return;
		}
		super.setTitle4(menuItem.targetTitle, 0);
		super.setSubtitle(menuItem.targetDescription);
		
		
		// Full device width by the display height less 88 dp, converted to pixels; on a 640 dip
		// tall display the area is 552 dp tall.
		middleLinearLayout.setLayoutParams(new RelativeLayout.LayoutParams(ScreenDims.DEVICE_DISPLAY_WIDTH_PX, ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 88)));
		
		// Takes the first column of the first row only; with no row, a null value, or a file that
		// isn't available locally, the middle area keeps its existing background.
		KeyValue sql[][] = TableGateway.queryRows("select  CustomBackgroundImageFN from CM_PROGRAM where ProgramID ="+settings.programId);
		if(sql!=null && sql.length>0 && sql[0][0].value !=null){
			String bkgFN = sql[0][0].value.toString();
			String localPath = new ImageAssetLoader(this).getFile(bkgFN);
			if (localPath != null) {
				customBackground = Drawable.createFromPath(localPath);
				middleLinearLayout.setBackground(customBackground);
			}
		}
		
		
		// Read by both the loader thread and uiUpdater, so it is assigned before the thread
		// starts.
		page = new ContentRecord(menuItem.htmlPageId);
		
		loaderThread = new Thread() {
			public void run() {
				if (page != null && page.fileName != null){
					// Fetch the page's file
					new ImageAssetLoader(SendTextMenuItem.this).getFile(page.fileName);
				}
				// Go UI
				runOnUiThread(uiUpdater);
			}
		};
		
		// Kick things off 
		loaderThread.start();
	}

	
		/**
		 * If building the WebView throws, it is left out, but the spacer, page background and
		 * button are still added.
		 */
		Runnable uiUpdater = new Runnable() {
			public void run() {
				
				//Add html from content item
				try{
				WebView childView = new WebView(SendTextMenuItem.this);
				// A transparent WebView lets the custom background set in onCreate show through
				// behind the page.
				childView.setBackgroundColor(0x00000000);
				childView.getSettings().setJavaScriptEnabled(true);
				if (page != null){
					childView.loadUrl("file://" + page.prepareHtml(SendTextMenuItem.this, Session.getInstance().programId));
				}
				middleLinearLayout.addView(childView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}catch(Exception e){
				}
				// Spacer below the page
				TextView textViewItem = new TextView(SendTextMenuItem.this);
	        	// TextView.setHeight takes pixels, so the gap is 100 px whatever the screen
	        	// density.
	        	textViewItem.setHeight(100);
	        	middleLinearLayout.addView(textViewItem);

				onSourceReady();
				onPlaybackStopped();
			}
		};
	
	/**
	 * Applies the page's background image, if it is available locally.
	 */
	private void onSourceReady() {

		// programBackground is assigned only here, so when the page has no background file, or
		// that file isn't local, the layouts are left as they are.
		if (page != null && page.backgroundImageFn != null) {
			String localPath = (new ImageAssetLoader(this)).getFile(page.backgroundImageFn);
			if (localPath != null) {
				programBackground = GuideImageLoader.scaledFitDrawable(imageBitmap, page.backgroundImageFn, this); 
			}
		}
		if (programBackground != null) { 
			// The middle area is cleared to transparent so the drawable set on the outer page
			// layout shows through it.
			middleLinearLayout.setBackgroundColor(0x00000000);
			pageLinearLayout.setBackground(programBackground);
		}
	}
	
	
	/**
	 * Adds the button that opens the SMS screen.
	 */
	private void onPlaybackStopped(){
		
		LinearLayout buttonHolder = new LinearLayout(this);
		// The button sits 50 dp below the content, centred, at 100 by 40 dp.
		int padding = ScreenDims.dp2px(50);
		buttonHolder.setPadding(0, padding, 0, 0);
		startButton = new ImageButton(this);
		buttonHolder.setGravity(Gravity.CENTER_HORIZONTAL);
		startButton.setLayoutParams(new ViewGroup.LayoutParams(ScreenDims.dp2px(100), ScreenDims.dp2px(40)));
		startButton.setBackgroundResource(R.drawable.text);
		
		buttonHolder.addView(startButton);
		middleLinearLayout.addView(buttonHolder);
		
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				
				final TelephonyManager telephony =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				
				// With no SIM the user gets the SimError message under an empty title, and the
				// permission check is never reached.
				if (telephony.getSimState() == TelephonyManager.SIM_STATE_ABSENT){
					showMessage("", getResources().getString(R.string.SimError));
				}else if(PermissionHelper.checkPermission(SendTextMenuItem.this, 6) == 1) {
					openSmsScreen();
				}
			}
		});
	}
	
	
	private void openSmsScreen(){
		try{
			// The menu item's phone number travels to the SMS screen as the PhoneNumber extra; a
			// SecurityException is only logged, and the screen stays put.
			Intent intent = new Intent(this, SMS.class);
			intent.putExtra("PhoneNumber", this.menuItem.phoneNumber);
			startActivity(intent);
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		}catch(SecurityException e){
			Log.e(logTag, "Security exception:"+e.getLocalizedMessage());
		}
		
	}

	protected void showMessage(String title, String message){
		// The OK button's listener does nothing; the dialog closes because AlertDialog dismisses
		// itself when a button is pressed.
		new AlertDialog.Builder(this).setMessage(message).setTitle(title).setCancelable(true).setNeutralButton(android.R.string.ok, 
				new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int whichButton){}})
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 6: {
				// Only request code 6 is handled; an empty result array, as on a cancelled
				// request, or a denial leaves the screen unchanged.
				if (grantResults.length > 0 && grantResults[0] ==PackageManager.PERMISSION_GRANTED) {
					openSmsScreen();
				}
				return;
			}
		}
		
	}
	
}
