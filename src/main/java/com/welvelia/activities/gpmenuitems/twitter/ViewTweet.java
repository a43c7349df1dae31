/*
 * Shows one tweet from intent extras: an avatar, name and time header, the text split around its
 * last link, and Retweet and Reply buttons in the title bar. Both buttons open
 * SendNewReplyOrReTweet with the trimmed text, the screen name and the matching send function.
 * Tapping the name or the header row opens ViewUserDetails with the user's screen name, name and
 * id, and tapping the link opens it in ShowWebView. All parsing and view building happens once in
 * onCreate, and the click handlers later read the fields it fills.
 */
package com.welvelia.activities.gpmenuitems.twitter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.MiscFormatter;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.ShowWebView;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.assets.ImageLoader;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;

public class ViewTweet extends BaseMenuItem {
	String userName;
	long userId;
	String screenName, content, imagePath, linkText, linkUrl;
	private Session session = Session.getInstance();
	LinearLayout headerRow;
	LinearLayout tweetRow;
	TextView nameView, timeView, linkView, linkSuffixView, contentView;
	ImageView avatarView;
	/**
	 * Left null, so setTypeface(typeface, Typeface.BOLD) picks the default family in bold.
	 */
	Typeface typeface = null;

	@Override
	// overriding the onCreate() method
	public void onCreate(Bundle savedInstanceState) {
		// If base setup throws, it logs, finishes and returns before any layout field from the
		// base class is used.
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			Log.e("ViewTweet", "Failed to create page", e);
			finish();
			return;
		}

		pageLinearLayout.setBackgroundColor(Color.WHITE);
		pageLinearLayout.setMinimumHeight(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP);

		// get data
		getIntent().getExtras().getString("PreviousTitle");
		screenName = getIntent().getExtras().getString("ScreenName");
		String time = getIntent().getExtras().getString("Time");
		content = getIntent().getExtras().getString("Content");
		imagePath = getIntent().getExtras().getString("ImgPath");
		userName = getIntent().getExtras().getString("UserName");
		// getLong returns 0 when "UserId" is absent, and that 0 is passed on to the user details
		// screen.
		userId = getIntent().getExtras().getLong("UserId");
		String contentFirstPart = "";
		String contentSuffixPart = "";
		// split keeps the link start index for the view building below; -1 means no link, so only
		// contentView is added.
		int split = -1;
		int firstSpaceAfterLink = 0;
		// check if link exists in the text

		split = content.lastIndexOf("http:");
		// "https:" is searched only when no "http:" occurs at all, so in text holding both kinds
		// the last http: link wins even if an https: one follows it.
		if (split == -1)
			split = content.lastIndexOf("https:");

		if (split != -1) // if yes get separate part into a link view
		{
			linkText = content.substring(split, content.length());

			firstSpaceAfterLink = linkText.indexOf(" ");
			if (firstSpaceAfterLink != -1) {
				int index = linkText.indexOf(" ");
				linkUrl = linkText.substring(0, index);
				contentSuffixPart = linkText.substring(index, linkText.length());
			} else
				linkUrl = content.substring(split, content.length());

			// Text before the link, "see " in the example, goes into contentView.
			contentFirstPart = content.substring(0, split);
		} else {
			contentFirstPart = content;
		}

		new MiscFormatter();

		// hide title
		super.titleView.setVisibility(View.GONE);

		super.hideSubtitleLayout();

		Button btn = new Button(this);
		btn.setBackgroundResource(R.drawable.button_generic);
		btn.setText(R.string.txtRetweet);
		btn.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ScreenDims.dp2px(100),
				ScreenDims.dp2px(32));
		// -1 is RelativeLayout.TRUE, anchoring the Retweet button to the title bar's right edge.
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		btn.setLayoutParams(lp);
		btn.setPadding(ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5), 0);
		// This id is what the Reply button's LEFT_OF rule names, so Reply sits just left of
		// Retweet.
		btn.setId(R.id.btnretweet);
		titleLayout.addView(btn);

		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// call next activity

				Intent tweet = new Intent(ViewTweet.this,
						SendNewReplyOrReTweet.class);

				// Passes the full text, link included and trimmed; the compose screen prefixes "RT
				// @" plus the screen name unless it already starts with "RT".
				tweet.putExtra("Content", content.trim());
				tweet.putExtra("SendTweetFunction", "Retweet");
				tweet.putExtra("ScreenName", screenName);

				startActivity(tweet);
			}
		});

		Button btn1 = new Button(this);
		btn1.setBackgroundResource(R.drawable.button_generic);
		btn1.setText(R.string.txtTweetReply);
		btn1.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ScreenDims.dp2px(100),
				ScreenDims.dp2px(32));
		lp1.addRule(RelativeLayout.LEFT_OF, R.id.btnretweet);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);
		btn1.setLayoutParams(lp1);
		btn1.setPadding(0, 0, 0, 0);
		titleLayout.addView(btn1);

		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// call next activity

				Intent tweet = new Intent(ViewTweet.this,
						SendNewReplyOrReTweet.class);

				// Put the info into the Bundle.
				tweet.putExtra("Content", content.trim());
				// In Reply mode the compose screen replaces this content with "@" plus the screen
				// name.
				tweet.putExtra("SendTweetFunction", "Reply");
				tweet.putExtra("ScreenName", screenName);

				startActivity(tweet);
			}
		});

		// set background
		super.middleLinearLayout.setBackgroundColor(Color.WHITE);

		// header
		headerRow = new LinearLayout(this);
		// Sits to the right of the avatar inside tweetRow, holding the name and then the time side
		// by side.
		headerRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		headerRow.setBackgroundColor(Color.WHITE);
		headerRow.setPadding(ScreenDims.dp2px(15), 0, 0, 0);

		nameView = new TextView(this);
		nameView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		nameView.setTextColor(Color.rgb(42, 84, 127));
		nameView.setTextSize(15);
		nameView.setText(screenName);
		nameView.setTypeface(typeface, Typeface.BOLD);

		// setup click
		nameView.setOnClickListener(new View.OnClickListener() {
			// Same target and extras as the tweet row's click handler below, so tapping the name
			// or the row opens the same user details.
			public void onClick(View v) {
				// call next activity

				Intent openuser = new Intent(ViewTweet.this,
						ViewUserDetails.class);

				// Put the info into the Bundle.
				openuser.putExtra("ScreenName", screenName);
				openuser.putExtra("UserName", userName);
				openuser.putExtra("UserId", userId);

				startActivity(openuser);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
		});

		timeView = new TextView(this);
		timeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		timeView.setTextColor(Color.GRAY);
		timeView.setTextSize(12);
		// Gravity only aligns text within this wrap-content view; the time itself sits right after
		// the name.
		timeView.setGravity(Gravity.RIGHT);
		timeView.setText(time);
		timeView.setPadding(ScreenDims.dp2px(10), 0, ScreenDims.dp2px(5), 0);

		headerRow.addView(nameView);
		headerRow.addView(timeView);

		// add user avatar
		avatarView = new ImageView(this);
		avatarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Picasso loads the avatar off the main thread, scaled and center-cropped to a 50dp square
		// to match the 50dp row height.
		ImageLoader.getPicasso(this).load(imagePath).resize(
				ScreenDims.dp2px(50), ScreenDims.dp2px(50))
				.centerCrop().into(avatarView);

		tweetRow = new LinearLayout(this);
		tweetRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				ScreenDims.dp2px(50)));
		tweetRow.setBackgroundColor(Color.WHITE);
		tweetRow.setPadding(ScreenDims.dp2px(5), ScreenDims.dp2px(10), 0, 0);
		tweetRow.addView(avatarView);
		tweetRow.addView(headerRow);
		// setup click
		tweetRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// call next activity
				Intent openuser = new Intent(ViewTweet.this,
						ViewUserDetails.class);

				// Put the info into the Bundle.
				openuser.putExtra("ScreenName", screenName);
				openuser.putExtra("UserName", userName);
				openuser.putExtra("UserId", userId);

				startActivity(openuser);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
		});
		// The header row goes in first, then the text views in reading order: prefix, link,
		// suffix.
		super.middleLinearLayout.addView(tweetRow);

		// end header

		contentView = new TextView(this);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		contentView.setTextColor(Color.BLACK);
		contentView.setTextSize(15);
		contentView.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(3),
				ScreenDims.dp2px(20), 0);
		contentView.setText(contentFirstPart);
		super.middleLinearLayout.addView(contentView);

		// Link and suffix views exist only when a link was found.
		if (split != -1) // if yes get separate part into a link view
		{
			linkView = new TextView(this);
			linkView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			linkView.setTextColor(Color.BLUE);
			linkView.setTextSize(16);
			linkView.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(3),
					ScreenDims.dp2px(20), 0);
			linkView.setTypeface(typeface, Typeface.BOLD);
			linkView.setText(linkUrl);
			super.middleLinearLayout.addView(linkView);
			// setup click
			linkView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Raises the shared DeviceInfo.webViewOpened flag before opening the web view.
					DeviceInfo.webViewOpened = true;
					// handle the click here
					// call next activity
					Intent doWebAction = new Intent();
					// Opens ShowWebView with only linkUrl, without the surrounding text, as its
					// WebContent extra.
					doWebAction.setClass(getApplicationContext(),
							ShowWebView.class);

					// Put the info into the Bundle.
					doWebAction.putExtra("WebContent", linkUrl);
					startActivity(doWebAction);
					overridePendingTransition(R.anim.push_up_in,
							R.anim.push_up_out);
				}
			});

			// A suffix view is added only when text followed the link, such as " now" in the
			// example above.
			if (firstSpaceAfterLink != -1) {
				linkSuffixView = new TextView(this);
				linkSuffixView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				linkSuffixView.setTextColor(Color.BLACK);
				linkSuffixView.setTextSize(15);
				linkSuffixView.setPadding(ScreenDims.dp2px(10),
						ScreenDims.dp2px(3), ScreenDims.dp2px(20), 0);
				linkSuffixView.setText(contentSuffixPart);
				super.middleLinearLayout.addView(linkSuffixView);
			}
		}
	}
}
