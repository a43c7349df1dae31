/*
 * Shows a registration intro page: optional upper and lower HTML sections, with form fields placed
 * at fixed coordinates from an XML config. updateLayout reads that config into the static
 * introConfig, loads saved answers into a CustomerInfo, and may re-register a saved email. It then
 * builds the web content and form fields and sets button state. Edits are written into the
 * CustomerInfo and saved as each field is left or confirmed. An email field is validated and, when
 * the config is enabled, registered through LiveFeedSender. The activity sets itself as
 * navigationGate, so isRentalPending saves and sends the answers before the page can move on. An
 * HTML "gotoNextPage" command goes through the same check.
 */
package com.welvelia.activities.intropages;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.html.WebViewSupport;
import com.welvelia.activities.common.html.XCOHTMLCommand;
import com.welvelia.activities.common.html.XCOHTMLCommandConsumer;
import com.welvelia.activities.common.html.XCOHTMLPageURLRequestHandler;
import com.welvelia.activities.common.html.XCOJavascript;
import com.welvelia.activities.intropages.customer.CustomerInfo;
import com.welvelia.activities.intropages.customer.IntroSection;
import com.welvelia.activities.intropages.customer.ItemHolder;
import com.welvelia.activities.intropages.customer.TextEntry;
import com.welvelia.activities.live.LiveFeedSender;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.ItemDetails;
import com.welvelia.model.Session;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.ParticipantDao;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.xml.RegisterConfigXmlHandler;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.AndroidVersion;
import com.welvelia.utilities.AppUtils;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.xml.XmlFeedLoader;

import java.io.File;
import java.util.Vector;

public class RegisterIntroPage extends BaseIntroPageActivity implements XCOHTMLCommandConsumer, RentalSessionCheck
{
	private static final String TAG = RegisterIntroPage.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; read by addFormFields, updateLayout,
     * registerParticipant and the email handler, and guarded against null in some places but not
     * all.
     */
    public static IntroSection introConfig;
    private HtmlPage contentSource;
    private LinearLayout textLayout, paddedContent;
    private RelativeLayout newTextLayout;
	private ProgressDialog progressDialog;
	/**
	 * Height in dp of the upper HTML section, added to every form field's top margin so the fields
	 * sit below it; 0 when there is no upper section.
	 */
	private int topOffset = 0;
	/**
	 * Holds the form answers keyed by caption; every edit path updates it and calls saveToDb.
	 */
	private CustomerInfo formData = new CustomerInfo();
	/**
	 * Only views whose holder flag is set; updateButtons shows or hides exactly these.
	 */
	private Vector<View> fieldViews = new Vector<View>();
	private Session settings = Session.getInstance();
	/**
	 * Set once an email resolves to a participant id; the privacy toggle sends nothing while it is
	 * null.
	 */
	private ItemDetails currentParticipant = null;
	private LiveFeedSender liveRegistrar = new LiveFeedSender();
	/**
	 * When true the tour button is used instead of the next button, and focusing a field does not
	 * hide the next button.
	 */
	protected boolean isPrivate = false;
	/**
	 * The edit box last touched and not yet confirmed; saveActiveField saves it when another box
	 * is touched or the page is left.
	 */
	private EditText activeEditText;
	  
	/**
	 * Adds the upper HTML section, topOffset dp high, into aLayout; any exception leaves the
	 * layout without that section.
	 */
	private void addWebContent(LinearLayout aLayout)
	{
	    try
		{
     	    this.contentSource = new ContentRecord(pageInfo.upperHtmlPageId);
     	   if (contentSource != null)
		   {
	    		WebView webView = new WebViewSupport().getConfiguredWebView(this, false, true);
	    		if (AndroidVersion.isAtLeastApi(11))
	    		{
	    			webView.setLayerType(1, null);
	    		}
	    		
	    		String contentLocation = this.contentSource.prepareHtml(this, Session.getInstance().getProgramId());
	
	    		XCOJavascript javaScript = new XCOJavascript();
	    		// Writes a JavaScript include for the page, passing topOffset and the display
	    		// width along with page and settings values, before the HTML is loaded.
	    		javaScript.createJavascriptGeneralIncludeFile(this, this.contentSource, appSettings, topOffset, ScreenDims.DEVICE_DISPLAY_WIDTH_DIP, pageInfo.targetTitle, pageInfo.targetDescription, SystemSettings.isOptionSelected(), settings.geofenceState);
	
	    		webView.loadUrl("file://" + String.valueOf(contentLocation));
	    		
	    		ViewGroup.LayoutParams webViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(topOffset));
	    		aLayout.addView(webView, webViewParams);
		   }
		   else
		   {
			   TextView textBox = new TextView(this);
			   ViewGroup.LayoutParams labelParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenDims.dp2px(topOffset));
			   aLayout.addView(textBox, labelParams);
		   }
		}
		catch (Exception exception)
		{}
	}
	
	/**
	 * Adds the lower HTML section with padding dp above it, its height wrapping the content; any
	 * exception leaves the layout without it.
	 */
	private void addPaddedWebContent(LinearLayout aLayout, int padding)
	{		
		aLayout.setPadding(0, ScreenDims.dp2px(padding), 0, 0);
		
	    try
		{
     	    this.contentSource = new ContentRecord(pageInfo.htmlPageId);
     	    if (contentSource != null)
		    	{
     	    	    // Images are copied before prepareHtml so that the prepared page can refer to
     	    	    // them.
     	    	    if (contentSource != null && contentSource.imageList != null)
           	    	{
           	    	    ImageAssetLoader imageLoader = new ImageAssetLoader(RegisterIntroPage.this);
           	            imageLoader.copyImageList(contentSource.imageList);
           	    	}
	    	    
	    		WebView webView = new WebViewSupport().getConfiguredWebView(this, false, true);
	    		// The handler is given this activity, which implements XCOHTMLCommandConsumer, so
	    		// page commands can reach xcoHTMLCommandExecute.
	    		webView.setWebViewClient(new XCOHTMLPageURLRequestHandler(this, this));
	    		String contentLocation = this.contentSource.prepareHtml(this, Session.getInstance().getProgramId());
	
	    		XCOJavascript javaScript = new XCOJavascript();
	    		javaScript.createJavascriptGeneralIncludeFile(this, this.contentSource, appSettings, 0, ScreenDims.DEVICE_DISPLAY_WIDTH_DIP, pageInfo.targetTitle, pageInfo.targetDescription, SystemSettings.isOptionSelected(), settings.geofenceState);
	
	    		webView.loadUrl("file://" + String.valueOf(contentLocation));
	    		
	    		ViewGroup.LayoutParams webViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    		aLayout.addView(webView, webViewParams);
		    	}
		    	else
		    	{
		    		TextView textBox = new TextView(this);
		    		ViewGroup.LayoutParams labelParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    		aLayout.addView(textBox, labelParams);
		    	}
		}
		catch (Exception exception)
		{}
	}

	/**
	 * Places a label for each choice with an entry and an edit box or toggle for each choice with
	 * a detail, all aligned to the parent's top left with dp margins. padding shifts them down
	 * below the upper section. Returns at once when there is no config or no choices.
	 */
	private void addFormFields(RelativeLayout layout, int padding)
	{
		if (introConfig == null || introConfig.choices == null || introConfig.choices.size() == 0) return;
		
		// The text colour comes from introConfig.title, which must parse with Color.parseColor,
		// such as "#RRGGBB".
		int textColor = Color.parseColor(introConfig.title);
		for (int i=0; i<introConfig.choices.size(); i++)
		{
			ItemHolder holder = introConfig.choices.elementAt(i);
			if (holder.entry != null)
			{
				TextView label = new TextView(this);
				label.setText(holder.entry.text);
				// A label font size of 0 means the config-wide maxLength is used as the font size.
				int fontSize = holder.entry.fontSize == 0 ? introConfig.maxLength : holder.entry.fontSize;
				label.setTextSize(fontSize);
				label.setTextColor(textColor);
				// Label width and height are used as raw pixels, while the x and y margins below
				// go through dp2px.
				label.setWidth(holder.entry.width);
				label.setHeight(holder.entry.height);
				RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
				labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				labelParams.leftMargin = ScreenDims.dp2px(holder.entry.x);
				labelParams.topMargin = ScreenDims.dp2px(holder.entry.y + padding);
				layout.addView(label, labelParams);
				addConditionalView(holder, label);
			}
			
			if (holder.detail != null)
			{
				// detail.text picks the control: "TEXT" gives an edit box and "BOOL" a toggle; any
				// other value adds no control.
				if (holder.detail.text.equalsIgnoreCase("TEXT"))
				{
					EditText editBox = new EditText(this);
					String currentValue = formData.getField(holder.detail.caption);
					if (currentValue != null)
					{
						editBox.setText(currentValue);
					}
					
					// As with labels, a lines value of 0 falls back to introConfig.maxLength as
					// the font size.
					int fontSize = holder.detail.lines == 0 ? introConfig.maxLength : holder.detail.lines;
					editBox.setTextSize(fontSize);
					editBox.setTextColor(textColor);
					int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL;
						 if (holder.detail.caption.equalsIgnoreCase("EA")) 
						 {
							 inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
						 }
						 else if (holder.detail.caption.equalsIgnoreCase("FN") || holder.detail.caption.equalsIgnoreCase("LN")) 
						 {
							 inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
						 }
						 
						 // This is a separate if, so a "PN" caption gets a number-only input
						 // whatever the branch above chose.
						 if (holder.detail.caption.equalsIgnoreCase("PN")) 
						 {
							 inputType = InputType.TYPE_CLASS_NUMBER;
						 }
					editBox.setInputType(inputType);
					editBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
					editBox.setSingleLine(true);
					
					editBox.setTag(holder.detail);
					
					// The box is detail.right dp wide and detail.bottom + 10 dp high; its top is 5
					// dp above detail.top plus padding, so top 100 with padding 50 places it at
					// 145 dp.
					RelativeLayout.LayoutParams editBoxParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(holder.detail.right), ScreenDims.dp2px(holder.detail.bottom+10));
					editBoxParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					editBoxParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					editBoxParams.leftMargin = ScreenDims.dp2px(holder.detail.left);
					editBoxParams.topMargin = ScreenDims.dp2px(holder.detail.top - 5 + padding);
					layout.addView(editBox, editBoxParams);
					addConditionalView(holder, editBox);
					
					editBox.setOnTouchListener(new View.OnTouchListener()
					{
						public boolean onTouch(View view, MotionEvent event)
						{
							// Only the press starts this; switching to another box first saves the
							// old one, so a value typed without pressing Done is not lost.
							if (event.getAction() == MotionEvent.ACTION_DOWN)
							{
								EditText editBox = (EditText)view;
								editBox.setCursorVisible(true);
								if (editBox != activeEditText && activeEditText != null)
								{
									saveActiveField();
								}
								activeEditText = editBox;
								if (!isPrivate)
								{
									nextButton.setVisibility(View.INVISIBLE);
								}
							}
							// Returning false lets the edit box still take focus and open the
							// keyboard.
							return false;
						}
					});				
					
					editBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
					{
						public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
						{
							// Done, or an action id of 0, saves the field; other actions are
							// ignored.
							boolean shouldSave = (actionId == EditorInfo.IME_ACTION_DONE || actionId == 0);
							if (shouldSave) 
							{
								EditText editBox = (EditText)view;
								TextEntry entry = (TextEntry)view.getTag();
		                    	String value = view.getText().toString();
		                    	activeEditText = null;
		                    	if (value != null && value.length() > 0)
		                    	{
			                    	String caption = entry.caption;
									// Any caption other than "EA" is saved and sent to the
									// responses at once with no validation.
									if (!caption.equalsIgnoreCase("EA"))
									{
										formData.setField(caption, value);
										formData.saveToDb();
										formData.updateResponses(settings.getProgramId());
										updateButtons();
										return false;
									}
									if (validateEmailField(editBox))
									{
										formData.setField(caption, value);
										// With the config disabled a valid email is only stored;
										// with it enabled it must also register, or the code below
										// clears it.
										if (!introConfig.enabled)
										{
											formData.saveToDb();
											formData.updateResponses(settings.getProgramId());
											updateButtons();
											return false;
										}
										if (registerParticipant(value))
										{
											updateButtons();
											return false;
										}
									}
		                    	}
		                    	// empty, invalid or unregistered input clears the field
		                    	editBox.setText("");
		                    	editBox.requestFocus();
		                    	formData.setField(entry.caption, null);
		                    	formData.saveToDb();
		                    	updateButtons();
							}
							
							return false;
						}
					});					
				}
				else if (holder.detail.text.equalsIgnoreCase("BOOL"))
				{
					ToggleButton toggle = new ToggleButton(this);
					toggle.setTextOff(getResources().getString(R.string.txtRegisterToggleOff));
					toggle.setTextOn(getResources().getString(R.string.txtRegisterToggleOn));
					toggle.setChecked(formData.isSubscribed(holder.detail.caption));
					Log.i(TAG, "Privacy toggle value:" + formData.isSubscribed(holder.detail.caption));
					toggle.setTag(holder.detail);
					
					RelativeLayout.LayoutParams toggleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					toggleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					toggleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					toggleParams.leftMargin = ScreenDims.dp2px(holder.detail.left-4);
					toggleParams.topMargin = ScreenDims.dp2px(holder.detail.top - 5 + padding);
					layout.addView(toggle, toggleParams);
					addConditionalView(holder, toggle);
					
					toggle.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
		                    ToggleButton button = (ToggleButton)view;
		                    boolean isActive = button.isChecked(); 
		                    // The choice is stored under "PR" only after the live feed send
		                    // reports success; otherwise formData is left unchanged while the
		                    // toggle keeps its new state.
		                    if (currentParticipant != null && liveRegistrar.sendLiveFeed(RegisterIntroPage.this, currentParticipant.participantId, isActive))
		                    {
		                    	formData.setSubscribed("PR", isActive);
								formData.saveToDb();
		                    }
						}
					});				
				}
			}
		}
				
		updateButtons();
	}

	/**
	 * Records the view for show and hide only when the choice's flag value is true.
	 */
	private void addConditionalView(ItemHolder input, View output)
	{
		if (input.flag.value) fieldViews.add(output);
	}
	
	/**
	 * Saves the active box into formData, storing null for an empty value. Returns false only when
	 * the box has the "EA" caption and a non-empty value that fails validation; that value is
	 * cleared and then stored as null.
	 */
	private boolean saveActiveField()
	{
		boolean isValid = true;
		if (activeEditText != null)
		{
			TextEntry entry = (TextEntry)activeEditText.getTag();
         	String value = activeEditText.getText().toString();
         	if (value != null && value.length() > 0 && (entry.caption.equalsIgnoreCase("EA") && !validateEmailField(activeEditText)))
         	{
         		isValid = false;
         		value = "";
         		activeEditText.setText("");
         	}
         	
                   	formData.setField(entry.caption, value != null && value.length() > 0 ? value : null);
                   	formData.saveToDb();
                   	formData.updateResponses(settings.getProgramId());
		}
		
		return isValid;
	}
	
	/**
	 * True when the cached config XML for introPageId does not exist; an exception also leaves the
	 * result true.
	 */
	public static boolean isConfigAbsent(long introPageId)
	{
		boolean isResult = true;
	   	String filename = CacheDirs.htmlDir + "introPageConfigData_" + introPageId + ".xml";
	   	try
	   	{
	   		File assetFile = new File(filename);
	   		boolean isPresent = assetFile.exists();
	       	isResult = !isPresent;
	   	}
	   	catch (Exception exception)
	   	{
	   		exception.printStackTrace();
	   		Log.e(TAG, "Error parsing Register form xml:" + filename);
	   	}	  
	   	
		return isResult;
	}
	
	/**
	 * On failure shows the invalid-email dialog, so every caller that gets false has already told
	 * the user.
	 */
	private boolean validateEmailField(EditText aTextField)
	{
		boolean isValid = true;
		if (!AppUtils.isValidEmail(aTextField.getText()))
		{
			this.showDialogFromResource(R.string.txtInvalidEmailTitle, getResources().getString(R.string.txtEnterValidEmail));
			isValid = false;
		}
		
		return isValid;
	}

	/**
	 * Runs the registration call on the calling thread between showing and dismissing a progress
	 * dialog. Success needs both a true result and a participant id other than 0 for the email; it
	 * then loads that participant into formData.
	 */
	private boolean registerParticipant(String anEmail)
	{
		boolean isOk = false;
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.txtRegistering));
		progressDialog.show();		
		boolean isRegistered = liveRegistrar.refreshLiveNews(this, anEmail);
		progressDialog.dismiss();
        if (!isRegistered)
        {
        	showDialogFromResource(R.string.txtRegistrationEmailTitle, "Failure:" + settings.errorMessage);
        }
        else
        {
        	long id = ParticipantDao.findParticipantIdByEmail(settings.getProgramId(), anEmail);
        	if (id != 0)
        	{
        		currentParticipant = new ParticipantDao(id);
        		formData.loadFrom(currentParticipant);
        		isOk = true;
        	}
        	else
        	{
        		String msg = introConfig.label.replaceFirst("[*]", "<" + anEmail + ">");
        		showDialogFromResource(R.string.txtRegistrationEmailTitle, msg);
        	}
        }
        
        return isOk; 
	}

	/**
	 * Chooses one of three states: next and done both hidden when the page suppresses them;
	 * registered users see the flagged fields refilled and the done or next button; others have
	 * the flagged fields hidden. The returned flag is true only in the registered case.
	 */
	private boolean updateButtons()
	{
		boolean isShaded = false;
		
		Button tourButton = (Button)findViewById(R.id.ipTourBtn);
		tourButton.setText(R.string.txtDone);

		
		if (pageInfo.isSuppressNextOrDone()) 
		{
			tourButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			isShaded = false;
		}
		else if (SystemSettings.isUserRegistered())
		{
			showFieldValues();
			if (this.isPrivate)
			{
				tourButton.setVisibility(View.VISIBLE);
			}
			else
			{
				nextButton.setVisibility(View.VISIBLE);
			}
			isShaded = true;
		}
		else
		{
			hideFormFields();
			if (this.isPrivate)
			{
				tourButton.setVisibility(View.INVISIBLE);
			}
			else
			{
				nextButton.setVisibility(View.VISIBLE);
			}
			isShaded = false;
		}
		
		return isShaded;
	}
	
	/**
	 * Refills each flagged view from formData so it shows the latest saved answers, using the
	 * caption kept in its tag.
	 */
	private void showFieldValues()
	{
		for (int i=0; i<fieldViews.size(); i++)
		{
			View field = fieldViews.elementAt(i);
			field.setVisibility(View.VISIBLE);
			if (field instanceof ToggleButton)
			{
				ToggleButton toggle = (ToggleButton)field;
				TextEntry entry = (TextEntry)field.getTag();
				toggle.setChecked(formData.isSubscribed(entry.caption));
			}
			else if (field instanceof EditText)
			{
				EditText editBox = (EditText)field;
				TextEntry entry = (TextEntry)field.getTag();
				editBox.setText(formData.getField(entry.caption));
			}
		}
	}	

	private void hideFormFields()
	{
		for (int i=0; i<fieldViews.size(); i++)
		{
			View field = fieldViews.elementAt(i);
			field.setVisibility(View.INVISIBLE);
		}
	}
	
   /**
    * Parses the cached config XML when it exists, with a RegisterConfigXmlHandler given this
    * activity; a missing file or a parse error leaves introConfig as it was.
    */
   private void loadIntroConfig()
   {
	   	String filename = CacheDirs.htmlDir + "introPageConfigData_" + introPageId + ".xml";
	   	try
	   	{
	   		File assetFile = new File(filename);
	   		boolean isPresent = assetFile.exists();
	       	if (isPresent)
	       	{
		   		XmlFeedLoader feedLoader = new XmlFeedLoader();
		   		feedLoader.parse(filename, new RegisterConfigXmlHandler(this), this);
	       	}
	   	}
	   	catch (Exception exception)
	   	{
	   		exception.printStackTrace();
	   		Log.e(TAG, "Error parsing Register form xml:" + filename);
	   	}	   	
   }

   /**
    * Used as the navigation check: the page may move on only when the active field is valid, and
    * then all answers are saved and sent.
    */
   @Override
   public boolean isRentalPending()
   {
	   	boolean isOk = saveActiveField();
	   	if (isOk)
	   	{
	   	    this.formData.saveToDb();
	   	    this.formData.sendResponses(settings.getProgramId());
	   	}
	   	
	   	return isOk;
   }
   
   @Override
	public void updateLayout()
	{		
		super.updateLayout();
		// Makes navigation go through isRentalPending on this page.
		navigationGate = this;
	    
	    // The config and saved answers must be loaded before the fields are built, since
	    // addFormFields reads introConfig and formData.
	    this.loadIntroConfig();
	    this.formData.load();
	    
	    if (SystemSettings.isUserRegistered() && RegisterIntroPage.introConfig != null && RegisterIntroPage.introConfig.enabled)
	    {
	    	// Re-registers the saved email when a registered user opens the page, then looks up
	    	// the participant and seeds "PR" from the participant's privacy setting.
	    	registerParticipant(formData.getField("EA"));
	    	long id = ParticipantDao.findParticipantIdByEmail(settings.getProgramId(), formData.getField("EA"));
	    	if (id != 0)
	    	{
	    		currentParticipant = new ParticipantDao(id);
	    		Log.i(TAG, "Participant:" + currentParticipant.displayName + " Is private:" + currentParticipant.isParticipantInfoPrivate);
	    		formData.setSubscribed("PR", currentParticipant.isParticipantInfoPrivate);
	    	}
	    	
	    }

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.txtLoadingImages));
		progressDialog.show();
		
	    newTextLayout = (RelativeLayout)findViewById(R.id.newtextlayout);
	    textLayout = (LinearLayout)findViewById(R.id.textlayout);
	    
	    topOffset = 0;
	    if (pageInfo.upperHtmlPageId != 0)
	    {
	    	// An upper section height of 0 falls back to 50 dp, so the fields start at least 50 dp
	    	// down when an upper page exists.
	    	topOffset = (pageInfo.upperHtmlSectionHeight == 0) ? 50 : pageInfo.upperHtmlSectionHeight;
			addWebContent(textLayout);
	    }
	    else if (pageInfo.htmlPageId != 0)
	    {
	    	// With only a lower page, it fills textLayout directly with no padding.
	    	addPaddedWebContent(textLayout, 0);
	    }
	    
	    addFormFields(newTextLayout, topOffset);
	    // With both pages, the lower one goes into its own layout over the fields, topOffset plus
	    // introConfig.position dp from the top and 50 dp clear of a banner; a 0 section height and
	    // position 120 give 170 dp.
	    if (pageInfo.upperHtmlPageId != 0 && pageInfo.htmlPageId != 0)
	    {
	    	paddedContent = new LinearLayout(this);
	    	addPaddedWebContent(paddedContent, 30);
		    RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		    contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    contentParams.setMargins(0, ScreenDims.dp2px(topOffset + (introConfig != null ? introConfig.position : 0)), 0, ScreenDims.dp2px(pageInfo.showBanner ? 50 : 0));
	    	newTextLayout.addView(paddedContent, contentParams);
	    }
	    
	    progressDialog.dismiss();
	    // Keeps the soft keyboard hidden until a field is touched.
	    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    isLoaded = super.showBannerForScreen(pageInfo.showBanner, 0);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (android.os.Build.VERSION.SDK_INT > 9)
		{
		      // Above API level 9, clears the main thread's StrictMode policy with permitAll
		      // before the layout and registration calls in updateLayout run.
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		}		

		super.onCreate(savedInstanceState);
		this.updateLayout();
	}

	   public void xcoHTMLCommandExecute(XCOHTMLCommand aCommand)
	   {
	      // Only the "gotoNextPage" command is handled, and it moves on only when isRentalPending
	      // saves the form successfully.
	      if (aCommand.command.equalsIgnoreCase("gotoNextPage"))
	      {
	    	  if (isRentalPending())
	    	  {
	    		  goToNextPage();
	    	  }
	      }
	   }
}
