/*
 * Shows a photo full width above a gray button tray, lets the user replace it with an image from
 * the system picker, and passes the chosen file path on to SharePhotoMenuItem. onCreate decodes
 * the "FilePath" extra and builds the views. One tray button starts the picker with request code
 * 0, and onActivityResult fills selectedPath and swaps the background. The other button sends
 * selectedPath, or the original filePath if nothing was picked, and closes this activity.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;

/**
 * Popup that shows the photo passed in the "FilePath" extra, lets the user pick another image and
 * forwards the chosen path to SharePhotoMenuItem as "ImageFilePath" with the "MenuItemID" it got.
 */
public class ChoosePhoto extends Base{

	private LinearLayout rootLayout,photoLayout;
	private ImageButton cancelButton,chooseButton;
	
	private Bitmap photoBitmap,fallbackBitmap;
	private String filePath;
	/**
	 * Null until a pick succeeds; once it is set, the choose button sends it instead of filePath.
	 */
	private String selectedPath;
	private BitmapDrawable photoDrawable, selectedPhotoDrawable;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
		// Request code 0 is the one the picker button uses with startActivityForResult.
		case 0:
			if (resultCode == RESULT_OK)
			{
				// The picked image is resolved to a file path through the MediaStore DATA column
				// so it can be decoded and later passed on as "ImageFilePath".
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn,
				null, null, null);
				if (cursor == null) {
					return;
				}
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				// Both the row and the DATA column must exist, or the pick is dropped and the
				// current photo stays.
				String pickedPath = (cursor.moveToFirst() && columnIndex >= 0) ? cursor.getString(columnIndex) : null;
				cursor.close();
				if (pickedPath == null) {
					return;
				}
				// selectedPath is only assigned after the path has been resolved, so a failed
				// query leaves the previous choice in place.
				selectedPath = pickedPath;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 2 decodes at half width and half height, for example 2000x1500
				// becomes 1000x750, a quarter of the pixels.
				options.inSampleSize = 2;
				Bitmap bitmap = BitmapFactory.decodeFile(selectedPath, options);
				selectedPhotoDrawable = new BitmapDrawable(getResources(),bitmap);
				photoLayout.setBackground(selectedPhotoDrawable);
				
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup);
		
		// The launching intent must carry extras; if "FilePath" is absent, decoding is skipped and
		// the fallback background is used.
		filePath = getIntent().getExtras().getString("FilePath");
		if(filePath != null){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		photoBitmap = BitmapFactory.decodeFile(filePath,options);
		photoDrawable = new BitmapDrawable(getResources(), photoBitmap);
		}
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		
		photoLayout = new LinearLayout(this);
		System.gc();
		photoLayout.removeAllViews();
		rootLayout.refreshDrawableState();
		if(filePath != null){
			photoLayout.setBackground(photoDrawable);
		}else{
			photoLayout.setBackground(new BitmapDrawable(getResources(), fallbackBitmap));
		}
		photoLayout.setOrientation(LinearLayout.HORIZONTAL);
		photoLayout.setGravity(Gravity.CENTER_VERTICAL);
		// The photo fills the screen height minus 75 dp, so on a 640 dp display it is 565 dp tall,
		// leaving room for the 50 dp tray.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 75));
		rootLayout.addView(photoLayout,lp);
		
		//create your import button
		RelativeLayout buttonTray = new RelativeLayout(this);
		buttonTray.setBackgroundColor(Color.GRAY);
		cancelButton = new ImageButton(this);
		cancelButton.setBackgroundResource(R.drawable.cancel_plain);
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button with the cancel drawable opens the system image picker, whose result
				// comes back through onActivityResult.
				Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, 0);
				overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
			
			}
		});
		layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(ScreenDims.dp2px(20), ScreenDims.dp2px(10), 0, 0);
		buttonTray.addView(cancelButton,layoutParams);
		
		
		
		
		
		chooseButton = new ImageButton(this);
		chooseButton.setBackgroundResource(R.drawable.choose_blue);
		chooseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The session flag and the static SharePhotoMenuItem flag are set before that
				// activity starts, so it can see them when it is created.
				Session session = Session.getInstance();
				 session.photoSelected = true;
				 SharePhotoMenuItem.fromPhotoChooser = true;
				 Intent intent = new Intent(ChoosePhoto.this,SharePhotoMenuItem.class);
				 if(selectedPath != null){
				 intent.putExtra("ImageFilePath", selectedPath);
				 }else{
					intent.putExtra("ImageFilePath", filePath); 
				 }
				 // The menu item id received from the caller is forwarded, with 0 if it was
				 // absent.
				 intent.putExtra("MenuItemID", getIntent().getLongExtra("MenuItemID", 0));
				 startActivity(intent);
				 // Finishing here removes the chooser from the back stack, so Back from the share
				 // screen does not return to it.
				 finish();
				 overridePendingTransition(R.anim.push_up_out1,R.anim.push_up_in1);
			}
		});
		layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The left margin places the button 80 dp from the right edge, for example at 280 dp on a
		// 360 dp wide display.
		layoutParams.setMargins(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 80), ScreenDims.dp2px(10), 0, 0);
		buttonTray.addView(chooseButton,layoutParams);
		
		
		rootLayout.addView(buttonTray,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(50)));
		addContentView( rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
	}
}
