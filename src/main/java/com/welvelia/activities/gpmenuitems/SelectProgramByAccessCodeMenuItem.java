/*
 * Shows an access-code entry form and switches the session to the program whose stored code
 * matches the typed text. onCreate loads the menu item, the parent-program flags and this
 * organization's program rows, then builds the header and the form. Pressing Done scans
 * appState.programs case-insensitively. A match whose endDate is 0 opens at once; any other match
 * disables Cancel and, after 500 ms, showProgressRunnable starts a ContentRefreshTask. That task
 * calls back onSynchDone, which stores the revision and posts finishRunnable to close the page.
 * selectedProgram and the static programRevisionNumber carry the chosen program from startParsing
 * to onSynchDone.
 */
package com.welvelia.activities.gpmenuitems;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.activities.common.OnSynchDoneListener;
import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.html.WebViewSupport;
import com.welvelia.activities.controls.GuideImageLoader;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.database.tables.ProgramTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.AppConfig;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.download.ContentRefreshTask;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.KeyValue;
import com.welvelia.utilities.ToastHelper;

/**
 * Implements OnSynchDoneListener so the ContentRefreshTask started in showProgressRunnable can
 * report back through onSynchDone.
 */
public class SelectProgramByAccessCodeMenuItem extends BaseMenuItem implements
		OnSynchDoneListener {
	private static final String logTag = SelectProgramByAccessCodeMenuItem.class.getSimpleName();

	private boolean cameFromGpMenuItem = false;
	private boolean isSingleMenuItemTab = false;

	private Bitmap	backgroundBitmap;
	private Bitmap	headerBitmap;
	private HtmlPage		backgroundAsset;

	private WebView			webView;

	private TransactionItem	menuItem;
	private Options			options;
	private String[]		pendingTags	= null;
	private String			tagFilter	= null;
	/**
	 * These three flags are read in onCreate from the first CM_PROGRAM row with IsParentProgram=1.
	 * Each is true when its stored integer is above 0, and each stays false when its column is
	 * null.
	 */
	private boolean			sortProgramsByName  = false;
	private boolean			promptForFavorite   = false;
	private boolean			startUpInLastProgram = false;

	/**
	 * parsing is set true in startParsing and cleared in finishRunnable; the static parsingStarted
	 * is only ever set true in this class.
	 */
	public boolean			parsing		= false;
	public static boolean	parsingStarted=false;

	/**
	 * Assigned only by startParsing. selectProgram declares a local of the same name, so the
	 * direct-open path leaves this field untouched.
	 */
	AppConfig				selectedProgram;

	String errorMessage;
	private int textColor;
	private int selectionCount=0;
	private Session appState = Session.getInstance();
	private float progressValue = 0f;
	private ProgressBar progressBar;
	PopupWindow progressPopup;
	private TextView descriptionView;
	private TextView titleView;

	
	private long syncStartTime=0;
	private long syncEndTime=0;
	/**
	 * Holds selectedProgram.endDate, cast to int in startParsing, until onSynchDone writes it to
	 * CM_PROGRAM.
	 */
	private static int programRevisionNumber;


	Runnable loadWebViewRunnable = new Runnable() {
		public void run() {
			try {

				webView = new WebViewSupport().getConfiguredWebView(
						SelectProgramByAccessCodeMenuItem.this, false, true);
				String pageUrl = backgroundAsset
						.prepareHtml(
								SelectProgramByAccessCodeMenuItem.this,
								Session.getInstance().programId);
				String url = "file://"
						+ pageUrl;

				webView.loadUrl(url); 
				webView.setVerticalScrollBarEnabled(true);
				middleLinearLayout.addView(webView,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
			} catch (Exception e) {

			}
		}
	};

	/**
	 * Runs 500 ms after startParsing. It shows a popup the full display width and 75 dp tall at
	 * the bottom of the screen, styles its bar and two labels, and hands those views to a
	 * ContentRefreshTask that downloads the selected program.
	 */
	Runnable showProgressRunnable=new Runnable(){
		public void run(){

			long organizationId = Session.getInstance().programTable.getId();

			View layout = getLayoutInflater().inflate(R.layout.parsing_progress_popup, (ViewGroup) findViewById(R.id.parsingPopup));

			progressPopup = new PopupWindow(layout, ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP), ScreenDims.dp2px(75), true);
			progressPopup.setAnimationStyle(android.R.style.Animation_Dialog);
			progressPopup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);

			RelativeLayout panelHeader = (RelativeLayout)  layout.findViewById(R.id.progressMain);
			panelHeader.setBackgroundColor(Color.argb(0xBE, 0, 0, 0));

			progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);


			layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(250),ScreenDims.dp2px(10));
			// Centers the 250 dp bar: on a 320 dp wide display the left margin is (320-250)/2 = 35
			// dp.
			layoutParams.setMargins(ScreenDims.dp2px((ScreenDims.DEVICE_DISPLAY_WIDTH_DIP-250)/2), ScreenDims.dp2px(40), 0, 0);			

			progressBar.setLayoutParams(layoutParams);
			// Nothing in this class changes progressValue, so the bar starts at 0; later updates
			// come from the task the views are bound to.
			progressBar.setProgress((int) progressValue);

			// Title text
			titleView = (TextView) layout.findViewById(R.id.titleText);
			titleView.setGravity(Gravity.CENTER_HORIZONTAL);
			titleView.setTextSize((float) 16);
			titleView.setTextColor(Color.WHITE);
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, ScreenDims.dp2px(15), 0, 0);
			titleView.setLayoutParams(layoutParams);

			// Description data
			descriptionView = (TextView) layout.findViewById(R.id.titleDescription);
			descriptionView.setGravity(Gravity.CENTER_HORIZONTAL);
			descriptionView.setTextSize((float) 13);
			descriptionView.setTextColor(Color.WHITE);

			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, ScreenDims.dp2px(55), 0, 0);
			descriptionView.setLayoutParams(layoutParams);

			// This activity is passed both as the context and as the OnSynchDoneListener, so
			// completion comes back through onSynchDone.
			ContentRefreshTask downloadAndParsingTask = new ContentRefreshTask(SelectProgramByAccessCodeMenuItem.this, SelectProgramByAccessCodeMenuItem.this, selectedProgram.programId, organizationId, true );
			downloadAndParsingTask.bindViews(panelHeader, progressBar, titleView, descriptionView);
			downloadAndParsingTask.execute();

		}
	};


	/**
	 * Only fills errorMessage; it shows nothing on screen by itself.
	 */
	Runnable loadErrorRunnable = new Runnable() {
		public void run() {
			errorMessage = getResources().getString(
					R.string.txtConnectionFailureTryAgain);
		}
	};


	/**
	 * Posted from onSynchDone whatever message code arrives, so the page closes after a failed
	 * sync as well as a successful one.
	 */
	Runnable finishRunnable = new Runnable() {
		public void run() {
			parsing = false;
			if(startUpInLastProgram) {
				// When StartUpInLastProgram is set, the chosen program id is written into the
				// XCO_SYSTEM row with SystemID=1.
				String setCv   = "StartUpProgramID="+selectedProgram.programId;
				String setWhere= " WHERE SystemID=1";
				TableGateway.updateTable("XCO_SYSTEM", setCv, setWhere) ;
			}

			// Undoes the setClickable(false) done in selectProgram before parsing began.
			backButton.setClickable(true);

			DeviceInfo.x=true;
			finish();
			TabBarController.openFromBottom(SelectProgramByAccessCodeMenuItem.this);
		}
	};

	// ------------------------------
	// Lifecycle callbacks
	// ------------------------------

	@Override
	public void onCreate(Bundle icicle) {

		// Menu item data and options are only loaded when the session settings exist.
		if(appState.sessionState != null) {
			// Extras carry the menu item id and an optional tag filter. Options are built only
			// when the loaded record has a nonzero gpMenuItemId; otherwise options stays null and
			// the text colour falls back to black.
			if(getIntent().getExtras()!=null) {
				long menuItemId = (long) getIntent().getExtras().getLong("MenuItemID");
				tagFilter = getIntent().getExtras().getString("TagFilter");
				menuItem = new GpMenuItem(menuItemId);
				if (menuItem != null && menuItem.gpMenuItemId != 0) {
					super.loadMenuItemData(menuItem);
					options = new Options(menuItem.options);
				}
				Log.e(logTag, "List 2:"+menuItem.options);
			} else {
				// Without extras there is no menu item, so only a custom title background file is
				// taken from the first matching Type 36 row of this organization.
				KeyValue[][] colValues = TableGateway.queryRows(
						"select CustomTitleBackgroundImageFN from CM_GPMENUITEM where Type =36 AND CustomTitleBackgroundImageFN IS NOT NULL AND OrganizationID ="+Session.getInstance().programTable.getOrganizationIdString());
				if(colValues !=null && colValues.length>0) {
					customTitleBackgroundFile  = colValues[0][0].value.toString();
				}
			}
		}

		try {
			// The menu item data must be loaded before the base onCreate runs. If the base
			// onCreate throws, the error is logged and this page closes.
			super.onCreate(icicle);
		} catch (Exception e) {

			Log.e(logTag, "Failed to create page", e);
			finish();
			return;
		}  
		// Read after the base onCreate. CameFromGPMenuItem must be exactly the string "1" to pick
		// the sideways Cancel animation. IsTabWithSingleMenuItem hides Cancel altogether.
		if (getIntent().getExtras() != null) {
			String tmp = (String) getIntent().getExtras().getString(
					"CameFromGPMenuItem");
			if (tmp != null && tmp.equals("1"))
				cameFromGpMenuItem = true;

			isSingleMenuItemTab = getIntent().getExtras().getBoolean(
					"IsTabWithSingleMenuItem");
		}

		KeyValue[][] colValues = TableGateway.queryRows("select SortProgramsByName, PromptForFavorite, StartUpInLastProgram FROM CM_PROGRAM WHERE IsParentProgram=1"); 
		if(colValues !=null && colValues.length>0) {
			if(colValues[0][0].value !=null) {
				sortProgramsByName = (Integer.parseInt(colValues[0][0].value.toString())>0) ? true : false;
			}
			if(colValues[0][1].value !=null) {
				promptForFavorite = (Integer.parseInt(colValues[0][1].value.toString())>0) ? true : false;
			}
			if(colValues[0][2].value !=null) {
				startUpInLastProgram = (Integer.parseInt(colValues[0][2].value.toString())>0) ? true : false;
			}
		}

		textColor = Color.BLACK;
		// Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
		// text it does not recognise.
		if (options != null) {
			String textColorVal = options.getStringValue("TextColor");

			if (textColorVal != null)
				textColor = Color.parseColor(textColorVal);
		}


		// Load Programs
		// ----------------
		long organizationId = Session.getInstance().programTable.getId();
		String sql;
		// A tag filter becomes a substring LIKE test with single quotes doubled; for example,
		// kid's gives " Tags like '%kid''s%' AND ". With no filter the WHERE clause starts
		// directly at OrganizationID.
		String optionalWhere=(tagFilter!=null)?" Tags like '%"+tagFilter.replace("'", "''")+"%' AND ":"";
		// SortProgramsByName decides the key order: title then SortOrder when set, SortOrder then
		// title otherwise.
		sql  = "SELECT programID, sortOrder,TargetProgramTitle, TargetProgramDescription, WelcomeImageFN, OIR_ProgramRevisionNumber, ProgramRevisionNumber, Tags, IsFavorite, RentalManagerAccessCode  FROM CM_PROGRAM WHERE "+optionalWhere+"OrganizationID =" + organizationId +
				" order by " + (sortProgramsByName?"TargetProgramTitle, SortOrder":"SortOrder, TargetProgramTitle");


		Log.i(logTag, sql);

		new ProgramTable().resetList().loadByName(sql);


		// The header must be configured before the form is built, because the form's layout
		// additions follow the header setup; onPlaybackStopped is what builds the access-code
		// form.
		configureHeader();
		onPlaybackStopped();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Runs after super.onDestroy and frees the pixel memory of whichever bitmaps were set.
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
		}
		if (headerBitmap != null) {
			headerBitmap.recycle();
		}

	}

	// ------------------------------
	// Internal methods
	// ------------------------------

	private void selectProgram(int index) {
		// The session program id is set before branching, so both the direct-open path and the
		// parsing path act on the chosen program.
		AppConfig selectedProgram = appState.programs.get(index);
		appState.setProgramId(selectedProgram.programId);

		// An endDate of 0 opens the program without downloading. Any other value is treated as a
		// revision to fetch, and Cancel stays disabled until finishRunnable re-enables it.
		if (selectedProgram.endDate == 0) {
			DeviceInfo.x = true;
			finish();
			if(startUpInLastProgram) {
				String setCv   = "StartUpProgramID="+selectedProgram.programId;
				String setWhere= " WHERE SystemID=1";
				TableGateway.updateTable("XCO_SYSTEM", setCv, setWhere) ;
			}
			TabBarController.openFromBottom(SelectProgramByAccessCodeMenuItem.this);
		}
		else {
				backButton.setClickable(false);
				startParsing(index);

		}
	}


	private void onPlaybackStopped() {

		// Keeps the form area at least the display height minus 100 dp tall.
		middleLinearLayout.setMinimumHeight(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP-100));
		pageLinearLayout.setBackgroundColor(Color.WHITE);

		LinearLayout mLayout =new LinearLayout(this);
		mLayout.setOrientation(LinearLayout.VERTICAL);

		mLayout.setGravity(Gravity.CENTER);

		TextView text=new TextView(this);
		text.setText("Please enter the Access Code");
		text.setBackgroundColor(0);
		text.setTextColor(textColor);
		text.setTextSize(20f);
		text.setGravity(Gravity.CENTER);
		text.setPadding(0, ScreenDims.dp2px(10), 0, 10);



		mLayout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		final EditText edit=new EditText(this);
		edit.setTextSize(24f);
		edit.setTextColor(Color.BLACK);
		edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The single-line setting together with IME_ACTION_DONE gives the soft keyboard a Done
		// key, which triggers the editor listener below.
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edit.setSingleLine(true);
		edit.setGravity(Gravity.LEFT);

		edit.setHint("Access Code");
		edit.setPadding(ScreenDims.dp2px(5), ScreenDims.dp2px(10), 0, ScreenDims.dp2px(5)); //left,top,right,bottom
		// TextView.setWidth takes pixels, not dp.
		edit.setWidth(200);


		mLayout.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		// The touch listener shows the cursor on press and returns false, so normal focus and
		// keyboard handling still run.
		edit.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((EditText) v).setCursorVisible(true);
				}
				return  false;
			}});


		// Both Done and IME_NULL (the action reported for a hardware Enter) are processed. The
		// listener returns false in every case, so default key handling continues.
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled=false;
				if (actionId == EditorInfo.IME_ACTION_DONE) 
					handled=true;
				else if (actionId == EditorInfo.IME_NULL) 
					handled = true;

				Log.e(logTag,"On edit action, process:"+handled);
				if(handled) {
					boolean matchFound =false;
					EditText e = (EditText)v;
					String  accessCode=v.getText().toString();  
					AppConfig program=null;
					int selectedIndex=-1;
					if(accessCode==null || accessCode.length()==0) {
					} 
					else {
						// A linear scan where the first program whose iconSet equals the input
						// ignoring case wins; for example, abc12 matches ABC12. A null iconSet is
						// compared as "", so it never matches non-empty input.
						for(int i=0;i<appState.programs.size();i++) {
							program = appState.programs.get(i);
							String savedAccessCode=(program.iconSet!=null)?program.iconSet:"";
							if(savedAccessCode.equalsIgnoreCase(accessCode)) {
								selectedIndex=i;
								matchFound=true;
								break;
							}
						}

					}
					// Empty input gets txtEnterAccessCode, and a non-empty miss gets
					// txtInvalidAccessCode. The field is cleared and refocused whether or not a
					// match was found.
					int msgId =R.string.txtInvalidAccessCode;
					if(accessCode==null || accessCode.length()==0) {
						msgId =R.string.txtEnterAccessCode;
					} 
					e.setText("");
					e.requestFocus();
					if(!matchFound) {
						showErrorDialog(SelectProgramByAccessCodeMenuItem.this,(menuItem != null) ? menuItem.targetTitle : getString(R.string.multiprogramTitle),getResources().getString(msgId));

					} else {
						selectProgram(selectedIndex);
					}
				}
				return false;
			}
		});

		middleLinearLayout.addView(mLayout);    


		/***************** Set background image if defined *******************/
		backgroundAsset = (menuItem != null) ? new ContentRecord(menuItem.htmlPageId) : null;
		runOnUiThread(loadWebViewRunnable);
		applyBackground();

	}

	/**
	 * Stores the chosen program and its endDate for onSynchDone, marks parsing, and schedules the
	 * progress popup 500 ms later on a Handler bound to the calling thread's looper.
	 */
	private void startParsing(int index) {
		selectedProgram = Session.getInstance().programs.elementAt(index);
		// The revision being downloaded is stored by onSynchDone once the download succeeds.
		programRevisionNumber = (int) selectedProgram.endDate;
		Log.i("Parse", selectedProgram.title +" OIR="+ selectedProgram.endDate);
		parsing = true;	parsingStarted = true;
		Handler handler = new Handler();
		handler.postDelayed(showProgressRunnable, 500);

	}

	private void applyBackground() {
		//-- Apply background image
		Drawable backgroundDrawable = null;

		// A drawable is attempted only when the asset exists and names a background image. It is
		// scaled to fit using the inherited imageBitmap.
		if (backgroundAsset != null && backgroundAsset.backgroundImageFn != null) {
			/***************** Load background image *******************/
			String pathImage = backgroundAsset.backgroundImageFn;

			backgroundDrawable = GuideImageLoader.scaledFitDrawable(imageBitmap,
					pathImage, this);
		}

		// With an image, the inner layout goes transparent so the drawable set on middleLayout
		// shows through. Without one, the inner layout gets a white fill with alpha 200 of 255,
		// about 78% opaque.
		if (backgroundDrawable != null) {
			middleLinearLayout.setBackgroundColor(Color.TRANSPARENT);
			middleLayout.setBackground(backgroundDrawable);
		} else {
			middleLinearLayout.setBackgroundColor(Color.argb(200, 255, 255, 255));
		}


	}

	private void configureHeader() {
		// The inherited back button is restyled as a 60 by 36 dp Cancel button.
		final TextView cancelHeaderButton = this.backButton;

		cancelHeaderButton.setBackgroundResource(R.drawable.programsbtn);
		cancelHeaderButton
		.setLayoutParams(new RelativeLayout.LayoutParams(ScreenDims.dp2px(60),
				ScreenDims.dp2px(36)));

		cancelHeaderButton.setText(R.string.txtCancel);

		// INVISIBLE hides the button but keeps its space in the header layout.
		if (isSingleMenuItemTab)
			cancelHeaderButton.setVisibility(View.INVISIBLE);
		else {
			if (cameFromGpMenuItem) {
				cancelHeaderButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
						overridePendingTransition(R.anim.slide_right1,	R.anim.slide_left1);
					}
				});
			} else {
				cancelHeaderButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
						overridePendingTransition(R.anim.push_up_out1,	R.anim.push_up_in1);
					}
				});
			}
		}
		String headerTitle=null;
		String headerDescription=null;

		headerTitle = getString(R.string.multiprogramTitle);
		headerDescription = getString(R.string.multiprogramDescription);
		// Header texts come from the parent program row, falling back to string resources. A value
		// starting with "*" means the menu item's own title or subtitle is used instead. An empty
		// string value is used as it is.
		KeyValue[][] data = TableGateway.queryRows("select TargetProgramSelectionTitle, TargetProgramSelectionDescription from CM_PROGRAM where OrganizationID = "+Session.getInstance().programTable.getOrganizationIdString()+" and IsParentProgram = 1");
		if(data!=null && data.length>0 && data[0][0].value !=null) {
			headerTitle = data[0][0].value.toString();
			if(headerTitle!=null && headerTitle.startsWith("*"))
				headerTitle = (menuItem != null) ? menuItem.targetTitle : getString(R.string.multiprogramTitle);
		}
		if(data!=null && data.length>0 && data[0][1].value !=null) {
			headerDescription = data[0][1].value.toString();
			if(headerDescription!=null && headerDescription.startsWith("*"))
				headerDescription = (menuItem != null) ? menuItem.targetDescription : getString(R.string.multiprogramDescription);
		}

		super.setTitle4(headerTitle, 0);
		super.setSubtitle(headerDescription);
	}

	/**
	 * Code 0 shows the task's text. Code 2 reports success and records the downloaded revision.
	 * Other codes show nothing. runOnUiThread makes the close step run on the UI thread whichever
	 * thread calls back.
	 */
	@Override
	public void onSynchDone(final int message, String messageText) {
		// message 0, show message to the user
		switch(message) {
		
		case 0: {
			ToastHelper.showToastText(this, messageText, Toast.LENGTH_SHORT);
		} break;
		
		case 2: {
			//success
			ToastHelper.showToastText(this, getResources().getString(R.string.txtParticipantsRefreshed), Toast.LENGTH_SHORT);
			
			// Store the revision number and unset OIR
			StringBuffer setClause = new StringBuffer();
			// With revision 7 and program 12 this produces UPDATE CM_PROGRAM SET
			// ProgramRevisionNumber=7, OIR_ProgramRevisionNumber = 0 where ProgramID =12 and
			// OrganizationID = followed by the session organization id.
			setClause.append("UPDATE CM_PROGRAM SET");
			setClause.append(
					" ProgramRevisionNumber=" + "" + programRevisionNumber +", OIR_ProgramRevisionNumber = 0")
					.append(" where ProgramID =" +  selectedProgram.programId
					+ " and OrganizationID =" + Session.getInstance().programTable.getOrganizationIdString());

			TableGateway.executeSql(setClause.toString());
		} break;
		}
		runOnUiThread(finishRunnable);
	}
}
