/*
 * Composes and posts a tweet in a mode picked by the "SendTweetFunction" extra: "Retweet" prefills
 * "RT @name" plus the given text, "Reply" prefills "@name", and anything else, null included,
 * starts empty. The Send button shows a progress dialog and hands the text to the twitter object
 * through postTweet. That object reports each step to a listener that calls showStatus, which
 * dismisses the dialog, logs the step and closes the screen once status 3 arrives.
 */
package com.welvelia.activities.gpmenuitems.twitter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SendNewReplyOrReTweet extends BaseMenuItem {
	private static final String TAG = SendNewReplyOrReTweet.class
			.getSimpleName();
	/**
	 * Created by the Send click and dismissed by showStatus on the next status report, so both
	 * share it through this field.
	 */
	private ProgressDialog progressDialog;
	private EditText tweetInput;
	private TextView charCounter;
	private com.mindspiker.mstwitter.a_2 twitter;
	private int state = -2;

	@SuppressLint("SimpleDateFormat")
	private void showStatus(int what, String s) {
		// Any status, not only success or failure, clears the posting spinner; null means Send has
		// not been pressed yet.
		if (progressDialog != null)
			progressDialog.dismiss();

		String msg = "";

		switch (what) {
		case 1:
			msg = "Authorizing app with twitter.com";
			break;

		case 2:
			msg = "ViewTweet data send started";
			break;

		case 3:
			msg = "ViewTweet sent successfully";
			break;

		// Failure shows a toast but, unlike status 3, keeps the screen open so the text can be
		// sent again.
		case 4:
			msg = "ViewTweet failed:" + s;
			ToastHelper
					.showToastWithDuration(
							this,
							getResources().getString(
									R.string.txtTweetFailed),
							Toast.LENGTH_SHORT, 10);
			break;
		}

		// Pattern h:mm:ss.S gives 12-hour time with milliseconds, for example 3:07:09.512.
		String timeStampStr = new SimpleDateFormat("h:mm:ss.S")
				.format(new Date());

		Log.i(TAG, "\n[Message received at " + timeStampStr + "]\n" + msg);

		// status 3: tweet sent successfully
		if (what == 3) {
			ToastHelper.showToastWithDuration(
					this,
					getResources()
							.getString(R.string.txtTweetSent),
					Toast.LENGTH_SHORT, 10);

			this.finish();
		}
	}

	private void postTweet(String msg) {
		twitter.a(msg, null);
	}

	/**
	 * Forwards activity results to the Twitter client.
	 **/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Every result is passed on unfiltered, whatever its request code, to the twitter object
		// built in onCreate.
		twitter.a(requestCode, resultCode, i);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// If base setup throws, the activity logs, finishes and returns so the rest of onCreate
		// does not run after a failed base setup.
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			Log.e(TAG, "Failed to create page", e);
			finish();
			return;
		}

		String content = getIntent().getExtras().getString("Content");
		String screenName = getIntent().getExtras().getString("ScreenName");
		String sendFunction = getIntent().getExtras().getString(
				"SendTweetFunction");

		Log.i(TAG, "Send tweet function:" + sendFunction);

		pageLinearLayout.setBackgroundColor(Color.rgb(186, 186, 186));
		pageLinearLayout.setMinimumHeight(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP);

		if (sendFunction != null && sendFunction.equalsIgnoreCase("Retweet")) {
			super.setTitle2(getResources().getString(R.string.txtRetweet));

			// Example: screen name "bob" and content "hello" become "RT @bob hello"; text already
			// starting with "RT" is kept so it is not prefixed twice.
			if (!content.startsWith("RT"))
				content = "RT @" + screenName + " " + content;

			// Keeps the first 140 characters, the same cap the input filter applies to typing.
			if (content.length() > 140) // assign max length
				content = content.substring(0, 140);

		} else if (sendFunction != null
				&& sendFunction.equalsIgnoreCase("Reply")) {
			super.setTitle2(getResources().getString(R.string.txtTweetReply));
			// Reply mode drops the passed content and starts the text with the mention only.
			content = "@" + screenName;

			if (content.length() > 140) // assign max length
				content = content.substring(0, 140);
		} else
			super.setTitle2(getResources().getString(R.string.txtNewTweet));

		super.backButton.setVisibility(View.VISIBLE);
		super.backButton.setBackgroundResource(R.drawable.titlebtn);
		super.backButton.setText(R.string.txtCancel);
		super.backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Routes each status code from the twitter object to showStatus, which runs the dialog,
		// log and finish logic.
		com.mindspiker.mstwitter.a_2.a_3 statusListener = new com.mindspiker.mstwitter.a_2.a_3() {
			@Override
			public void a(int what, String data) {
				showStatus(what, data);
			}
		};

		twitter = new com.mindspiker.mstwitter.a_2(this,
				"YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET",
				statusListener);

		ImageButton btnNext = (ImageButton) findViewById(R.id.baseNextIBtn);

		// The base page's next arrow is hidden and its tour button reused as the Send button.
		btnNext.setVisibility(View.GONE);

		Button btnTour = (Button) findViewById(R.id.baseTourBtn);

		btnTour.setVisibility(View.VISIBLE);
		btnTour.setText(R.string.txtTweetSend);
		btnTour.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String msg = tweetInput.getText().toString();

				Log.i(TAG, "TextToTweet:<" + msg + ">");

				// Empty text shows a "nothing to tweet" toast and posts nothing, so no spinner is
				// left waiting for a status.
				if (msg != null && msg.length() > 0) {
					progressDialog = ProgressDialog.show(
							SendNewReplyOrReTweet.this,
							"",
							getResources().getString(
									R.string.txtTweetPosting), true);

					postTweet(msg);
				} else {
					ToastHelper.showToastWithDuration(
							SendNewReplyOrReTweet.this,
							getResources().getString(
									R.string.txtNothingToTweet),
							Toast.LENGTH_SHORT, 10);
				}
			}
		});

		hideSubtitleLayout();

		super.middleLinearLayout.setPadding(ScreenDims.dp2px(10),
				ScreenDims.dp2px(7), 0, 0);

		charCounter = new TextView(this);
		charCounter.setTextColor(Color.BLACK);
		// The 260dp left pad pushes the counter to the right, under the 300dp-wide input.
		charCounter.setPadding(ScreenDims.dp2px(260), 0, 0, 0);
		charCounter.setText("140");

		tweetInput = new EditText(this);
		// setup text
		tweetInput.setGravity(Gravity.TOP);
		tweetInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		tweetInput.setText(content);

		// Caps typed or pasted text at 140 characters, so the remaining count never goes below
		// zero.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(140);

		tweetInput.setFilters(FilterArray);
		tweetInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Remaining characters: with 100 typed, 140 - 100 shows "40".
				int newTextLen = 140
						- tweetInput.getText().toString().length();

				charCounter.setText(newTextLen + "");
			}
		});

		middleLinearLayout.addView(tweetInput, new LinearLayout.LayoutParams(
				ScreenDims.dp2px(300), ScreenDims.dp2px(200)));
		middleLinearLayout.addView(charCounter);
	}
}
