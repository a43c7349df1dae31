/*
 * Searches tweets for the menu item's tag on a background thread with a twitter4j client, then
 * fills a vertical list on the main thread with one text row per tweet, showing the screen name,
 * time and text. Tapping a row passes that tweet's details to ViewTweet as extras. The base
 * screen's tour button is reused to open SendNewReplyOrReTweet in "New" mode. Each result rebuilds
 * the list completely, and tweets holds the last result shown.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.twitter.SendNewReplyOrReTweet;
import com.welvelia.activities.gpmenuitems.twitter.ViewTweet;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.TransactionItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The Twitter menu item (type 21): the tweets found for the menu item's tag, newest first, each opening
 * ViewTweet, and a button that opens SendNewReplyOrReTweet for a new tweet. twitter4j takes its endpoints
 * from its own configuration.
 */
public class TwitterMenuItem extends BaseMenuItem {
	private static final String TAG = TwitterMenuItem.class.getSimpleName();
	private TransactionItem menuItem;
	private LinearLayout tweetList;
	/**
	 * Replaced by each successful search; it stays as it was if the search fails.
	 */
	protected List<Status> tweets = new ArrayList<Status>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		long menuItemId = getIntent().getExtras().getLong("MenuItemID");
		menuItem = new GpMenuItem(menuItemId);
		if (menuItem != null && menuItem.gpMenuItemId != 0) {
			// Data is loaded before super.onCreate so the base layout can use it.
			super.loadMenuItemData(menuItem);
		}

		super.onCreate(savedInstanceState);

		previousTitle = getIntent().getExtras().getString("PreviousTitle");
		super.setTitle2(menuItem.targetTitle);
		if (menuItem.targetDescription != null)
			super.setSubtitle(menuItem.targetDescription);
		else
			super.hideSubtitleLayout();

		ImageButton btnNext = (ImageButton) findViewById(R.id.baseNextIBtn);
		// The next arrow is hidden because this screen has no forward step.
		btnNext.setVisibility(View.GONE);

		Button btnTour = (Button) findViewById(R.id.baseTourBtn);
		btnTour.setVisibility(View.VISIBLE);
		btnTour.setText(R.string.txtNewTweet);
		btnTour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tweet = new Intent(TwitterMenuItem.this, SendNewReplyOrReTweet.class);
				tweet.putExtra("Content", "");
				tweet.putExtra("SendTweetFunction", "New");
				tweet.putExtra("ScreenName", (String) null);
				startActivity(tweet);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
		});

		tweetList = new LinearLayout(this);
		tweetList.setOrientation(LinearLayout.VERTICAL);
		middleLinearLayout.addView(tweetList, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// A null tag is searched as an empty query.
		loadTweets(menuItem.tag);
	}

	/**
	 * The client for reading tweets, built like the one of ViewUserDetails.
	 */
	static Twitter createTwitter() {
		// Every call builds a new client from fixed OAuth settings with debug output turned on.
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setDebugEnabled(true)
				.setOAuthConsumerKey("YOUR_CONSUMER_KEY")
				.setOAuthConsumerSecret("YOUR_CONSUMER_SECRET")
				.setOAuthAccessToken("YOUR_ACCESS_TOKEN")
				.setOAuthAccessTokenSecret("YOUR_ACCESS_TOKEN_SECRET");
		return new TwitterFactory(cb.build()).getInstance();
	}

	/**
	 * Searches on a worker thread and shows the result on the main thread; a failed search leaves the list
	 * empty.
	 */
	private void loadTweets(final String searchTerms) {
		// Handler bound to the main looper, so showTweets touches views only on the UI thread.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A network search is not allowed on Android's main thread, hence the worker
					// thread.
					QueryResult result = createTwitter().search(
							new Query(searchTerms == null ? "" : searchTerms));
					final List<Status> found = result.getTweets();
					main.post(new Runnable() {
						@Override
						public void run() {
							showTweets(found);
						}
					});
				} catch (Exception e) {
					// The failure is only logged: the user sees no message, and the list keeps
					// what it showed.
					Log.e(TAG, "Tweets not loaded: " + e.getMessage());
				}
			}
		}, "twitter-search").start();
	}

	private void showTweets(List<Status> found) {
		tweets = found;
		tweetList.removeAllViews();
		// Example: a tweet created at 3:05 PM on 4 March shows "Mar 4, 3:05 PM", using the
		// device's default locale and time zone.
		SimpleDateFormat timeFormat = new SimpleDateFormat("MMM d, h:mm a");
		for (int i = 0; i < found.size(); i++) {
			final Status status = found.get(i);
			TextView row = new TextView(this);
			row.setTextColor(Color.BLACK);
			row.setTextSize(15);
			row.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(8), ScreenDims.dp2px(10), ScreenDims.dp2px(8));
			row.setBackgroundResource(R.drawable.back1);
			// A null creation time gives an empty time string, both in the row and in the extra
			// sent to ViewTweet.
			final String time = status.getCreatedAt() != null ? timeFormat.format(status.getCreatedAt()) : "";
			// Gives text such as "@name  Mar 4, 3:05 PM", with the tweet's text on the next line.
			row.setText("@" + status.getUser().getScreenName() + "  " + time + "\n" + status.getText());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// status and time are final per row, so each row's listener opens its own
					// tweet.
					Intent view = new Intent(TwitterMenuItem.this, ViewTweet.class);
					view.putExtra("PreviousTitle", menuItem.targetTitle);
					view.putExtra("ScreenName", status.getUser().getScreenName());
					view.putExtra("Time", time);
					view.putExtra("Content", status.getText());
					view.putExtra("ImgPath", status.getUser().getProfileImageURL());
					view.putExtra("UserName", status.getUser().getName());
					view.putExtra("UserId", status.getUser().getId());
					startActivity(view);
					overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
				}
			});
			tweetList.addView(row, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
}
