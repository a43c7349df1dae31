/*
 * Builds a support screen with three parts: a mail button, a reset button and rows of app, device
 * and session details. onCreate first loads the menu item and runs the base onCreate inside a try,
 * then appends every view in display order to middleLinearLayout, and addInfoRow adds each
 * label/value row. The code typed into the small text field decides what the mail button does:
 * "IB" opens the beacon log screen, "DB" attaches the database file to the email, and anything
 * else sends a plain email. The reset path runs through two popups: the first clears registration,
 * login state and cache, and onSourceReady then shows a second popup whose button returns to
 * TabMenu.
 */
package com.welvelia.activities.gpmenuitems;

import static com.welvelia.activities.common.ScreenDims.dp2px;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvelia.activities.common.AutoResizeTextView;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.model.MenuItemData;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.OrganizationWriter;
import com.welvelia.database.tables.SystemRecord;
import com.welvelia.edgellhtf.R;
import com.welvelia.edgellhtf.XCOApplication;
import com.welvelia.location.LocationHelper;
import com.welvelia.network.api.UserSession;
import com.welvelia.network.request.ApiConfig;
import com.welvelia.utilities.AndroidVersion;
import com.welvelia.utilities.AppUtils;
import com.welvelia.utilities.CacheDirs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class SettingsSupport extends BaseMenuItem
{
	/**
	 * Filled in onCreate from R.string.SupportUrl; used both as the mail button's label and as the
	 * single EXTRA_EMAIL recipient.
	 */
	private String						supportEmail;
	private String						supportSubject;
	/**
	 * The Session singleton, taken when the activity object is constructed; the email body and the
	 * info rows read appProperties from it.
	 */
	private Session						appConfig			= Session.getInstance();
	// The organization and the kind of signed-in session that the support rows describe.
	private final ProgramInfo			programInfo			= new ProgramInfo();

	/**
	 * Its field initializers run when SettingsSupport is constructed, before onCreate, so these
	 * values are a snapshot from that moment. isUserSession needs only a primary token expiry;
	 * isApiSession needs both a secondary session and its expiry.
	 */
	private static class ProgramInfo
	{
		long	organizationId	= Session.getInstance().organization.getId();
		boolean	isUserSession	= UserSession.getInstance().accessTokenExpires != null;
		boolean	isApiSession	= ApiConfig.getInstance().getSecondarySession() != null
										&& ApiConfig.getInstance().getSecondarySession().accessTokenExpires != null;
	}
	private TextView					mailUsLabel;
	private TextView					resetAppLabel;
	/**
	 * Stays null until onCreate builds it; it becomes the EXTRA_TEXT of every support email.
	 */
	private String						emailBody			= null;
	/**
	 * Always null, so setTypeface(boldTypeface, Typeface.BOLD) lets TextView use the default
	 * typeface in bold style.
	 */
	private static final Typeface		boldTypeface		= null;
	private Button						emailButton;
	private Button						resetButton;

	/**
	 * Read from the "MenuItemID" extra and forwarded unchanged when the "IB" code opens the beacon
	 * log.
	 */
	private long	menuItemId;

	/**************************************************************************
	 * Add an item to the middleLinearLayout (defined in superclass BaseMenuItem) **
	 **************************************************************************/
	private void addInfoRow(int labelResource, String value)
	{
		// Each row has a fixed 100dp label and a value that fills the remaining width, both 22dp
		// high. The row goes to the end of middleLinearLayout, so the order of the calls sets the
		// order on screen.
		LinearLayout infoRowLayout = new LinearLayout(this);
		infoRowLayout.setOrientation(LinearLayout.HORIZONTAL);
		TextView labelView = new TextView(this);
		labelView.setText(labelResource);
		labelView.setTextSize(16);
		labelView.setTextColor(Color.parseColor("#000080"));
		labelView.setBackgroundColor(Color.TRANSPARENT);
		ViewGroup.LayoutParams lpLabel = new ViewGroup.LayoutParams(dp2px(100), dp2px(22));
		infoRowLayout.addView(labelView, lpLabel);
		// The value view shrinks its text between dp2px(16) and 10 so long values such as URLs fit
		// on the single 22dp line.
		AutoResizeTextView valueText = new AutoResizeTextView(this);
		valueText.setText(value);
		valueText.setMaxTextSize(dp2px(16));
		valueText.setMinTextSize(10);
		valueText.setTextColor(Color.parseColor("#008000"));
		valueText.setBackgroundColor(Color.TRANSPARENT);
		ViewGroup.LayoutParams lpData = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp2px(22));
		infoRowLayout.addView(valueText, lpData);
		infoRowLayout.setPadding(dp2px(10), 0, dp2px(10), 0);
		middleLinearLayout.addView(infoRowLayout);
	}

	// Visual activity starts here.....
	@Override
	public void onCreate(Bundle passedBundle)
	{
		backgroundType = 0;
		// Assumes the launching intent carries extras; getLong returns 0 when "MenuItemID" is
		// absent.
		Bundle extras = getIntent().getExtras();
		menuItemId = extras.getLong("MenuItemID");
		// The menu item data is loaded before super.onCreate runs.
		super.loadMenuItemData(new GpMenuItem(menuItemId));
		try
		{
			// Any exception here, including from super.onCreate, is logged and closes this page
			// rather than showing a partly built screen.
			super.onCreate(passedBundle);
			// Starts with two empty lines, then puts one value on each line, with every label
			// resource directly followed by its value and the organization written as code, " /"
			// and id.
			emailBody = "\n\n" + getResources().getString(R.string.SupportInfo) + "\n" + getResources().getString(R.string.SupportOrg)
							+ appConfig.appProperties.getOrganizationCode() + " /" + appConfig.appProperties.getOrganizationId() + "\n"
							+ getResources().getString(R.string.SupportAppVer) + appConfig.appProperties.getAppVersion()
							+ "\n" + getResources().getString(R.string.SupportServerUrl) + appConfig.appProperties.getServerUrl() + "\n"
							+ getResources().getString(R.string.SupportAppKey) + appConfig.appProperties.getAppKey() + "\n"
							+ getResources().getString(R.string.SupportDeviceModel) + DeviceInfo.deviceModel + "\n"
							+ getResources().getString(R.string.SupportOsVer) + DeviceInfo.releaseVersion + "\n"
							+ getResources().getString(R.string.SupportDevId) + DeviceInfo.buildDisplay + "\n";
			supportEmail = getResources().getString(R.string.SupportUrl);
			supportSubject = getResources().getString(R.string.txtSupport);
		}
		catch (Exception e)
		{
			Log.e("SettingsSupport", "Failed to create page", e);
			finish();
			return;
		}

		// These base-class calls run only after the try succeeded, and before any view is added to
		// middleLinearLayout below.
		titleLayout.setBackgroundColor(Color.WHITE);
		super.setTitleText(getString(R.string.txtSupport));
		super.setupTopBar();
		super.setupContent();

		middleLinearLayout.setBackgroundColor(Color.WHITE);
		// Bottom padding equal to ScreenDims.TAB_HEIGHT_PX.
		middleLinearLayout.setPadding(0, 0, 0, ScreenDims.TAB_HEIGHT_PX);
		mailUsLabel = new TextView(this);
		middleLinearLayout.addView(mailUsLabel);
		mailUsLabel.setTextSize(17);
		mailUsLabel.setTypeface(boldTypeface, Typeface.BOLD);
		mailUsLabel.setTextColor(Color.rgb(0, 0, 128));
		mailUsLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		mailUsLabel.setPadding(dp2px(2), dp2px(10), dp2px(2), 0);
		mailUsLabel.setText(R.string.MailUs);

		TextView spaceLable = new TextView(this);
		middleLinearLayout.addView(spaceLable);
		spaceLable.setHeight(10);
		// Declared final so that the click listeners below can read its text when they fire.
		final EditText codeView = new EditText(this);

		LinearLayout opertorColnspan = new LinearLayout(this);
		opertorColnspan.setOrientation(LinearLayout.HORIZONTAL);
		opertorColnspan.setPadding(0, 0, 0, dp2px(8));
		opertorColnspan.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		TextView operator = new TextView(this);
		operator.setText(R.string.txtOptRef);
		int opColor = Color.rgb(0, 0, 128);
		operator.setTextColor(opColor);
		operator.setTextSize(15);
		operator.setPadding(dp2px(5), 0, dp2px(32), 0);
		opertorColnspan.addView(operator, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		codeView.setTextSize(20);
		codeView.setSingleLine(true);
		codeView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		codeView.setMaxLines(1);
		// Letters are typed in capitals and without suggestions; the checks use equalsIgnoreCase,
		// so lower case would match too.
		codeView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		codeView.setFocusableInTouchMode(true);
		// Together with the hidden soft input set below, the field starts unfocused; the click
		// listener requests focus only when the user taps it.
		codeView.clearFocus();
		codeView.setPadding(dp2px(5), 0, dp2px(5), 0);
		codeView.setIncludeFontPadding(false);
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(Color.TRANSPARENT);
		shape.setCornerRadius(dp2px(4));
		shape.setStroke(dp2px(1), opColor);
		codeView.setBackground(shape);

		codeView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		codeView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				codeView.setFocusableInTouchMode(true);
				codeView.requestFocus();
			}
		});
		opertorColnspan.addView(codeView, new ViewGroup.LayoutParams(dp2px(100), dp2px(35)));
		// The keyboard stays hidden when the screen opens, even though an EditText is present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		middleLinearLayout.addView(opertorColnspan, new android.view.ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		emailButton = new Button(this);
		// Width is the display width minus 40dip, and the left margin is 20dp, which leaves 20dp
		// on each side. For example, on a 360dip display the button is 320dp wide. resetButton
		// reuses these same params.
		LinearLayout.LayoutParams mailUsLb = new LinearLayout.LayoutParams(dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 40), LayoutParams.WRAP_CONTENT);
		mailUsLb.setMargins(dp2px(20), 0, 0, 0); // Margins (left, top, right, bottom)
		emailButton.setLayoutParams(mailUsLb);
		emailButton.setText(supportEmail);
		/* set text color */
		int color = Color.rgb(0, 128, 0);
		emailButton.setTextColor(color);
		emailButton.setTextSize(18);
		emailButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		emailButton.setPadding(dp2px(8), dp2px(5), dp2px(8), dp2px(5));
		emailButton.setTypeface(boldTypeface, Typeface.BOLD);

		GradientDrawable shape2 = new GradientDrawable();
		shape2.setColor(Color.TRANSPARENT);
		shape2.setCornerRadius(dp2px(4));
		shape2.setStroke(dp2px(1), opColor);
		emailButton.setBackground(shape2);

		emailButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// "IB" opens SettingsIBeaconLog with the same menu item id and previousTitle, and
				// no email is composed.
				if (codeView.getText().toString().equalsIgnoreCase("IB"))
				{
					Intent i = new Intent(SettingsSupport.this, SettingsIBeaconLog.class);
					i.putExtra("MenuItemID", menuItemId);
					i.putExtra("PreviousPage", previousTitle);
					startActivity(i);
					overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
				}
				else
				{
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("application/image");
					// For "DB", the database file is attached only if it exists; otherwise the
					// email goes out without an attachment.
					if (codeView.getText().toString().equalsIgnoreCase("DB"))
					{
						String sourceFile = DatabaseHelper.getDatabasePath();
						File database = new File(sourceFile);
						if (database.exists())
						{
							// The content URI uses the authority packageName + ".fileprovider",
							// which has to match a FileProvider declared for the app.
							Uri uri = FileProvider.getUriForFile(SettingsSupport.this, XCOApplication.packageName + ".fileprovider", database);
							// Read access is granted to every activity that resolves the send
							// intent, because the app that will handle it is not known yet.
							for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY))
							{
								String packageName = resolveInfo.activityInfo.packageName;
								grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
							}
							emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
						}
					}
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { supportEmail });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, supportSubject);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
					// The query runs again after the extras are added, and its result is what
					// findMailResolverIndex picks from.
					List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
					int index = AppUtils.findMailResolverIndex(resolveInfos);
					// An index of -1 leaves the intent implicit, so the system decides which app
					// handles it. Otherwise the intent is pinned to the chosen activity's package
					// and class.
					if (index != -1)
					{
						ResolveInfo resolveInfo = resolveInfos.get(index);
						emailIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
					}
					startActivity(emailIntent);
					overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
				}
			}
		});
		// add to contentView from superClass
		middleLinearLayout.addView(emailButton);
		resetAppLabel = new TextView(this);
		resetAppLabel.setText(R.string.ResetApp);
		int resetAppColor = Color.rgb(0, 0, 128);
		resetAppLabel.setTextColor(resetAppColor);
		resetAppLabel.setTextSize(14);
		middleLinearLayout.addView(resetAppLabel);
		resetAppLabel.setPadding(dp2px(5), dp2px(10), dp2px(5), dp2px(2));
		resetAppLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		TextView spaceLable1 = new TextView(this);
		middleLinearLayout.addView(spaceLable1);
		spaceLable1.setHeight(dp2px(10));

		resetButton = new Button(this);
		resetButton.setText(R.string.ResetAppbtn);
		resetButton.setLayoutParams(mailUsLb);
		/* set text color */
		int color3 = Color.rgb(255, 0, 0);
		resetButton.setTextColor(color3);
		resetButton.setTextSize(18);
		resetButton.setTypeface(boldTypeface, Typeface.BOLD);
		resetButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		resetButton.setPadding(dp2px(8), dp2px(5), dp2px(8), dp2px(5));
		GradientDrawable shape3 = new GradientDrawable();
		shape3.setColor(Color.TRANSPARENT);
		shape3.setCornerRadius(dp2px(4));
		shape3.setStroke(dp2px(1), opColor);
		resetButton.setBackground(shape3);

		middleLinearLayout.addView(resetButton);

		resetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Inflates the confirmation layout; R.id.parentpopup is looked up in this
				// activity's view tree to serve as the root.
				final LayoutInflater layoutInflater = getLayoutInflater();
				final View popupView = layoutInflater.inflate(R.layout.supportpopup,
						(ViewGroup) findViewById(R.id.parentpopup));

				// The popup is as wide as the display, is focusable, and sits at the bottom of the
				// screen.
				final PopupWindow popupWindow = new PopupWindow(popupView, ScreenDims.DEVICE_DISPLAY_WIDTH_PX, LayoutParams.WRAP_CONTENT, true);
				popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
				popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
				Button clearBtn = (Button) popupView.findViewById(R.id.clearBtn);
				Button cancelBtn = (Button) popupView.findViewById(R.id.cancelBtn);
				clearBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Confirming clears the registration, marks the session logged out and
						// clears the cache, and only then shows the second popup through
						// onSourceReady. Cancel only dismisses the popup.
						popupWindow.dismiss();
						Session appConfig = Session.getInstance();
						appConfig.appProperties.setRegistration(null);
						appConfig.loggedIn = false;
						CacheDirs.clearCache();
						onSourceReady();
					}
				});

				cancelBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						popupWindow.dismiss();
					}
				});
			}
		});
		// An empty 25dp TextView used as a spacer between the reset button and the info rows.
		TextView variableName = new TextView(this);
		middleLinearLayout.addView(variableName);
		variableName.setHeight(dp2px(25));
		// The organization name comes from loading the id captured in programInfo, joined to the
		// organization code with "/".
		addInfoRow(R.string.txtOrganisation, appConfig.appProperties.getOrganizationCode() + "/"
						+ new OrganizationWriter().loadById(programInfo.organizationId).getOrganization().name);
		addInfoRow(R.string.txtServerUrl, appConfig.appProperties.getServerUrl());
		addInfoRow(R.string.txtAppVersion, appConfig.appProperties.getAppVersion());
		// getAppKey() is converted with toString(), unlike the other String properties.
		addInfoRow(R.string.txtAppKey, appConfig.appProperties.getAppKey().toString());
		addInfoRow(R.string.txtDeviceID, DeviceInfo.buildDisplay);
		addInfoRow(R.string.txtDeviceModel, DeviceInfo.deviceModel);
		addInfoRow(R.string.txtDevOsVer, AndroidVersion.release);
		addInfoRow(R.string.txtDevAPILevel, "" + AndroidVersion.sdkLevel);

		MenuItemData settings = new SystemRecord().selectSystem().getSettings();
		String displayDate;
		// K is the hour from 0 to 11 and m is the minute without zero padding, so 15:05 prints as
		// "3:5 PM" and 12:30 as "0:30 PM", followed by the time zone name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy  K:m a zzz");
		// A null startDate is shown as the literal "none".
		if (settings.startDate != null)
		{
			displayDate = dateFormat.format(settings.startDate);
		}
		else
		{
			displayDate = "none";
		}
		addInfoRow(R.string.txtLastRefreshDT, displayDate);
		addInfoRow(R.string.txtGeoFence, LocationHelper.getGeofenceStatusText());

		// Remains an empty string when neither session kind was detected. The user session is
		// checked first, so it wins when both are present.
		String atExpires = "";
		if (programInfo.isUserSession)
		{
			UserSession primarySession = UserSession.getInstance();
			// The primary session's expiry is read again here instead of relying on the flag,
			// because programInfo was captured at construction.
			if (primarySession.accessTokenExpires != null)
			{
				atExpires = dateFormat.format(primarySession.accessTokenExpires);
			}
		}
		else if (programInfo.isApiSession)
		{
			ApiConfig api = ApiConfig.getInstance();
			if (api.getSecondarySession() != null)
			{
				atExpires = dateFormat.format(api.getSecondarySession().accessTokenExpires);
			}
		}
		addInfoRow(R.string.txtATExpires, atExpires);
	}

	/**
	 * Shows a second popup, 220 by 250dp, at the top of the screen, offset 10dp from the left and
	 * 130dp from the top. Its only button returns to TabMenu.
	 */
	private void onSourceReady()
	{
		final LayoutInflater layoutInflater = getLayoutInflater();
		final View popupView = layoutInflater.inflate(R.layout.cleardatabasepopup,
				(ViewGroup) findViewById(R.id.clearPopupLL));

		final PopupWindow popupWindow = new PopupWindow(popupView, dp2px(220),
				dp2px(250), true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.showAtLocation(popupView, Gravity.TOP, dp2px(10), dp2px(130));
		Button clearBtn = (Button) popupView.findViewById(R.id.btnClear);
		clearBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();
				// Restart from the tab menu, clearing the activities above it
				Intent intent = new Intent(getApplicationContext(), TabMenu.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// TabMenu receives the boolean extra "EXIT" set to true.
				intent.putExtra("EXIT", true);
				startActivity(intent);
			}
		});
	}

}
