/*
 * Builds an intro screen with up to four labelled entry fields, which are prefilled from the
 * newest stored seat response and checked whenever a field loses focus. On create, buildPage loads
 * the saved response, and splitSavedValues spreads it into the static DeviceInfo entry fields that
 * each new EditText reads as its starting text. The Next button checks this page's EntryRequired
 * flag and then calls goToNextPage2, which navigates first and then calls saveEntries. saveEntries
 * reuses the same DeviceInfo fields as a buffer, joins the four values with "|" and stores them
 * under the seat key, so the next visit reads them back in the same order.
 */
package com.welvelia.activities.intropages;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.welvelia.activities.common.IntroPageNavigationManager;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.html.WebViewSupport;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.EventKeys;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Session;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.GeneralUtils;
import com.welvelia.utilities.KeyValue;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Intro page that collects up to four seat entries and then moves on to the next intro page.
 */

public class GetSeatIntroPage extends BaseIntroPageActivity {
	/**
	 * Parsed from pageInfo.allFieldsTextColor in buildPage and applied to every field label and to
	 * the error text of the second field's dialog.
	 */
	int textColor;
	/**
	 * buildPage replaces this array with a new one of the same 10-character limit before the first
	 * input is made, and the first and second inputs then share that array.
	 */
	InputFilter inputFilters[] = new InputFilter[] { new InputFilter.LengthFilter(10) };
	/**
	 * The EntryRequired column for this page, as text; "0" lets Next skip the check for a
	 * non-empty field. It is assigned only when the query returns rows.
	 */
	String entryRequired;
	ScrollView scrollView;
	/**
	 * Each input stays null when its pageInfo fieldNText label is null, which is why the Next
	 * handler and saveEntries check each one for null before reading it.
	 */
	private EditText secondInput;
	private EditText thirdInput;
	private EditText fourthInput;
	private EditText firstInput;
	
	/**
	 * Shared by all four inputs; on the keyboard's Done action it scrolls the form back to the
	 * top, and returning false lets the default editor action still run.
	 */
	OnEditorActionListener editorActionListener = new OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			
			if(actionId == EditorInfo.IME_ACTION_DONE)
			{
				scrollView.scrollTo(0,0);
			}
			
			return false;
		}
	};
	

	/**
	 * Builds the seat entry form and the HTML content of the page.
	 */
	private void buildPage() {
		super.updateLayout();
		
		// Must run before any EditText is created, because each input takes its initial text from
		// the DeviceInfo entry fields this call fills.
		splitSavedValues(loadCustomerResponse());
		
		scrollView = (ScrollView) findViewById(R.id.svregister);		
		scrollView.setVisibility(View.VISIBLE);
		scrollView.setVerticalScrollBarEnabled(false);
		// Returns false only for ACTION_DOWN and consumes every other event, such as moves, so
		// finger drags do not scroll the view; the form moves only through the scrollTo call in
		// editorActionListener.
		scrollView.setOnTouchListener(new OnTouchListener() {				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction())
				{                
					case MotionEvent.ACTION_DOWN:
					return false;
				}
				return true;
			}
		});	
		
		contentLayout = (LinearLayout) findViewById(R.id.secondtextlayout);
		
		// The background resource is set first and then replaced by layoutDrawable if present,
		// otherwise by imageDrawable, so the more specific drawable wins.
		contentLayout.setBackgroundResource(backgroundImageRes);	
		if(layoutDrawable != null)
		{
			contentLayout.setBackground(layoutDrawable);
		}
		else if(imageDrawable != null)	
		{
			contentLayout.setBackground(imageDrawable);
		}
		
		final LinearLayout textlayoutGeneral = (LinearLayout) findViewById(R.id.textlayout);
		textlayoutGeneral.setVisibility(View.GONE);
		
		//Here registertextlayout will have text and Form,
		final LinearLayout registertextlayout = new LinearLayout(this);
		registertextlayout.setOrientation(LinearLayout.VERTICAL);
		// The height is the display height in dp less 113 dp, converted to pixels, which leaves
		// the rest of the screen for the surrounding layout.
		contentLayout.addView(registertextlayout,new LayoutParams(LayoutParams.MATCH_PARENT, ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 113)));
	
		// Color.parseColor throws IllegalArgumentException if the configured color string is not a
		// form it accepts.
		textColor = Color.parseColor(pageInfo.allFieldsTextColor);
		
		// to get the entry value for this current page from the db
		String sql = "Select EntryRequired from CM_INTROPAGE where IntroPageID ="+introPageId ;
		// Only the first column of the first row is read, since the query selects one column for a
		// single page id.
		KeyValue[][] rset = TableGateway.queryRows(sql);
		if(rset != null)
			entryRequired = rset[0][0].value.toString();
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				DeviceInfo.nextPressed= true;
				Boolean entry = false;
				
				// A field counts as filled when its text is not empty. For example, with first "",
				// second "", third "12" and no fourth field, entry becomes true.
				if (firstInput !=null){ 
					if(!firstInput.getText().toString().equalsIgnoreCase(""))
						entry=true;	
				}
				if (secondInput !=null){
					if(!secondInput.getText().toString().equalsIgnoreCase(""))
						entry=true;	
				}
				if (thirdInput !=null){
					if(!thirdInput.getText().toString().equalsIgnoreCase(""))
						entry=true;
				}	
				if (fourthInput !=null){
					if(!fourthInput.getText().toString().equalsIgnoreCase(""))
						entry=true;
				}
				
				// "0" means no entry is needed and the page always moves on; any other value needs
				// at least one filled field, or a toast is shown and the page stays.
				if(entryRequired.equalsIgnoreCase("0")){
					goToNextPage2();
				}
				else{
				if (!entry) {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.txtEnterAnyOneField), Toast.LENGTH_SHORT).show();
				} else {
					goToNextPage2();
				}
			}
		}
		});
		
		LinearLayout llfirstInput = new LinearLayout(this);
		llfirstInput.setGravity(Gravity.CENTER_HORIZONTAL);
		registertextlayout.addView(llfirstInput);
		llfirstInput.setPadding(0, 10, 0, 0);
		llfirstInput.setOrientation(LinearLayout.HORIZONTAL);
		
		if(pageInfo.field1Text != null){
			TextView enterfirstfield = new TextView(this);
			enterfirstfield.setText(pageInfo.field1Text);
			llfirstInput.addView(enterfirstfield);

			enterfirstfield.setTypeface(Typeface.DEFAULT_BOLD);
			enterfirstfield.setTextColor(textColor);
			enterfirstfield.setTextSize(18);
			enterfirstfield.setWidth(ScreenDims.dp2px(160));
			enterfirstfield.setPadding(ScreenDims.dp2px(10), 0, 0, 0);
			// A new array replaces the field default here; secondInput later uses this same array,
			// while the third and fourth inputs build their own.
			inputFilters = new InputFilter[1];
			inputFilters[0] = new InputFilter.LengthFilter(10);
			
			firstInput = new EditText(this);
			firstInput.setText(DeviceInfo.firstEntry);
			firstInput.setSingleLine(true);
			firstInput.setMaxLines(1);
			firstInput.setWidth(ScreenDims.dp2px(150));
			firstInput.setGravity(Gravity.CENTER_VERTICAL);
			firstInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			firstInput.setFilters(inputFilters);
			firstInput.setFocusable(true);
			firstInput.setOnEditorActionListener(editorActionListener);
			
			//If one more editText is visible then keyboard will have Next button, else have Ok button.
			if(pageInfo.field2Text != null) {
				firstInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			} else {
				firstInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}
	
			firstInput.setHeight(ScreenDims.dp2px(10));
			llfirstInput.addView(firstInput);
			firstInput.setPadding(ScreenDims.dp2px(10), 0, ScreenDims.dp2px(10), ScreenDims.dp2px(3));
			
			// A tap makes the field focusable in touch mode, moves focus to it and toggles the
			// soft keyboard through showKeyboard.
			firstInput.setOnClickListener(new View.OnClickListener(){
				
				 public void onClick(View v){
						
					 firstInput.setFocusableInTouchMode(true); 
					 firstInput.requestFocus();
					 showKeyboard();

				 }
			});
				
			firstInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

						// The check runs only when the field loses focus. The pattern must match
						// the whole text, so "" and "12" pass, while "12A" opens the error dialog.
						if(!hasFocus)
						{
							String inputText = firstInput.getText().toString();
							Pattern intPattern = Pattern.compile("[0-9]*");
							java.util.regex.Matcher intMatcher = intPattern.matcher(inputText);
							if(intMatcher.matches())
							{
								// Uppercasing leaves digits unchanged, so for text that passed the
								// digit check this only writes back the same value.
								firstInput.setText(inputText.toUpperCase());
							}
							else {
								final Dialog dialog = new Dialog(GetSeatIntroPage.this);
								dialog.setTitle(R.string.txtInvalidEntry);
								
								LinearLayout ll = new LinearLayout(GetSeatIntroPage.this);
								ll.setOrientation(LinearLayout.VERTICAL);
								ll.setGravity(Gravity.CENTER);
								
								final TextView tv = new TextView(GetSeatIntroPage.this);
								tv.setText(R.string.txtOnlyNumber);
								tv.setTextColor(Color.WHITE);
								tv.setTextSize(16);	
								tv.setPadding(0, 0, 0, ScreenDims.dp2px(20));
								tv.setGravity(Gravity.CENTER_HORIZONTAL);
								ll.addView(tv);
								
								final Button btnOk = new Button(GetSeatIntroPage.this);
								btnOk.setWidth(ScreenDims.dp2px(100));
								btnOk.setText(R.string.Ok);
								ll.addView(btnOk, new LayoutParams(ScreenDims.dp2px(100), LayoutParams.WRAP_CONTENT));
								
								// The dialog is built in code: a vertical layout holding the
								// message and an OK button, fixed at 200 by 100 dp.
								dialog.addContentView(ll, new LayoutParams(ScreenDims.dp2px(200), ScreenDims.dp2px(100)));
								dialog.show();
								
								// OK closes the dialog, clears the field and gives it focus again;
								// the empty text then passes the pattern when focus next leaves.
								btnOk.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										firstInput.setText("");
										firstInput.requestFocus();
										
									}
								});
							}
	
						}
				}
			});
		}
		
		LinearLayout llsecondInput = new LinearLayout(this);
		llsecondInput.setGravity(Gravity.CENTER_HORIZONTAL);
		registertextlayout.addView(llsecondInput);
		llsecondInput.setOrientation(LinearLayout.HORIZONTAL);

		if(pageInfo.field2Text != null){
			TextView enterfirstfield = new TextView(this);
			enterfirstfield.setText(pageInfo.field2Text);	
			llsecondInput.addView(enterfirstfield);

			enterfirstfield.setTypeface(Typeface.DEFAULT_BOLD);
			enterfirstfield.setTextColor(textColor);
			enterfirstfield.setTextSize(18);	
			enterfirstfield.setWidth(ScreenDims.dp2px(160));
			enterfirstfield.setPadding(ScreenDims.dp2px(10), 0, 0, 0);
			
			secondInput = new EditText(this);
			secondInput.setText(DeviceInfo.secondEntry);
			secondInput.setSingleLine(true);
			secondInput.setMaxLines(1);
			secondInput.setFilters(inputFilters);
			secondInput.setWidth(ScreenDims.dp2px(150));
			secondInput.setHeight(ScreenDims.dp2px(10));
			secondInput.setGravity(Gravity.CENTER_VERTICAL);
			secondInput.setFocusable(true);
			secondInput.setOnEditorActionListener(editorActionListener);
			
			// The third label also counts as absent when it is the literal text "null", so the
			// keyboard shows Done in that case too.
			if((pageInfo.field3Text != null) && !(pageInfo.field3Text.equalsIgnoreCase("null"))) {
				secondInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			} else {
				secondInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}
			
			secondInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);	
			
			llsecondInput.addView(secondInput);
			secondInput.setPadding(ScreenDims.dp2px(10), 0, ScreenDims.dp2px(10), ScreenDims.dp2px(3));
			
			secondInput.setOnClickListener(new View.OnClickListener(){
				
				 public void onClick(View v){
						
					 secondInput.setFocusableInTouchMode(true); 
					 secondInput.requestFocus();
					 showKeyboard();
				 }
			});
			
	
			secondInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
	
						if(!hasFocus)
						{
							String inputText = secondInput.getText().toString();
							// Letters only: "ab" passes and is written back as "AB", while "a1"
							// opens the dialog with the letters-only message.
							Pattern intPattern = Pattern.compile("[a-zA-Z]*");
							java.util.regex.Matcher intMatcher = intPattern.matcher(inputText);
							if(intMatcher.matches())
							{
								secondInput.setText(inputText.toUpperCase());
							}
							else {
								final Dialog dialog = new Dialog(GetSeatIntroPage.this);
								dialog.setTitle(R.string.txtInvalidEntry);
										
								LinearLayout ll = new LinearLayout(GetSeatIntroPage.this);
								ll.setOrientation(LinearLayout.VERTICAL);
								ll.setGravity(Gravity.CENTER);
										
								final TextView tv = new TextView(GetSeatIntroPage.this);
								tv.setText(R.string.txtOnlyCharacters);
								tv.setTextColor(textColor);
								tv.setTextSize(16);	
								tv.setPadding(0, 0, 0, ScreenDims.dp2px(20));
								tv.setGravity(Gravity.CENTER_HORIZONTAL);
								ll.addView(tv);											
										
								final Button btnOk = new Button(GetSeatIntroPage.this);
								btnOk.setWidth(100);
								btnOk.setText(R.string.Ok);
								ll.addView(btnOk, new LayoutParams(ScreenDims.dp2px(100), LayoutParams.WRAP_CONTENT));
								
								dialog.addContentView(ll, new LayoutParams(ScreenDims.dp2px(200), ScreenDims.dp2px(100)));
								dialog.show();
								
								btnOk.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										secondInput.setText("");
										secondInput.requestFocus();
									}
								});
							}
	
						}
					}
				});
			
			secondInput.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					
					if (keyCode == EditorInfo.IME_ACTION_NEXT) {
						String inputText = secondInput.getText().toString();
						secondInput.setText(inputText.toUpperCase());
					}	
					
					return false;
				}
			});

		}
		
		LinearLayout llthirdInput = new LinearLayout(this);
		llthirdInput.setGravity(Gravity.CENTER_HORIZONTAL);
		registertextlayout.addView(llthirdInput);
		llthirdInput.setOrientation(LinearLayout.HORIZONTAL);

		// The third field follows the same pattern as the first two but accepts letters and
		// digits, has its own 10-character filter, and shows Next only when a fourth label exists
		// that is not the text "null".
		if(pageInfo.field3Text != null){
			TextView entersecondfield = new TextView(this);
			entersecondfield.setText(pageInfo.field3Text);
			llthirdInput.addView(entersecondfield);

			entersecondfield.setTypeface(Typeface.DEFAULT_BOLD);
			entersecondfield.setTextColor(textColor);
			entersecondfield.setTextSize(18);
			entersecondfield.setWidth(ScreenDims.dp2px(160));
			entersecondfield.setPadding(ScreenDims.dp2px(10), 0, 0, 0);
			
			InputFilter inputFilters2[] = new InputFilter[1];
			inputFilters2[0] = new InputFilter.LengthFilter(10);
			thirdInput = new EditText(this);
			thirdInput.setText(DeviceInfo.thirdEntry);
			thirdInput.setSingleLine(true);
			thirdInput.setMaxLines(1);
			thirdInput.setFilters(inputFilters2);
			thirdInput.setWidth(ScreenDims.dp2px(150));
			thirdInput.setHeight(ScreenDims.dp2px(10));
			thirdInput.setGravity(Gravity.CENTER_VERTICAL);
			thirdInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			thirdInput.setFocusable(true);
			thirdInput.setOnEditorActionListener(editorActionListener);
			
			if((pageInfo.field4Text != null) && !(pageInfo.field4Text.equalsIgnoreCase("null"))) {
				thirdInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			} else {
				thirdInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}
			
			llthirdInput.addView(thirdInput);
			thirdInput.setPadding(ScreenDims.dp2px(10), 0, ScreenDims.dp2px(10), ScreenDims.dp2px(3));
			
			thirdInput.setOnClickListener(new View.OnClickListener(){
				
				 public void onClick(View v){
						
					 thirdInput.setFocusableInTouchMode(true); 
					 thirdInput.requestFocus();
					 showKeyboard();
				 }
			});
			
	
			thirdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
	
						if(!hasFocus)
						{
							String inputText = thirdInput.getText().toString();
							// The pattern allows letters and digits, so "a1b" passes and becomes
							// "A1B", while "a-1" opens the dialog.
							Pattern intPattern = Pattern.compile("[a-zA-Z0-9]*");
							java.util.regex.Matcher intMatcher = intPattern.matcher(inputText);
							if(intMatcher.matches())
							{
								thirdInput.setText(inputText.toUpperCase());
							}
							else { 
								final Dialog dialog = new Dialog(GetSeatIntroPage.this);
								dialog.setTitle(R.string.txtInvalidEntry);
									
								LinearLayout ll = new LinearLayout(GetSeatIntroPage.this);
								ll.setOrientation(LinearLayout.VERTICAL);
								ll.setGravity(Gravity.CENTER);
									
								final TextView tv = new TextView(GetSeatIntroPage.this);
								tv.setText(R.string.txtOnlyDigitsCharacters);
								tv.setTextColor(Color.WHITE);
								tv.setTextSize(16);	
								tv.setPadding(0, 0, 0, ScreenDims.dp2px(20));
								tv.setGravity(Gravity.CENTER_HORIZONTAL);
								ll.addView(tv);											
									
								final Button btnOk = new Button(GetSeatIntroPage.this);
								btnOk.setWidth(ScreenDims.dp2px(100));
								btnOk.setText(R.string.Ok);
								ll.addView(btnOk, new LayoutParams(ScreenDims.dp2px(100), LayoutParams.WRAP_CONTENT));
								
								dialog.addContentView(ll, new LayoutParams(ScreenDims.dp2px(200), ScreenDims.dp2px(100)));
								dialog.show();
								
								btnOk.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										thirdInput.setText("");
										thirdInput.requestFocus();
									}
								});
							}
	
							
						}
					}
				});
			
			thirdInput.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					
					if (keyCode == EditorInfo.IME_ACTION_NEXT) {	
						String inputText = thirdInput.getText().toString();
						thirdInput.setText(inputText.toUpperCase());
					}	
					
					return false;
				}
			});

		}
		
		LinearLayout llfourthInput = new LinearLayout(this);
		llfourthInput.setGravity(Gravity.CENTER_HORIZONTAL);
		registertextlayout.addView(llfourthInput);
		llfourthInput.setOrientation(LinearLayout.HORIZONTAL);
		
		if(pageInfo.field4Text != null){
			TextView enterfirstfield = new TextView(this);
			enterfirstfield.setText(pageInfo.field4Text);
			llfourthInput.addView(enterfirstfield);

			enterfirstfield.setTypeface(Typeface.DEFAULT_BOLD);
			enterfirstfield.setTextColor(textColor);
			enterfirstfield.setTextSize(18);
			enterfirstfield.setWidth(ScreenDims.dp2px(160));
			enterfirstfield.setPadding(ScreenDims.dp2px(10), 0, 0, 0);
			InputFilter inputFilters2[] = new InputFilter[1];
			inputFilters2[0] = new InputFilter.LengthFilter(10);
		
			// The fourth field is numeric and has no focus-change check, so only its number input
			// type and 10-character filter limit what is entered.
			fourthInput = new EditText(this);
			fourthInput.setText(DeviceInfo.fourthEntry);
			fourthInput.setSingleLine(true);
			fourthInput.setMaxLines(1);
			fourthInput.setWidth(ScreenDims.dp2px(150));
			fourthInput.setOnEditorActionListener(editorActionListener);

			View v = fourthInput.focusSearch(View.FOCUS_DOWN);
			if(v == null) {
				fourthInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			} else {
				fourthInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}
			
			fourthInput.setHeight(10);
			fourthInput.setGravity(Gravity.CENTER_VERTICAL);
			fourthInput.setFilters(inputFilters2);
			fourthInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			llfourthInput.addView(fourthInput);
			fourthInput.setPadding(ScreenDims.dp2px(10), 0, ScreenDims.dp2px(10), ScreenDims.dp2px(3));
			fourthInput.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v){
						
					 fourthInput.setFocusableInTouchMode(true); 
					 fourthInput.requestFocus();
					 showKeyboard();
				}
				
			});
		}
		
			try
			{			
				 // Loads the page's HTML record, prepares it for the current program, and loads
				 // the file path into a web view below the form. Any exception in this step is
				 // caught and ignored, so the form still shows without the web view.
				 HtmlPage ci = new ContentRecord(pageInfo.htmlPageId);
				 if(ci != null)
				 {			 
					 WebViewSupport wvs = new WebViewSupport();
					 WebView wv =  wvs.getConfiguredWebView(GetSeatIntroPage.this, false, true);
					 wv.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
					 String fullHtmlPath = "file://" + ci.prepareHtml(GetSeatIntroPage.this, Session.getInstance().getProgramId());
					 wv.loadUrl(fullHtmlPath);
					 registertextlayout.addView(wv,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));				
				 }
			 }
			 catch (Exception e) {
				
			}
			// The result of showing the banner is kept in the inherited isLoaded field.
			isLoaded = super.showBannerForScreen(pageInfo.showBanner, 0L);
			
			// About 500 ms after the page is built, trackPageExit runs on the timer's own thread;
			// cancelling the timer afterwards ends that thread.
			Timer exitScreenTimer = new Timer();
			exitScreenTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					GetSeatIntroPage.super.trackPageExit();
					exitScreenTimer.cancel();
				}
			}, 500);
	}

	/**
	 * To split the input values and assign it to respective EditText 
	 * @param response 
	 */
	private void splitSavedValues(String response) {
		// All four entries are cleared first, so any position missing from the response stays ""
		// and no value from an earlier page survives.
		DeviceInfo.firstEntry = "";
		DeviceInfo.secondEntry = "";
		DeviceInfo.thirdEntry = "";
		DeviceInfo.fourthEntry = "";
		
		if (response != null){
			// Values are split on "|" in field order. For example, if "12|AB" gives two values,
			// the first entry is "12", the second is "AB", and the third and fourth stay "".
			String[] values = GeneralUtils.split(response, "|");
			
			int length = values.length;
			if(length>0) {
				DeviceInfo.firstEntry = values[0] == null ? "" : values[0];
			}
			if(length>1) {
				DeviceInfo.secondEntry = values[1] == null ? "" : values[1];
			}
			if(length>2) {
				DeviceInfo.thirdEntry = values[2] == null ? "" : values[2];
			}
			if(length>3) {
				DeviceInfo.fourthEntry = values[3] == null ? "" : values[3];
			}
		}
	}
	
	/**
	 * Takes the newest response stored under the seat key for the current program, ordered by
	 * descending CustomerResponseID, and returns its first column, or null when no row exists.
	 */
	public static String loadCustomerResponse() {
		
		String SELECT_LAST_RESPONSE = 
			"SELECT VALUE FROM OA_CUSTOMERRESPONSE" +
			" WHERE NAME = '" + EventKeys.SEAT_KEY + "'" +
			" AND PROGRAMID = " + Session.getInstance().getValidProgramId() +
			" ORDER BY CustomerResponseID DESC";
		
		KeyValue[][] rows = TableGateway.queryRows(SELECT_LAST_RESPONSE);
		return (rows == null || rows.length == 0 ) ? null : rows[0][0].value.toString();
	}

	private void goToNextPage2() {	
		
		if(DeviceInfo.introFlag)
			DeviceInfo.introFlag=false;		
		
		// The next intro entry is pushed, then the page id held by IntroPageNavigationManager is
		// checked against its effective date window. If the query returns null, the following
		// entry is pushed once more and its screen type is used instead.
		int pageName = IntroPageNavigationManager.pushScreenReturnType(IntroPageNavigationManager
				.getNextIntroPageDicEntry());
		String query = "select *from CM_INTROPAGE WHERE (EffectiveFromDate is NULL OR date(EffectiveFromDate) <= date('now', 'localtime')) AND (EffectiveToDate is NULL OR date(EffectiveToDate) >= date('now', 'localtime')) AND IntroPageID="+IntroPageNavigationManager.introPageID;
		KeyValue[][] rset = TableGateway.queryRows(query);
		if(rset == null) {
			pageName = IntroPageNavigationManager.pushScreenReturnType(IntroPageNavigationManager
					.getNextIntroPageDicEntry());
		}
	
		// goToPage runs before the slide transition is set and before the entries are saved;
		// saveEntries still reads the inputs of this activity.
		goToPage(pageName);		
		GetSeatIntroPage.this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
		
		// Screen type 5 also clears the session's pendingScreenData.
		if(pageName == 5){
			Session session = Session.getInstance();
			session.pendingScreenData = null;
		}
		saveEntries();	
	}

	private void showKeyboard() {	
		// toggleSoftInput with SHOW_FORCED and HIDE_IMPLICIT_ONLY shows the keyboard when it is
		// hidden and hides it when it is showing.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}	
	
	/**
	 * To do SQL operations for updating the CUSTOMERRESPONSE table
	 */
	protected void saveEntries() {
		
		Session session = Session.getInstance();
		String response;
		Boolean entry = false;
		
		//Resetting the DeviceInfo attributes to empty string
		DeviceInfo.firstEntry = "";
		DeviceInfo.secondEntry = "";
		DeviceInfo.thirdEntry = "";
		DeviceInfo.fourthEntry = "";
		
		//Getting the inputs from the EdiText component for saving to table 
		if (firstInput !=null){ 
			if(!firstInput.getText().toString().equalsIgnoreCase("")){
				DeviceInfo.firstEntry = firstInput.getText().toString();
				entry = true;
			}
		}
		if (secondInput !=null){
			if(!secondInput.getText().toString().equalsIgnoreCase("")){
				DeviceInfo.secondEntry = secondInput.getText().toString();
				entry = true;
			}
		}
		if (thirdInput !=null){
			if(!thirdInput.getText().toString().equalsIgnoreCase("")){
				DeviceInfo.thirdEntry = thirdInput.getText().toString();
				entry = true;
			}
		}
		if (fourthInput !=null){
			if(!fourthInput.getText().toString().equalsIgnoreCase("")){
				DeviceInfo.fourthEntry = fourthInput.getText().toString();
				entry = true;
			}
		}

		// Always four segments in field order, matching what splitSavedValues reads back. For
		// example, first "12" and third "A1" with the rest empty give "12||A1|".
		response = DeviceInfo.firstEntry + "|" + DeviceInfo.secondEntry + "|" + DeviceInfo.thirdEntry + "|" + DeviceInfo.fourthEntry;
		
		// Nothing is written when every field is empty, so the newest stored response stays in
		// place and will prefill the form on the next visit.
		if(entry){
			CustomerResponseStore.saveOrUpdateResponse(EventKeys.SEAT_KEY, response,
						session.getValidProgramId(), false);
		}
	
		// The banner view's id is recorded as a separate response under the banner key whenever a
		// banner image view exists.
		if(bannerImageView != null){
			CustomerResponseStore.saveResponseNotSent(EventKeys.BANNER_VIEW_KEY, Long.toString(bannerImageView.getId()));
		}	        		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base activity is created first so that the views buildPage looks up and the
		// inherited page fields it reads are ready.
		super.onCreate(savedInstanceState);
		buildPage();
	}
}
