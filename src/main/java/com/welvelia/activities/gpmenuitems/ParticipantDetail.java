/*
 * Builds a detail page for one participant. onCreate reads a menu item id and a "group,id" string
 * from the launching intent. It loads the menu item and participant records, then fills the base
 * class's middle layout top to bottom: the name, an optional company and title, an email row, a
 * phone row and an at-event line. Each contact row places a wide button beneath its label row. The
 * button gets a click listener only when the value exists and the participant's info is not
 * private. Tapping sends an email or places a call, and the call path first checks SIM state and
 * uses showMessageDialog to report a missing SIM.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.AutoResizeTextView;
import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.ParticipantDao;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.ItemDetails;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;

/**
 * The Class ParticipantDetail.
 */
public class ParticipantDetail extends BaseMenuItem {

	/** The Constant TAG. */
	private static final String TAG = ParticipantDetail.class.getSimpleName();

	/** The sessionManager. */
	private Session sessionManager = Session.getInstance();

	/**
	 * Menu item record loaded from the MenuItemID extra; its options, target title and background
	 * image shape the page.
	 */
	private TransactionItem menuItem;

	/**
	 * Participant record loaded only after base setup succeeds; both click listeners read it when
	 * tapped.
	 */
	private ItemDetails participant;

	/**
	 * Value of the menu item's "Subject" option, captured here and used later as the email
	 * subject.
	 */
	private String subject;

	/* (non-Javadoc)
	 * @see com.welvelia.activities.gpmenuitems.BaseMenuItem#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// getExtras() must be non-null here; a missing MenuItemID key reads as 0.
		long menuItemID = getIntent().getExtras().getLong("MenuItemID");

		String participantData = getIntent().getExtras().getString("ParticipantInfo");

		// ParticipantInfo must look like "group,id"; the regex [,] splits on each comma, so
		// "Speakers,42" gives group "Speakers" and id 42.
		String participantGroup = participantData.split("[,]")[0].toString();

		// A string with no comma throws ArrayIndexOutOfBoundsException, and a non-numeric second
		// part throws NumberFormatException, before the try block below is reached.
		long participantID = Long.parseLong(participantData.split("[,]")[1].toString());

		// getBoolean returns false when the extra is absent.
		showNotificationChecks = getIntent().getExtras().getBoolean("IsTabWithSingleMenuItem");

		menuItem = new GpMenuItem(menuItemID);

		// Only a record with a nonzero gpMenuItemId is handed to the base class before
		// super.onCreate; a name such as "Speakers" becomes the page name "Speakers Detail".
		if(menuItem != null && menuItem.gpMenuItemId != 0){
			super.loadMenuItemData(menuItem);
			if(menuItem.name != null){
				pageName = menuItem.name+" Detail";
			}
		}

		// Any exception from the base setup is logged and closes this page rather than showing a
		// partial screen.
		try{
			super.onCreate(savedInstanceState);
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to create page", e);
			finish();
			return;
		}

		// Reached only when base setup did not throw, since the catch block finishes the page and
		// returns.
		participant = new ParticipantDao(participantID);

		// Options parses the menu item's option data; "Subject" is read once here rather than on
		// each tap.
		Options menuItemOptions = new Options(menuItem.options);
		subject = menuItemOptions.getStringValue("Subject");

		//show the title with the participant group
		super.setTitle4(menuItem.targetTitle,0);

		// The subtitle shows the group part taken from ParticipantInfo, not anything read from the
		// participant record.
		super.setSubtitle(participantGroup);

		// Full display width in pixels by the display height less 88 dip, converted to pixels; a
		// 640 dip tall display gives 552 dip.
		middleLinearLayout.setLayoutParams(new RelativeLayout.LayoutParams(ScreenDims.DEVICE_DISPLAY_WIDTH_PX, ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 88)));

		Drawable d = null;
		String menuItemBgImage = null;

		// Only a background image name longer than one character triggers an asset lookup. If
		// there is no image path, the background stays plain white.
		if(menuItem.backgroundImageFn != null && menuItem.backgroundImageFn.length() > 1){
			ImageAssetLoader imageBackground = new ImageAssetLoader(this);
			menuItemBgImage = imageBackground.getFile(menuItem.backgroundImageFn);
		}

		// Stays null when the asset lookup was skipped, and then the plain white branch runs.
		if(menuItemBgImage != null){
			System.gc();
			// createFromPath returns null if the file cannot be decoded, and setBackground(null)
			// then leaves no background.
			d = BitmapDrawable.createFromPath(menuItemBgImage);
			middleLinearLayout.setBackground(d);
		}
		else{
			middleLinearLayout.setBackgroundColor(Color.WHITE);
		}


		//participant first and last name
		LinearLayout participantNameSection = new LinearLayout(this);
		// Padding is 20dp left, 40dp top and 10dp bottom, with none on the right.
		participantNameSection.setPadding(ScreenDims.dp2px(20), ScreenDims.dp2px(40), 0, ScreenDims.dp2px(10));
		
		TextView tvPatcipantName = new TextView(this);
		tvPatcipantName.setTextSize(28);
		tvPatcipantName.setTypeface(Typeface.DEFAULT_BOLD);
		participantNameSection.setGravity(Gravity.LEFT);
		// A fixed 280dp width makes long names wrap onto more lines instead of widening the row.
		ViewGroup.LayoutParams lpPatcipantName = new ViewGroup.LayoutParams(ScreenDims.dp2px(280), ViewGroup.LayoutParams.WRAP_CONTENT);
		tvPatcipantName.setLayoutParams(lpPatcipantName);
		// String concatenation turns a null first or last name into the text "null".
		tvPatcipantName.setText(participant.firstName+" "+participant.lastName);
		tvPatcipantName.setTextColor(Color.BLACK);
		participantNameSection.addView(tvPatcipantName);
		middleLinearLayout.addView(participantNameSection);

		// Only a null company skips the row; an empty string still adds an empty, padded row.
		if(participant.company != null){
			//participant company
			TextView tvPatcipantCompany = new TextView(this);
			tvPatcipantCompany.setText(participant.company);
			tvPatcipantCompany.setTextColor(Color.BLACK);
			tvPatcipantName.setTypeface(Typeface.DEFAULT_BOLD);
			tvPatcipantCompany.setTextSize(20);
			tvPatcipantCompany.setPadding(ScreenDims.dp2px(40), ScreenDims.dp2px(20), ScreenDims.dp2px(10), ScreenDims.dp2px(5));
			tvPatcipantCompany.setBackgroundColor(Color.TRANSPARENT);
			tvPatcipantCompany.setGravity(Gravity.LEFT);
			middleLinearLayout.addView(tvPatcipantCompany);
		}

		// Same rule as the company row: any non-null title, even an empty one, adds a row.
		if(participant.title != null){
			//participant title
			TextView tvPatcipantTitle = new TextView(this);
			tvPatcipantTitle.setText(participant.title);
			tvPatcipantTitle.setTextColor(Color.BLACK);
			tvPatcipantName.setTypeface(Typeface.DEFAULT_BOLD);
			tvPatcipantTitle.setTextSize(20);
			tvPatcipantTitle.setPadding(ScreenDims.dp2px(40), 0, ScreenDims.dp2px(10), ScreenDims.dp2px(20));
			tvPatcipantTitle.setBackgroundColor(Color.TRANSPARENT);
			tvPatcipantTitle.setGravity(Gravity.LEFT);
			middleLinearLayout.addView(tvPatcipantTitle);
		}

		boolean emailSection = false; //show section only if participant has an email address
		RelativeLayout rlParticipantEmail = new RelativeLayout(this);
		rlParticipantEmail.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		rlParticipantEmail.setGravity(Gravity.CENTER);		
		rlParticipantEmail.setPadding(0, ScreenDims.dp2px(20), 0, 0);  

		// The button is added to the RelativeLayout before the label row, so the row draws above
		// it. The button is built and shown even when no email is available; it only lacks a
		// listener then.
		Button bParticipantEmailOverlay = new Button(this);
		ViewGroup.LayoutParams lpParticipantEmailOverlay = new ViewGroup.LayoutParams(ScreenDims.dp2px(290), ScreenDims.dp2px(40));
		bParticipantEmailOverlay.setLayoutParams(lpParticipantEmailOverlay);
		bParticipantEmailOverlay.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(50),0, 0);
		rlParticipantEmail.addView(bParticipantEmailOverlay);

		LinearLayout llParticiapantEmail = new LinearLayout(this);
		llParticiapantEmail.setGravity(Gravity.LEFT);

		TextView tvParticipantEmail = new TextView(this);
		tvParticipantEmail.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(5), 0, 0);
		// The label is always shown; only the address beside it depends on the checks below.
		tvParticipantEmail.setText(this.getResources().getString(R.string.txtParticipantEmail));
		tvParticipantEmail.setTextColor(Color.rgb(28, 99, 212));
		tvParticipantEmail.setTypeface(Typeface.DEFAULT_BOLD);
		tvParticipantEmail.setTextSize(20);
		llParticiapantEmail.addView(tvParticipantEmail);

		// A private participant shows neither address nor tappable row, even when an address is
		// stored.
		if(participant.emailAddress != null && !participant.isParticipantInfoPrivate){
			emailSection = true;
			AutoResizeTextView tvOption = new AutoResizeTextView(this);
			tvOption.setPadding(ScreenDims.dp2px(5), 0, 0, 0);
			tvOption.setEllipsize(TextUtils.TruncateAt.END);
			tvOption.setGravity(Gravity.CENTER);
			tvOption.setMaxTextSize(ScreenDims.dp2px(20));
			tvOption.setMinTextSize(ScreenDims.dp2px(6));
			tvOption.setMaxLines(1);
			tvOption.setTextColor(Color.BLACK);
			tvOption.setText(participant.emailAddress);
			// Fixed 215dp by 30dp box; setMaxLines(1) with end ellipsis keeps the address to a
			// single line inside it.
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ScreenDims.dp2px(215), ScreenDims.dp2px(30));
			llParticiapantEmail.addView(tvOption,param);
		}

		rlParticipantEmail.addView(llParticiapantEmail);
		middleLinearLayout.addView(rlParticipantEmail);

		// Final copy so the value can be used next to the anonymous listener code, following
		// Java's capture rule.
		final boolean IS_EMAIL_SECTION = emailSection;


		if(IS_EMAIL_SECTION){
			bParticipantEmailOverlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// ACTION_SEND with type message/rfc822 asks for apps that handle email; the
					// recipient goes in a one-element array.
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { participant.emailAddress });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					emailIntent.setType("message/rfc822");
					// startActivity throws ActivityNotFoundException if no installed app handles
					// the intent.
					ParticipantDetail.this.startActivity(emailIntent);
				}
			});
		}

		boolean phoneSection = false; //show section only if participant has a phone number

		RelativeLayout rlParticipantPhone = new RelativeLayout(this);
		rlParticipantPhone.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		rlParticipantPhone.setGravity(Gravity.CENTER);
		rlParticipantPhone.setPadding(0, ScreenDims.dp2px(20), 0, 0);

		// Same overlay layout as the email row: 290dp by 40dp, drawn beneath its label row.
		Button bParticipantPhoneOverlay = new Button(this);
		ViewGroup.LayoutParams lpParticipantPhoneOverlay = new ViewGroup.LayoutParams(ScreenDims.dp2px(290), ScreenDims.dp2px(40));
		bParticipantPhoneOverlay.setLayoutParams(lpParticipantPhoneOverlay);
		bParticipantPhoneOverlay.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(50),0, 0);
		rlParticipantPhone.addView(bParticipantPhoneOverlay);

		LinearLayout llParticiapantPhone = new LinearLayout(this);
		llParticiapantEmail.setGravity(Gravity.LEFT);

		TextView tvParticipantPhone = new TextView(this);
		tvParticipantPhone.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(5), 0, 0);
		tvParticipantPhone.setText(this.getResources().getString(R.string.txtParticipantPhone));
		tvParticipantPhone.setTextColor(Color.rgb(28, 99, 212));
		tvParticipantPhone.setTypeface(Typeface.DEFAULT_BOLD);
		tvParticipantPhone.setTextSize(20);
		llParticiapantPhone.addView(tvParticipantPhone);

		TextView tvPhoneNumber = new TextView(this);

		// The same privacy flag used for email also hides the number and leaves the row without a
		// listener.
		if(participant.phoneNumber != null && !participant.isParticipantInfoPrivate){
			phoneSection=true;
			tvPhoneNumber.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(5), 0, 0);
			// The number is formatted only for display. The raw participant.phoneNumber is what gets
			// dialed.
			tvPhoneNumber.setText(PhoneNumberUtils.formatNumber(participant.phoneNumber));
			tvPhoneNumber.setTextColor(Color.BLACK);
			tvPhoneNumber.setTextSize(20);
			llParticiapantPhone.addView(tvPhoneNumber);
		}

		rlParticipantPhone.addView(llParticiapantPhone);
		middleLinearLayout.addView(rlParticipantPhone);

		final boolean IS_PHONE_SECTION = phoneSection;

		if(IS_PHONE_SECTION){
			bParticipantPhoneOverlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The SIM state is read at tap time, not when the page is built, so inserting
					// or removing a SIM later is reflected.
					TelephonyManager tm = (TelephonyManager) ParticipantDetail.this.getSystemService(Context.TELEPHONY_SERVICE);
					// Only SIM_STATE_ABSENT is blocked; other states such as unknown or locked go
					// on to place the call.
					if(tm.getSimState() == android.telephony.TelephonyManager.SIM_STATE_ABSENT){
						// The dialog is shown with an empty title and only the SIM error message.
						showMessageDialog("", ParticipantDetail.this.getResources().getString(R.string.SimError));
					}
					else{
						// ACTION_CALL places the call directly rather than opening the dialer, and
						// needs the CALL_PHONE permission.
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:"+participant.phoneNumber));
						ParticipantDetail.this.startActivity(callIntent);
					}
				}
			});
		}

		// Added last, so it sits below the phone row regardless of which contact sections are
		// shown.
		TextView tvPatcipantEvent = new TextView(this);
		// The at-event line is always shown, choosing between the two strings based on
		// participant.isParticipantAtEvent.
		tvPatcipantEvent.setText( participant.isParticipantAtEvent ? this.getResources().getString(R.string.txtParticipantAtEvent) : this.getResources().getString(R.string.txtParticipantNotAtEvent) );
		tvPatcipantEvent.setTextColor(Color.BLACK);
		tvPatcipantEvent.setTextSize(20);
		tvPatcipantEvent.setPadding(ScreenDims.dp2px(40), ScreenDims.dp2px(30), ScreenDims.dp2px(10), ScreenDims.dp2px(5));
		tvPatcipantEvent.setBackgroundColor(Color.TRANSPARENT);
		tvPatcipantEvent.setGravity(Gravity.LEFT);
		middleLinearLayout.addView(tvPatcipantEvent);
	}

	/**
	 * Shows a dialog with the given title and message.
	 *
	 * @param title the title
	 * @param message the message
	 */
	protected void showMessageDialog(String title, String message){
		// The listener does nothing; a neutral button's click closes the AlertDialog on its own.
		DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		// The dialog is cancelable, so back or an outside tap also closes it.
		new AlertDialog.Builder(ParticipantDetail.this)
		.setMessage(message)
		.setTitle(title)
		.setCancelable(true)
		.setNeutralButton(android.R.string.ok, buttonClickListener)
		.show();
	}

}
