/*
 * Shows a Twitter user's profile page. onCreate reads the screen name, user name and user id from
 * the Intent extras, builds a Twitter4J client and a header holding the two names, then calls
 * onSourceReady. onSourceReady checks the network and, when connected, shows a progress dialog and
 * fetches the user on a background thread. When the fetch succeeds, populateTask runs on the UI
 * thread: it dismisses the dialog and adds the avatar row, the description with its last link
 * split out, the profile URL and the location. Links open in ShowWebView.
 */
package com.welvelia.activities.gpmenuitems.twitter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.assets.ImageLoader;
import com.welvelia.model.DeviceInfo;
import com.welvelia.edgellhtf.R;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.ShowWebView;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

/**
 * 
 * This class is responsible to provide user's detail page of Twitter.
 *
 */
public class ViewUserDetails extends BaseMenuItem{	
	
	private static final String TAG = ViewUserDetails.class.getSimpleName();
	
	/**
	 * headerLayout2 is built in onCreate but only attached in populateTask, so populateTask must
	 * not run before onCreate has finished.
	 */
	private LinearLayout headerLayout2, avatarRow, detailsContainer, detailsLayout;
	private TextView nameView, screenNameView, descriptionView, locationView, linkView;
	private ImageView avatarView;
	String screenName, userName, description, trailingUrl;
	private String linkUrl;
	private long userId;
	/**
	 * Written by the fetch thread, then read on the UI thread by populateTask and by the
	 * profile-URL click listener.
	 */
	private User user;	
	private ProgressDialog progressDialog10;
	private Twitter twitter;
	private Runnable fetchTask;
	/**
	 * Stays null. TextView.setTypeface with a null face and a style falls back to the default
	 * typeface in that style, so the bold calls below give default bold.
	 */
	private Typeface typeface = null;
	private boolean mBusy;
	
		/**
		 * Posted only when user is non-null. Each run appends new views to middleLinearLayout, so
		 * running it twice would show the details twice.
		 */
		Runnable populateTask = new Runnable() {
			public void run() {
				
				if (progressDialog10 != null)
					progressDialog10.dismiss();
				
				avatarView = new ImageView(ViewUserDetails.this);
				avatarView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				// Picasso loads the mini avatar asynchronously and scales it to a 50 dp square
				// with center crop. With no URL the view stays empty but keeps its 50 dp slot in
				// the row.
				if (user.getMiniProfileImageURL() != null) {
					ImageLoader.getPicasso(ViewUserDetails.this).load(user.getMiniProfileImageURL()).resize(ScreenDims.dp2px(50), ScreenDims.dp2px(50)).centerCrop().into(avatarView);
				}
				avatarView.setPadding(ScreenDims.dp2px(10), 0, 0, 0);
				
				avatarRow = new LinearLayout(ViewUserDetails.this);
				avatarRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				avatarRow.setBackgroundColor(Color.LTGRAY);
				avatarRow.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(20), 0, 0);
				avatarRow.addView(avatarView, new LayoutParams(ScreenDims.dp2px(50), ScreenDims.dp2px(50)));							
				avatarRow.addView(headerLayout2);
				
				middleLinearLayout.addView(avatarRow);
				
				detailsContainer = new LinearLayout(ViewUserDetails.this);
				detailsContainer.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.DEVICE_DISPLAY_WIDTH_PX, ScreenDims.dp2px(
						ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 250)));
				detailsContainer.setGravity(Gravity.CENTER_HORIZONTAL);
				detailsContainer.setPadding(0, ScreenDims.dp2px(10), 0, 0);
				
				middleLinearLayout.addView(detailsContainer);
				
				detailsLayout = new LinearLayout(ViewUserDetails.this);
				// The white card is 40 dp narrower than the device width and is centered in
				// detailsContainer by that container's horizontal gravity.
				detailsLayout.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 40), ScreenDims.dp2px(
						ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 200)));
				detailsLayout.setBackgroundColor(Color.WHITE);
				detailsLayout.setOrientation(LinearLayout.VERTICAL);
				detailsLayout.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(5), ScreenDims.dp2px(10), 0);
				detailsLayout.setOrientation(LinearLayout.VERTICAL);
				detailsContainer.addView(detailsLayout);
				
				int pos, mPos = 0;
				String mLinkUrl = null;
				
				if (user.getDescription() != null && user.getDescription().length() > 0) {
					
					description = user.getDescription();
					String shownDescription = description;

					// Finds one link. "https:" is searched only when the description has no
					// "http:" at all, so an earlier "http:" wins over a later "https:". Earlier
					// links stay in the plain text.
					if ((pos = description.lastIndexOf("http:")) == -1) {
						pos = description.lastIndexOf("https:");
					}
					if (pos != -1) {
						trailingUrl = description.substring(pos, description.length());

						// Text following the link is shown in its own view
						if (trailingUrl.indexOf(" ") != -1) {
							mPos = trailingUrl.indexOf(" ");
							linkUrl = trailingUrl.substring(0, mPos);

							mLinkUrl = trailingUrl.substring(mPos, trailingUrl.length());
						} else {
							mPos = -1;
							linkUrl = description.substring(pos, description.length());
						}

						// The link and everything after it are cut from the main text because they
						// are shown in their own views below.
						shownDescription = description.substring(0, pos);
					}
					descriptionView = new TextView(ViewUserDetails.this);
					descriptionView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					descriptionView.setTextColor(Color.BLACK);
					descriptionView.setTextSize(18);
					descriptionView.setPadding(ScreenDims.dp2px(3), 0, 0, 0);		
					descriptionView.setText(shownDescription);

					detailsLayout.addView(descriptionView);

					if (pos != -1) {
						linkView = new TextView(ViewUserDetails.this);
						linkView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
						linkView.setTextColor(Color.BLUE);
						linkView.setTextSize(16);
						linkView.setPadding(ScreenDims.dp2px(3), 0, 0, 0);
						
						linkView.setTypeface(typeface,	Typeface.BOLD);
						linkView.setText(linkUrl);
						detailsLayout.addView(linkView);

						linkView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								// Sets the shared webViewLaunched flag, then opens ShowWebView
								// with the URL in the "WebContent" extra and a push-up transition.
								DeviceInfo.webViewLaunched=true;
								
								Intent webIntent = new Intent();
								webIntent.setClass(getApplicationContext(), ShowWebView.class);
								webIntent.putExtra("WebContent", linkUrl);

								startActivity(webIntent);
								overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
							}

						});
						
						if (mPos != -1) {
							TextView descView = new TextView(ViewUserDetails.this);
							descView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
							descView.setTextColor(Color.BLACK);
							descView.setTextSize(18);
							descView.setPadding(ScreenDims.dp2px(3), 0, 0, 0);
							descView.setText(mLinkUrl);
							
							detailsLayout.addView(descView);
						}
					}
				}

				// The profile URL gets its own link view even when the same address already
				// appeared in the description. From here on linkView refers to this view.
				if (user.getURL() != null && user.getURL().length() > 0) {

					linkView = new TextView(ViewUserDetails.this);
					linkView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					linkView.setTextColor(Color.BLUE);
					linkView.setTextSize(18);
					linkView.setPadding(ScreenDims.dp2px(3), 0, 0, 0);
					
					linkView.setTypeface(typeface, Typeface.BOLD);
					linkView.setText(user.getURL());
					detailsLayout.addView(linkView);

					linkView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							DeviceInfo.webViewLaunched=true;
							
							Intent webIntent = new Intent();
							webIntent.setClass(getApplicationContext(),	ShowWebView.class);
							webIntent.putExtra("WebContent", user.getURL());

							startActivity(webIntent);
							overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
						}

					});
				}

				if (user.getLocation() != null && user.getLocation().length() > 0) {
					locationView = new TextView(ViewUserDetails.this);
					locationView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					locationView.setTextColor(Color.BLACK);
					locationView.setTextSize(18);
					locationView.setPadding(ScreenDims.dp2px(4), 0, 0, 0);
				
					locationView.setText("Location: " + user.getLocation());
					detailsLayout.addView(locationView);
				}
			}
		};

	/**
	 * Called at the end of onCreate, once twitter, userId and the header views are set.
	 */
	public void onSourceReady() {
		mBusy = false;
		
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		 // getActiveNetworkInfo returns null when no network is active, so the null check comes
		 // first, and all three conditions must hold to count as connected.
		 boolean isConnected = manager.getActiveNetworkInfo() != null
				 && manager.getActiveNetworkInfo().isAvailable()
				 && manager.getActiveNetworkInfo().isConnected();
		 
		 // Check network connectivity
		 if (!isConnected) {

				Toast.makeText(ViewUserDetails.this, getResources().getString(R.string.strConFailure),
						60).show();
				ViewUserDetails.this.finish();
		 }
		 else
		 {
			// The dialog stays up until populateTask or the failure path dismisses it.
			// populateTask is posted only while this reference is non-null.
			progressDialog10 = ProgressDialog.show(this, "", 
	                getResources().getString(R.string.strLoading), true);
			
			fetchTask = new Runnable() {
				public void run() {
					
					// Cleared first so that a failed call leaves user null and populateTask is not
					// posted.
					user = null;
					
					try {
						// showUser makes a network request, which is why this runs on its own
						// thread rather than the UI thread.
						user = twitter.showUser(userId);
					} catch (TwitterException e) {
						        e.printStackTrace();
						        Log.e(TAG, "Failed to get user info: " + e.getMessage());
						        
						        // On failure the dialog is dismissed and populateTask never runs,
						        // so neither the avatar row with its header nor the details
						        // appear.
						        if (progressDialog10 != null)
									progressDialog10.dismiss();
					}
					
					// runOnUiThread is needed because populateTask creates and adds views, which
					// must happen on the UI thread.
					if (progressDialog10 != null && user != null)
					runOnUiThread(populateTask);
			}
		  };
		 }
		
		new Thread(fetchTask).start();
	}
	

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {

			// If the superclass onCreate throws, the error is logged and this page closes instead of
			// showing a half-built page.
			Log.e(TAG, "Failed to create page", e);
			finish();
			return;
		}
		// Builds the Twitter4J client from the OAuth key, secret and access token set below, with
		// debug enabled. fetchTask uses it in onSourceReady.
		ConfigurationBuilder cb = new ConfigurationBuilder();

		cb.setDebugEnabled(true)
				.setOAuthConsumerKey("YOUR_CONSUMER_KEY")
				.setOAuthConsumerSecret(
						"YOUR_CONSUMER_SECRET")
				.setOAuthAccessToken(
						"YOUR_ACCESS_TOKEN")
				.setOAuthAccessTokenSecret(
						"YOUR_ACCESS_TOKEN_SECRET");
		TwitterFactory tf = new TwitterFactory(cb.build());

		twitter = tf.getInstance();

		// The extras must be present because getExtras() is dereferenced directly. A missing
		// "UserId" reads as 0 from getLong.
		screenName = getIntent().getExtras().getString("ScreenName");

		userName = getIntent().getExtras().getString("UserName");

		userId = getIntent().getExtras().getLong("UserId");

		// pageLinearLayout and middleLinearLayout are inherited from BaseMenuItem and are used
		// only after super.onCreate has returned without error.
		pageLinearLayout.setBackgroundColor(Color.LTGRAY);
		pageLinearLayout.setMinimumHeight(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP);
		
		super.setTitle2(screenName);
		super.hideSubtitleLayout();

		middleLinearLayout.setBackgroundColor(Color.LTGRAY);

		headerLayout2 = new LinearLayout(ViewUserDetails.this);
		headerLayout2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		headerLayout2.setBackgroundColor(Color.LTGRAY);
		headerLayout2.setOrientation(LinearLayout.VERTICAL);
		headerLayout2.setPadding(ScreenDims.dp2px(10), 0, 0, 0);

		// The first bold line shows the "ScreenName" extra and the second shows the "UserName"
		// extra.
		nameView = new TextView(this);
		nameView.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		nameView.setTextSize(18);
		nameView.setTextColor(Color.BLACK);
		
		nameView.setText(screenName);
		nameView.setTypeface(typeface, Typeface.BOLD);

		screenNameView = new TextView(this);
		screenNameView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	
		screenNameView.setTextColor(Color.BLACK);
		screenNameView.setTextSize(18);
		
		screenNameView.setText(userName);
		screenNameView.setTypeface(typeface, Typeface.BOLD);
		
		headerLayout2.addView(nameView);
		headerLayout2.addView(screenNameView);
		
		// Runs last, after the header views exist, because populateTask attaches headerLayout2.
		onSourceReady();
	}
	
	
}
