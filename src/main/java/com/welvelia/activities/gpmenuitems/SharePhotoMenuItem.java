/*
 * Runs a photo screen for a menu item: the user takes a picture with the camera or picks one from
 * another app, sees it turned upright by its EXIF orientation, then shares it, sends it with a
 * comment as a live item, or, for the fun-photo type, saves it and hands it to the fun-photo
 * screen. onCreate reads the menu item type (47 live, 53 fun) and either shows an HTML instruction
 * page first, whose Continue or Register button or continue command leads on, or builds the photo
 * screen at once. Camera and chooser results come back through onActivityResult with request codes
 * 1337 and 1338, and both paths share imagePath, sourceBitmap and rotatedBitmap. Registration
 * state is snapshotted in onCreate and rechecked in onResume.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.ShareContentUsingOtherApps;
import com.welvelia.activities.common.html.WebViewSupport;
import com.welvelia.activities.common.html.XCOHTMLCommand;
import com.welvelia.activities.common.html.XCOHTMLCommandConsumer;
import com.welvelia.activities.common.html.XCOHTMLPageURLRequestHandler;
import com.welvelia.activities.common.html.XCOJavascript;
import com.welvelia.activities.controls.GuideImageLoader;
import com.welvelia.activities.live.ImageLiveSender;
import com.welvelia.assets.BitmapHelper;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.DateUtils2;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.edgellhtf.XCOApplication;
import com.welvelia.utilities.PermissionHelper;
import com.welvelia.utilities.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Implements the permission callback for the camera request and the HTML command consumer, so the
 * instruction page's continue command reaches this activity.
 */
public class SharePhotoMenuItem extends BaseMenuItem implements ActivityCompat.OnRequestPermissionsResultCallback, XCOHTMLCommandConsumer
{
	private static final String TAG = SharePhotoMenuItem.class.getSimpleName();

	/**
	 * Initial enabled state of the share button when the bottom bar is built; once a photo loads
	 * outside the fun-photo path the button is enabled regardless.
	 */
	public static boolean shareEnabled = false;
	// Set by ChoosePhoto when the picture comes from its chooser rather than the camera.
	public static boolean fromPhotoChooser = false;
	
	/**
	 * Instruction page for the menu item, created from its htmlPageId in onCreate and rendered by
	 * webViewLoader.
	 */
	private HtmlPage htmlPage;
	private WebView webView;
	private TransactionItem menuItemData;
	private PopupWindow popupWindow;
	private Drawable backgroundDrawable;
	/**
	 * Background thread that resolves the page's background image before posting webViewLoader to
	 * the UI thread.
	 */
	private Thread loadThread;
	private ImageButton nextButton, shareButton;
	private Button selectPhotoButton, takePhotoButton, continueButton;
	private EditText commentEditText;
	/**
	 * Menu item options; HTMLContinueBtn decides whether the web view fills the area and whether a
	 * native button is added.
	 */
	private Options options;
	
	/**
	 * Path of the current photo file: set by createTempPhotoFile for the camera, by the chooser
	 * result or its copy, or by the ImageFilePath extra; read by decoding, sharing and the
	 * fun-photo hand-off.
	 */
	private String imagePath = "";
	/**
	 * True for menu item type 47; the share button then opens the comment box and sends through
	 * the live popup.
	 */
	private boolean livePhoto = false;
	/**
	 * True for type 53; a loaded photo is saved and handed on to the fun-photo screen instead of
	 * being shared.
	 */
	private boolean funPhoto = false;
	/**
	 * sourceBitmap is the sampled decode as stored in the file, used for the live upload;
	 * rotatedBitmap is the upright copy that is shown and saved for fun photos.
	 */
	private Bitmap sourceBitmap = null, rotatedBitmap;
	private String livePhotoFileName;
	private LinearLayout photoLayout;
	private ImageView photoView;
	/**
	 * Registration state at creation; onResume compares against it to notice a registration
	 * finished meanwhile.
	 */
	private boolean wasRegistered = false;
	/**
	 * Grows by 5 per declined camera tap, capped at 20, and is passed to the failure toast.
	 */
	private int permissionAttempts = 0;
	
	private void launchRegistration()
	{
		// Registration is the first menu item of type 7; with none, this does nothing.
		Vector<Long> vHtmlIds = GpMenuItem.getMenuItemIdsByType(7);
		if (vHtmlIds.size() > 0)
		{
			long nMenuItemId = vHtmlIds.elementAt(0);
			GpMenuItem emailMenuItem = new GpMenuItem(nMenuItemId);
			GetEmailAddressMenuItem.launchIntroPage(this, emailMenuItem, null, false);
		}
	}
	
	private void showContinueButton()
	{
		// The Continue button moves from the instruction page to the photo screen.
		addActionButton("Continue");
		continueButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				restartPhotoView();
			}
		});
	}
	
	private void showRegisterButton()
	{
		// Shown on the instruction page to unregistered users; opens registration rather than the
		// photo screen.
		addActionButton("Register");
		continueButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				launchRegistration();
			}
		});
	}
	
	/**
	 * Builds a bottom-centred button under 100 dp of top padding and stores it in continueButton,
	 * which Continue and Register both reuse, so callers attach the click listener after this
	 * returns.
	 */
	private void addActionButton(String buttonText)
	{
		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setPadding(0, ScreenDims.dp2px(100), 0, ScreenDims.dp2px(20));
		continueButton = new Button(this);
		buttonLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		continueButton.setLayoutParams(new ViewGroup.LayoutParams(ScreenDims.dp2px(160), ScreenDims.dp2px(42)));
		continueButton.setBackgroundResource(R.drawable.button1_big);
		continueButton.setText(buttonText);
		continueButton.setTextSize(20);
		continueButton.setTextColor(Color.WHITE);
		buttonLayout.addView(continueButton);
		middleLinearLayout.addView(buttonLayout);
		middleLinearLayout.setBackgroundColor(Color.TRANSPARENT);
	}
	
	/**
	 * Removes the web view and action button from middleLinearLayout before building the photo
	 * screen, so the instruction page is gone once the user moves on.
	 */
	private void restartPhotoView()
	{
		middleLinearLayout.removeAllViews();
		middleLinearLayout.setBackgroundColor(Color.TRANSPARENT);
		showTakePhotoView();
	}
	
	/**
	 * Shows a full-width, 190 dp, focusable popup at the bottom with send and cancel; sending
	 * uploads sourceBitmap, then posts the live item with the comment, and closes this screen
	 * after any attempt.
	 */
	private void showLivePhotoPopup()
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.livephotopopup, (ViewGroup) findViewById(R.id.photoContainerpopup));
		
		int height = ScreenDims.dp2px(190);
		popupWindow = new PopupWindow(layout, ScreenDims.DEVICE_DISPLAY_WIDTH_PX, height, true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.showAtLocation(layout, Gravity.BOTTOM, ScreenDims.dp2px(10), 0);

		Button sync = (Button) layout.findViewById(R.id.livePhotoBtn);
		Button cancel = (Button) layout.findViewById(R.id.cancelBtn);
		sync.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// dismiss the popup window
				popupWindow.dismiss();
				
				boolean success = false;
				// Nothing is sent and the screen stays open while no photo has been loaded; the
				// popup is already dismissed.
				if ((imagePath == null) || imagePath.equalsIgnoreCase("null") || (sourceBitmap == null))
					return;
				// Name built from DeviceInfo.buildDisplay and the current time in milliseconds, so
				// repeated sends get distinct files.
				livePhotoFileName = "lpImg" + "_" + DeviceInfo.buildDisplay + "_" + new java.util.Date().getTime() + ".jpg";
				ImageLiveSender imageLiveSender = new ImageLiveSender();
				try {
					// Success needs both steps: the image upload, then the live item that names
					// the uploaded file, carries the comment and menu item id and is stamped with
					// the current ISO time; any exception counts as failure.
					if (imageLiveSender.uploadImage(livePhotoFileName, sourceBitmap)) {
						if (imageLiveSender.sendLiveItem(SharePhotoMenuItem.this, livePhotoFileName,
								commentEditText.getText().toString(), null, null, null,
								menuItemData.gpMenuItemId, DateUtils2.nowIso())) {
							success = true;
						} else {
							success = false;
						}
					} else {
						success = false;
					}
					
				} catch (Exception e) {
					Log.e(TAG, "Post live photo exception:" + e.getLocalizedMessage());
					success = false;
				}

				if (success) {
					ToastHelper.showToastWithDuration(SharePhotoMenuItem.this, getResources().getString(R.string.strPhotoSentSuccess), 0, 10);
				} else {
					ToastHelper.showToastWithDuration(SharePhotoMenuItem.this, getResources().getString(R.string.strPhotoSentFailure), 0, 10);
				}
				// Finishes on success and failure alike.
				finish();
			}
		});
		
		cancel.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// dismiss the popup window
				popupWindow.dismiss();
				// Cancel clears and hides the comment and restores the menu item's subtitle,
				// leaving the photo in place for another try.
				commentEditText.setText("");
				commentEditText.setVisibility(View.INVISIBLE);
				setSubtitle(menuItemData.targetDescription);
			}
		});
	}

	/**
	 * Shares the photo file at imagePath through other apps; does nothing before a photo has been
	 * decoded.
	 */
	private void shareSourceImage()
	{
		if (sourceBitmap == null)
			return;
		
		// The bitmap is added to the shared media store; the photo file itself is what gets shared,
		// as shareImage takes a file path.
		String bitmapInsertion = MediaStore.Images.Media.insertImage(getContentResolver(), sourceBitmap, "SharePhoto", null);
		ShareContentUsingOtherApps.shareImage(this, imagePath, null, null);
	}

	/**
	 * Creates the target file, which also sets imagePath, and asks a camera app to write the full
	 * photo there; the result returns to onActivityResult with code 1337, where the file is read
	 * back.
	 */
	private void launchCamera()
	{
		try {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File photoFile = createTempPhotoFile();
			// Continue only if the File was successfully created
			if (photoFile != null) {
				Uri photoURI = null;
				// From Android N on, file URIs can't be passed to other apps, so a FileProvider
				// content URI is used and read permission is granted to every app that can handle
				// the capture intent.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					photoURI = FileProvider.getUriForFile(this, XCOApplication.packageName + ".fileprovider", photoFile);
					List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo resolveInfo : resInfoList) {
						String packageName = resolveInfo.activityInfo.packageName;
						grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				} else {
					photoURI = Uri.fromFile(photoFile);
				}
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(takePictureIntent, 1337);
			}
		}
		catch (Exception e)
		{
			// Any failure, such as the temp file not being creatable, only logs, and no camera is
			// started.
			Log.e(TAG, "Failure taking photo:" + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Adds the black photo area with an ImageView filling it; for fun photos the menu item's
	 * background image is shown there until a photo replaces it.
	 */
	private void showPhotoView()
	{
		Log.e(TAG, "Add Photo View");

		photoLayout = new LinearLayout(this);
		photoLayout.setGravity(Gravity.CENTER);
		middleLinearLayout.setBackgroundColor(Color.BLACK);
		photoLayout.setBackgroundColor(Color.TRANSPARENT);
		// space left between the status bar, the toolbar (44 dip) and the bottom panel (55 dip)
		middleLinearLayout.addView(photoLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - ScreenDims.STATUS_BAR_HEIGHT_DIP - 44 - 55)));

		photoView = new ImageView(this);
		// FIT_XY stretches the background image; onActivityResult switches to CENTER_CROP for the
		// photo.
		photoView.setScaleType(ImageView.ScaleType.FIT_XY);
		photoLayout.addView(photoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (backgroundImagePath != null)
		{
			Log.e(TAG, "Add background image:"+backgroundImagePath);
			
			String imageFilePath = new ImageAssetLoader(this).resolvePath(backgroundImagePath);
	    	Drawable drawable = Drawable.createFromPath(imageFilePath);
	    	photoView.setImageDrawable(drawable);
		}
	}
	
	/**
	 * Builds the hidden 8-line comment box, 280 by 160 dp, 50 dp below the top of middleLayout;
	 * the share button reveals it for live photos.
	 */
	private void buildCommentInput()
	{
		commentEditText = new EditText(this);
		commentEditText.setTextSize(20);
        commentEditText.setTypeface(null, Typeface.BOLD);
		commentEditText.setTextColor(Color.BLACK);
        
        commentEditText.setGravity(Gravity.TOP);
        commentEditText.setHint(R.string.strAddCommentThenSend);
        commentEditText.setInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        commentEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentEditText.setHorizontallyScrolling(false);
        commentEditText.setLines(8);
        
        RelativeLayout.LayoutParams relativeLayout = new RelativeLayout.LayoutParams(ScreenDims.dp2px(280), ScreenDims.dp2px(160));
        relativeLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeLayout.topMargin = ScreenDims.dp2px(50);
        middleLayout.addView(commentEditText, relativeLayout);

		commentEditText.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning false lets the EditText still handle the touch, so focus and cursor
				// placement work as usual.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((EditText) v).setCursorVisible(true);
				}
				return false;
			}
		});

		commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// Both the Done action and IME_NULL, sent for the Enter key, open the send popup;
				// returning false still lets the default action run.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL))
				{
					handled = true;
				}
				if (handled)
				{
					showLivePhotoPopup();
				}
				return false;
			}
		});
		// Hidden until the share button is tapped on a live-photo item.
		commentEditText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Builds the dark bottom panel of toolbar height with take photo on the left, select photo
	 * centred and shifted 40 dp right, and share on the right; the inherited layoutParams field
	 * gets a new object for each button.
	 */
	private void buildBottomBar()
	{
		RelativeLayout bottomPanelLayout = new RelativeLayout(this);
		int height = ScreenDims.TOOLBAR_HEIGHT_PX;
		RelativeLayout.LayoutParams relativeLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		relativeLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomPanelLayout.setPadding(0, ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5));
		middleLayout.addView(bottomPanelLayout, relativeLayout);
		bottomPanelLayout.setBackgroundColor(Color.rgb(57, 57, 57));

		takePhotoButton = new Button(this);
		takePhotoButton.setBackgroundColor(Color.TRANSPARENT);
		takePhotoButton.setText(R.string.strTakePhoto);
		takePhotoButton.setTextColor(Color.WHITE);
		takePhotoButton.setTextSize(18);
		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		bottomPanelLayout.addView(takePhotoButton, layoutParams);
		takePhotoButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
                // A result of 1 is taken as permission to use the camera; otherwise a grant
                // arriving through onRequestPermissionsResult with code 2 launches it.
                int permResult = PermissionHelper.checkPermission(SharePhotoMenuItem.this, 2);
                if (permResult == 1)
                {
                	// proceed
                	launchCamera();
                }
                else
                {
                	// A toast needs an earlier declined tap and a DENIED result. Example: four
                	// denied taps start at 0, 5, 10 and 15, so the first shows nothing and the
                	// rest pass 5, 10 and 15 to the toast; later taps pass 20.
                	if ((permissionAttempts > 0) && (permResult == PackageManager.PERMISSION_DENIED))
                    {
			   			ToastHelper.showToastWithDuration(SharePhotoMenuItem.this, getResources().getString(R.string.txtPhotoPermissionsFailure), 150, permissionAttempts);
                    }

                	// increase by 5, at most 20
                	permissionAttempts += 5;
                	if (permissionAttempts > 20)
                		permissionAttempts = 20;
                }
			}
		});
		
		selectPhotoButton = new Button(this);
		selectPhotoButton.setBackgroundColor(Color.TRANSPARENT);
		selectPhotoButton.setText(R.string.strSelectPhoto);
		selectPhotoButton.setTextColor(Color.WHITE);
		selectPhotoButton.setTextSize(18);
		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layoutParams.setMargins(ScreenDims.dp2px(40), 0, 0, 0);
		bottomPanelLayout.addView(selectPhotoButton, layoutParams);
		selectPhotoButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Asks any app for an image; the result returns with code 1338.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, 1338);
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});
		
		shareButton = new ImageButton(this);
		shareButton.setImageResource(R.drawable.ic_action_share);
		shareButton.setEnabled(shareEnabled);
		shareButton.setBackgroundColor(Color.TRANSPARENT);
		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 10, 0);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		bottomPanelLayout.addView(shareButton, layoutParams);
		shareButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Live photos go through the comment box and popup; other non-fun photos are
				// shared at once; fun photos do nothing here since they move on by themselves
				// after loading.
				if (livePhoto)
				{
					commentEditText.setVisibility(View.VISIBLE);
					setSubtitle(getResources().getString(R.string.strAddCommentThenSend));
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
				else if (!funPhoto)
				{
					shareSourceImage();
				}
			}
		});
	}
	
	/**
	 * Passes the menu item id and image path to the fun-photo screen and finishes this one, so
	 * back does not return here.
	 */
	private void openFunPhoto()
	{
		Intent intent = new Intent(this, SharePhotoMenuItem_FunPhoto.class);
		intent.putExtra("MenuItemID", menuItemData.gpMenuItemId);
		intent.putExtra("ImageFilePath", imagePath);
		startActivity(intent);
		finish();
	}

	Runnable openFunPhotoRunnable = new Runnable()
	{
		public void run()
		{
			openFunPhoto();
		}
	};

	Runnable closeRunnable = new Runnable()
	{
		public void run()
		{
			closeActivity();
		}
	};

	/**
	 * Runs on its own thread: shows progress, writes rotatedBitmap over imagePath as PNG so the
	 * fun-photo screen gets the upright image, then on the UI thread dismisses progress and opens
	 * that screen.
	 */
	private Runnable photoSaver = new Runnable()
	{
		public void run()
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			runOnUiThread( new Runnable()
			{
				public void run()
				{
					showProgress(R.string.txtOneMomemtPlease);
				}
			});			
			try
			{
				FileOutputStream fOut = null;
				fOut = new FileOutputStream(imagePath);
				// PNG is lossless and ignores the quality value of 100. A write failure is only
				// printed, and openFunPhoto still runs with whatever the file holds.
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			runOnUiThread( new Runnable()
			{
				public void run()
				{
					dismissProgressDialog();
					openFunPhoto();
				}
			});
		}
	};
	
	/**
	 * Creates an empty XCOPhoto_ file in the app's external Pictures folder, with createTempFile
	 * adding a unique part before the .jpg suffix, and also sets imagePath to it, so both the
	 * camera and the copy path leave imagePath on the new file.
	 */
	private File createTempPhotoFile() throws IOException
	{
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "XCOPhoto_" + timeStamp;
	    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    );
	    imagePath = image.getAbsolutePath();
	    Log.i(TAG, "Photo Path:" + imagePath);
	    return image;
	}
	
	/**
	 * Copies a picked image whose provider gives no file path into a new temp file in 8 KB chunks
	 * and returns its path; any failure logs and returns null, and both streams are closed in
	 * every case.
	 */
	private String copyPickedImage(Uri uri)
	{
		InputStream in = null;
		FileOutputStream out = null;
		try
		{
			File photoFile = createTempPhotoFile();
			in = getContentResolver().openInputStream(uri);
			out = new FileOutputStream(photoFile);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			return photoFile.getAbsolutePath();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failure copying picked photo:" + e.getLocalizedMessage());
			return null;
		}
		finally
		{
			try { if (in != null) in.close(); } catch (IOException e) { }
			try { if (out != null) out.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Builds the photo area in middleLinearLayout, then adds the comment box and bottom bar to
	 * middleLayout; restartPhotoView clears only middleLinearLayout.
	 */
	private void showTakePhotoView()
	{
		Log.i(TAG, "Show Take Photo View");
		
		showPhotoView();
		buildCommentInput();
		buildBottomBar();
	}
	
	/**
	 * Uses the page's background image scaled to fit behind middleLayout when one loads; otherwise
	 * middleLinearLayout gets white at alpha 200 of 255, about 78% opaque.
	 */
	private void applyBackgroundImage()
	{
		if (htmlPage != null && htmlPage.backgroundImageFn != null)
		{
			backgroundDrawable = GuideImageLoader.scaledFitDrawable(imageBitmap, htmlPage.backgroundImageFn, this);
		}
		
		if (backgroundDrawable != null)
		{
			middleLinearLayout.setBackgroundColor(Color.TRANSPARENT);
			middleLayout.setBackground(backgroundDrawable);
		}
		else
			middleLinearLayout.setBackgroundColor(Color.argb(200, 255, 255, 255));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The menu item is loaded before super.onCreate so its data, background image and flags
		// are set before the base screen is built. An id of 0 means no item was found and these
		// settings are skipped.
		long nMenuItemId = getIntent().getExtras().getLong("MenuItemID");
		menuItemData = new GpMenuItem(nMenuItemId);
		if ((menuItemData != null) && (menuItemData.gpMenuItemId != 0))
		{
			// Type 47 is a live photo and type 53 a fun photo; any other type only shares.
			livePhoto = menuItemData.type == 47;
			funPhoto = menuItemData.type == 53;
			loadMenuItemData(menuItemData);
			if (funPhoto && (menuItemData.backgroundImageFn != null))
				backgroundImagePath = menuItemData.backgroundImageFn;
			backgroundType = 0;
			syncEnabled = false;
			options = new Options(menuItemData.options);
		}
		try
		{
			super.onCreate(savedInstanceState);
		}
		catch (Exception e)
		{
			// If the base onCreate throws, the error is logged and this page closes instead of
			// leaving a half-built screen.
			Log.e(TAG, "Failed to create page", e);
			finish();
			return;
		}
		if (rotatedBitmap != null)
			rotatedBitmap.recycle();
		// Snapshot compared in onResume.
		wasRegistered = SystemSettings.isUserRegistered();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// An ImageFilePath extra replaces the initial empty path; getString gives null when it
			// is absent.
			imagePath = bundle.getString("ImageFilePath");
		}
		super.setTitle4(menuItemData.targetTitle, 0);
		super.setSubtitle(menuItemData.targetDescription);
		nextButton = (ImageButton) findViewById(R.id.baseNextIBtn);
		nextButton.setVisibility(View.INVISIBLE);

		if (menuItemData.url != null)
			Session.currentPageUrl = menuItemData.url.toString();
		else
			Session.currentPageUrl = null;
		htmlPage = new ContentRecord(menuItemData.htmlPageId);

		// Live photos always show the instruction page first; fun photos only when they name a
		// page; every other case goes straight to the photo screen.
		if (livePhoto || (funPhoto && (menuItemData.htmlPageId != 0) && (htmlPage != null)))
		{
			Log.i(TAG, "isFunPhoto with instructions:" + funPhoto);
			loadThread = new Thread()
			{
				public void run()
				{
					if (htmlPage != null)
					{
						if (htmlPage.backgroundImageFn != null)
						{
							// The returned path is not kept; webViewLoader is posted once this
							// call returns.
							new ImageAssetLoader(SharePhotoMenuItem.this).resolvePath(htmlPage.backgroundImageFn);
						}
					}

					runOnUiThread(webViewLoader);
				}
			};
			loadThread.start();
		}
		else
		{
			showTakePhotoView();
		}
	}
	
	/**
	 * Runs on the UI thread: loads the prepared HTML page into a web view whose request handler
	 * passes page commands to xcoHTMLCommandExecute, then applies the background and adds the
	 * native button.
	 */
	Runnable webViewLoader = new Runnable()
	{
		public void run()
		{
			try
			{
				webView = new WebViewSupport().getConfiguredWebView(SharePhotoMenuItem.this, false, true);
				webView.setWebViewClient(new XCOHTMLPageURLRequestHandler(SharePhotoMenuItem.this, SharePhotoMenuItem.this));
				String urlString = htmlPage.prepareHtml(SharePhotoMenuItem.this, Session.getInstance().programId);
				new XCOJavascript().createJavascriptGeneralIncludeFile(SharePhotoMenuItem.this, htmlPage, SharePhotoMenuItem.this.settings, 0, ScreenDims.DEVICE_DISPLAY_WIDTH_DIP, menuItemData.targetTitle, menuItemData.targetDescription, SystemSettings.isOptionSelected(), appState.geofenceState);
				// prepareHtml returns a local file path, so it is turned into a file URL.
				urlString = "file://" + urlString;
				webView.loadUrl(urlString);
				middleLinearLayout.setGravity(Gravity.CENTER);
				// With HTMLContinueBtn the page fills the area and provides its own way on;
				// otherwise it is 200 dp tall to leave room for the native button.
				middleLinearLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, options.getBooleanValue("HTMLContinueBtn") ? ViewGroup.LayoutParams.MATCH_PARENT : ScreenDims.dp2px(200)));
			}
			catch (Exception e)
			{
			}
			// Any failure building the page is swallowed, so the background and button are still
			// applied.
			applyBackgroundImage();
			if (!options.getBooleanValue("HTMLContinueBtn"))
			{
				// Unregistered users are sent to registration unless this is a fun photo; everyone
				// else continues to the photo screen.
				if (!SystemSettings.isUserRegistered() && !funPhoto)
					showRegisterButton();
				else
					showContinueButton();
			}
		}
	};
	
	/**
	 * Turns a camera (1337) or chooser (1338) result into imagePath, decodes it sampled to the
	 * photo area, rotates it upright and shows it; other codes and cancelled results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			if (requestCode == 1338)
			{
				System.gc();
				// The chooser's URI is queried for the DATA file path column; when there is no
				// cursor, no column or no row, the content is copied to a temp file instead.
				Uri uri = data.getData();
				String[] projection =
				{ MediaStore.Images.Media.DATA };
				Cursor cursor = this.getContentResolver().query(uri, projection, null, null, null);
				imagePath = null;
				if (cursor != null)
				{
					try
					{
						int columnIndex = cursor.getColumnIndex(projection[0]);
						if (cursor.moveToFirst() && (columnIndex >= 0))
							imagePath = cursor.getString(columnIndex);
					}
					finally
					{
						cursor.close();
					}
				}
				if (imagePath == null)
					imagePath = copyPickedImage(uri);
			}
			else if (requestCode == 1337)
			{
				// The camera has already written into the file whose path createTempPhotoFile put
				// in imagePath.
				System.gc();
			}
			else
			{
				Log.e(TAG, "Ignoring photo select request code:" + requestCode);
				return;
			}

			int deviceWidth = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;
			// Same area as the photo view: a 640 dip display with a 24 dip status bar leaves 640 -
			// 44 - 24 - 55 = 517 dip.
			int deviceHeight = ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 44 - ScreenDims.STATUS_BAR_HEIGHT_DIP - 55;

			// This local hides the options field for the rest of the method.
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size, which calculateInSampleSize uses to pick a
			// sampling factor, so the real decode need not load a large photo at full size.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			String imageType = options.outMimeType;

			options.inSampleSize = BitmapHelper.calculateInSampleSize(options, ScreenDims.dp2px(deviceWidth), ScreenDims.dp2px(deviceHeight));

			options.inJustDecodeBounds = false;
			sourceBitmap = BitmapFactory.decodeFile(imagePath, options);

			// A missing path or undecodable file closes the screen.
			if (sourceBitmap == null)
			{
				Log.e(TAG, "Active Image is null, select photo image file path is null:" + (imagePath == null ? "YES" : "NO"));
				finish();
			}
			else
			{
				ExifInterface ei = null;
				try
				{
					ei = new ExifInterface(imagePath);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Without EXIF data the photo is treated as already upright; mirrored and other
				// orientations also get no rotation.
				int orientation = (ei != null) ? ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) : ExifInterface.ORIENTATION_NORMAL;
				int rotationAngle = 0;
				switch (orientation)
				{
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotationAngle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotationAngle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotationAngle = 270;
					break;
				}
				Matrix matrix = new Matrix();

				matrix.postRotate(rotationAngle);
				// Example: ROTATE_90 turns a 1000 wide by 750 tall decode into 750 by 1000. With
				// angle 0 the identity matrix lets createBitmap return the immutable sourceBitmap
				// itself, so both fields can hold one bitmap.
				rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
				photoView.refreshDrawableState();
				
				photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				photoView.setImageBitmap(rotatedBitmap);
				// Fun photos are saved on a background thread, which then opens the fun-photo
				// screen; others arm the share button with the arrow icon.
				if (funPhoto)
				{
					Thread imageSaveThread = new Thread(photoSaver);
					imageSaveThread.start();
				}
				else
				{
					shareButton.setImageResource(R.drawable.next_arrow1);
					shareButton.setEnabled(true);
				}

			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Both bitmaps are freed here; they may be the same object when no rotation was needed.
		if (rotatedBitmap != null)
		{
			rotatedBitmap.recycle();
		}

		if (sourceBitmap != null)
		{
			sourceBitmap.recycle();
		}

		super.onDestroy();
	}

	  @Override
	  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	  {
	      // Code 2 matches the code given to PermissionHelper.checkPermission; the camera starts
	      // only if the first permission was granted, and a denial does nothing.
	      switch (requestCode)
	      {
       		case 2:
		           if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		           {
		        	   launchCamera();
		           }
		           break;

	          default:
		           break;
	      }
	  }
	  
	@Override
	public void onResume()
	{
		super.onResume();
		// If the user registered after this screen opened, it closes and the tab bar opens from
		// the bottom.
		if (wasRegistered == false)
		{
			if (SystemSettings.isUserRegistered())
			{
				finish();
				TabBarController.openFromBottom(this);
			}
		}
	}

	/**
	 * Only the page's continue command is handled, case-insensitively, with the same registration
	 * rule as the native buttons; other commands are ignored.
	 */
	public void xcoHTMLCommandExecute(XCOHTMLCommand command)
	{
		if (command.command.equalsIgnoreCase("continue"))
		{
			Log.i(TAG, "Continue on to take photo");
			if (!SystemSettings.isUserRegistered() && !funPhoto)
				launchRegistration();
			else
				restartPhotoView();
		}
	}
	
	

}
