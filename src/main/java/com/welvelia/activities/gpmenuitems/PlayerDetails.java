/*
 * Shows one player's profile page. onCreate reads the PlayerID extra, loads the record through
 * PlayerTable, and then fills the base page's title, subtitle row and middle area, in that order.
 * The subtitle row gets link buttons for the blog URL, stats URL and guide when the record has
 * them; each button opens ShowWebView or ShowGuide. The middle area holds a photo scaled to fit
 * 110 by 155, a label/value table of at most eight facts, and a WebView that renders the player's
 * HTML file. The scaled bitmap is kept in a field so that onDestroy can recycle it.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.GuideImageLoader;
import com.welvelia.activities.controls.ShowGuide;
import com.welvelia.activities.controls.ShowWebView;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.MenuItem;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;
import com.welvelia.database.tables.PlayerTable;
import com.welvelia.utilities.CacheDirs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PlayerDetails extends BaseMenuItem {

	private Session appState6 = Session.getInstance();

	private ImageButton tweetButton;
	private ImageButton signalButton;
	private ImageButton guideButton;
	private static final Typeface defaultTypeface = null;
	private Bitmap photo;
	/**
	 * Kept after onCreate so that onDestroy can recycle it; the drawable shown on screen wraps
	 * this bitmap.
	 */
	private Bitmap scaledPhoto;
	private Drawable photoDrawable;
	private MenuItem player;
	private static final String TAG = PlayerDetails.class.getSimpleName();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// backgroundType has to be set before super.onCreate, which builds the base layout from
		// it; any failure there closes this page.
		try {
			backgroundType = 0;
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			Log.e(TAG, "Failed to create page", e);
			finish();
			return;
		}

		// Get Intent and extract strings

		Bundle extras = getIntent().getExtras();
		// Bundle.getLong returns 0 when the extra is absent, so loadById is then asked for id 0.
		long playerId = extras.getLong("PlayerID");

		// Query the player record
		PlayerTable playerTable = new PlayerTable();
		// Kept in a field because the click listeners below read its URLs and guide id at tap
		// time, after onCreate has returned.
		player = playerTable.loadById(playerId).getEntity();

		// Set title styles
		if (player.subtitle == null) {
			player.subtitle = "";
		}

		super.setTitle2(player.firstName + " " + player.lastName);

		if (player.subtitle != null) {
			super.setSubtitle(player.subtitle);
		} else {
			super.hideSubtitle();
		}

		// Each button sits in its own wrapper layout, and the wrapper's left padding spaces the
		// button along the subtitle row; this wrapper and the next are added to the row even when
		// their button is not created.
		LinearLayout layout = new LinearLayout(this);
		LayoutParams layoutParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layoutParam);
		layout.setPadding(10, 2, 0, 0);// left top right bottom in pixels;
		// Tweet Button
		subtitleLayout.addView(layout);

		// Tweet Url Button (the player's blog URL, BURL)
		if (player.blogUrl != null) {
			tweetButton = new ImageButton(this);
			tweetButton.setBackgroundResource(R.drawable.button_tweet);
			tweetButton.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			tweetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent webIntent = new Intent(PlayerDetails.this,
							ShowWebView.class);
					webIntent.putExtra("WebContent", player.blogUrl);
					startActivity(webIntent);
					overridePendingTransition(R.anim.slide_left,
							R.anim.slide_right);
				}
			});
			layout.addView(tweetButton);
			// The subtitle row is made visible whenever any button is added to it.
			subtitleLayout.setVisibility(View.VISIBLE);
		}

		LinearLayout layout2 = new LinearLayout(this);
		layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layout2.setLayoutParams(layoutParam);
		layout2.setPadding(50, 2, 0, 0);// left top right bottom in pixels;
		// signal Button
		subtitleLayout.addView(layout2);
		if (player.statsUrl != null) {
			signalButton = new ImageButton(this);
			signalButton.setBackgroundResource(R.drawable.button_signal);
			signalButton.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			signalButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent webIntent = new Intent(PlayerDetails.this,
							ShowWebView.class);
					webIntent.putExtra("WebContent", player.statsUrl);
					startActivity(webIntent);
					overridePendingTransition(R.anim.slide_left,
							R.anim.slide_right);
				}
			});
			layout2.addView(signalButton);
			subtitleLayout.setVisibility(View.VISIBLE);
		}

		LinearLayout layout3 = new LinearLayout(this);
		layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layout3.setLayoutParams(layoutParam);

		// Check if tweet button is present
		if (player.blogUrl == null) {
			layout3.setPadding(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 160, 0, 0,
					0);// left top right bottom in
		} else {
			layout3.setPadding(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 185, 0, 0,
					0);// left top right bottom
		}

		// A guide id of 0 means no guide, so neither the guide button nor its wrapper is added.
		if (player.guideId != 0) {

			LinearLayout layout4 = new LinearLayout(this);
			layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			layout4.setLayoutParams(layoutParam);
			layout4.setPadding(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 100, 2, 0,
					0);// left top right bottom in pixels
			// Guide Button
			guideButton = new ImageButton(this);
			
			// The button image is looked up by guide id, so each guide can show its own icon.
			int guideResIdx = GuideImageLoader.getGuideIconResId(player.guideId);
			guideButton.setBackgroundResource(guideResIdx);

			guideButton.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			guideButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent webIntent = new Intent(PlayerDetails.this,
							ShowGuide.class);
					webIntent.putExtra("GuideID", player.guideId); 
					startActivity(webIntent);
					overridePendingTransition(R.anim.slide_left,
							R.anim.slide_right);
				}
			});
			layout4.addView(guideButton);
			subtitleLayout.addView(layout4);
			subtitleLayout.setVisibility(View.VISIBLE);
		}

		// Add a new horizontal linear Layout
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		linearLayout.setGravity(Gravity.TOP
				| Gravity.CENTER_HORIZONTAL);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		// Add a new linear Layout
		LinearLayout linearLayout2 = new LinearLayout(this);
		// A fixed 100 by 150 box for the photo; it joins the row only when the photo decodes.
		android.widget.LinearLayout.LayoutParams lp2 = // Size Set by value
		new LayoutParams(100, 150);
		linearLayout2.setLayoutParams(lp2);
		linearLayout2.setPadding(4, 10, 0, 0); // Top

		ImageAssetLoader imageAssetLoader = new ImageAssetLoader(this);
		String photoPath = imageAssetLoader.getFile(player.thumbnailImageFileName);
		System.gc();

		if (photo != null) {
			if (!photo.isRecycled()) {
				photo.recycle();
			}
		}
		photo = null;
		// decodeFile returns null when the file is missing or cannot be decoded, which skips the
		// whole photo block and leaves only the info column in the row.
		photo = BitmapFactory.decodeFile(photoPath); 
		
		if (photo != null) {
			int photoHeight = photo.getHeight();
			int photoWidth = photo.getWidth();

			// Maximum size of the photo view
			float desiredHeight = 155;
			float desiredWidth = 110;

			// Determine the photo scaling
			float widthScaleFactor = desiredHeight / photoHeight;
			float heightScaleFactor = desiredWidth / photoWidth;
			// The smaller of the two ratios wins, so the photo fits both limits and keeps its
			// aspect. For example, a 200 by 200 photo gives 155/200 = 0.775 and 110/200 = 0.55, so
			// 0.55 is used and the photo becomes 110 by 110.
			float scaleFactor = (widthScaleFactor > heightScaleFactor) ? heightScaleFactor
					: widthScaleFactor;
			int scaledHeight = (int) (scaleFactor * photoHeight);
			int scaledWidth = (int) (scaleFactor * photoWidth);

			scaledPhoto = null;
			// createScaledBitmap can hand back the source bitmap itself when the size is
			// unchanged, so the original is recycled only when a separate copy was made.
			scaledPhoto = Bitmap.createScaledBitmap(photo, scaledWidth,
					scaledHeight, true);

			// Recycle the original photo to free up some space
			if (scaledPhoto != photo) {
				photo.recycle();
			}

			photoDrawable = new BitmapDrawable(getResources(), scaledPhoto);
			ImageView imageView = new ImageView(this);
			imageView.setImageDrawable(photoDrawable);
			linearLayout2.addView(imageView);
			linearLayout.addView(linearLayout2);
		}

		LinearLayout infoLayoutHorizontal = new LinearLayout(this);
		infoLayoutHorizontal.setOrientation(LinearLayout.VERTICAL);
		infoLayoutHorizontal.setPadding(5, 5, 0, 0);

		// Birthday
		String dob = null;

		// Birth dates are parsed as yyyy-MM-dd; a value that does not parse leaves date null, and
		// then no age row is built.
		if (player.birthDate != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = null;
			try {
				date = sdf.parse(player.birthDate);
			} catch (Exception d) {
			}

			sdf = new SimpleDateFormat("MMM dd");
			String dateString = null;

			if (date != null) {
				dateString = sdf.format(date);
				Calendar now = Calendar.getInstance();
				// Date.getYear counts from 1900, so the 1900 is taken off the current year to
				// match. The age drops by one only when the birthday is still ahead this year.
				Integer age = now.get(Calendar.YEAR) - 1900 - date.getYear();

				// Calendar.MONTH and Date.getMonth are both zero-based, so they compare directly.
				// With the birth month at index 5 and the current month at index 2, the birthday
				// is still ahead, so one year is taken off.
				if (now.get(Calendar.MONTH) < date.getMonth()
						|| (now.get(Calendar.MONTH) == date.getMonth()
								&& now.get(Calendar.DAY_OF_MONTH) < date.getDate())) {
					age--;
				}

				dob = age.toString();
				// The value reads as the age, then B'day, then the birthday as a short month name
				// and a day.
				dob = dob + " " + "B'day" + " " + dateString;
			}
		}

		// data and headers are paired by index, so both arrays must keep the same order and
		// length. The last four headers come from settings fields and pair with the four custom
		// fields.
		String data[] = { player.position, player.joinedTeamDate, player.college, player.hometown, dob,
				player.height, player.weight, player.customField1, player.customField2,
				player.customField3, player.customField4 };

		String headers[] = { getResources().getString(R.string.Position),
				getResources().getString(R.string.Signed),
				getResources().getString(R.string.College),
				getResources().getString(R.string.Born),
				getResources().getString(R.string.Age),
				getResources().getString(R.string.Height),
				getResources().getString(R.string.Weight), settings.shortName,
				settings.longName, settings.slug, settings.code };

		int counter = 0;

		// A row is built only when both its value and its header are non-null. counter counts
		// those pairs, and rows from the ninth on are skipped, so at most eight appear.
		for (int i = 0; i < headers.length; i++) {
			if (data[i] != null && headers[i] != null) {
				counter++;
				if (counter >= 9) {
					;
				} else {
					// row begins
					LinearLayout innerLayout = new LinearLayout(this);
					innerLayout.setOrientation(LinearLayout.HORIZONTAL);
					innerLayout.setGravity(Gravity.LEFT);
					infoLayoutHorizontal.addView(innerLayout);

					// name
					TextView tView = new TextView(this);
					// Labels take a fixed 60-wide column and values a 140-wide column, so the rows
					// line up as a two-column table.
					tView.setLayoutParams(new LinearLayout.LayoutParams(60,
							LayoutParams.WRAP_CONTENT));

					// strip out colon
					if (headers[i] != null && headers[i].endsWith(":")) {
						// A trailing colon is dropped before ": " is appended, so a header of
						// either Height: or Height ends up shown as Height: .
						headers[i] = headers[i].substring(0,
								headers[i].length() - 1);
					}
					tView.setText(headers[i] + ": ");
					tView.setTextSize(14);
					tView.setTextColor(0xFF000000);
					tView.setGravity(Gravity.RIGHT);
					innerLayout.addView(tView);

					// value
					tView = new TextView(this);
					tView.setLayoutParams(new LinearLayout.LayoutParams(140,
							LayoutParams.WRAP_CONTENT));
					tView.setPadding(5, 0, 0, 0); // Top
					tView.setTextSize(14);
					tView.setTextColor(0xFF000000);
					tView.setGravity(Gravity.LEFT);
					tView.setText(data[i]);
					innerLayout.addView(tView);
				}
			}
		}

		linearLayout.addView(infoLayoutHorizontal);
		middleLinearLayout.addView(linearLayout);
		// Player Details

		String htmlData = null;

		try {
			// If the file cannot be read, the error is logged and htmlData stays null, and that
			// null is still passed to the WebView.
			htmlData = HtmlPage.readFileAsString(player.otherInfo);
		} catch (Exception e) {
			Log.e(TAG, "Exception building HTML string:" + e.getMessage());
		}
		WebView webview = new WebView(this);
		webview.setBackgroundColor(0x00000000);
		// The base URL points at the image cache directory, so relative image paths in the HTML
		// resolve to files there; the transparent background lets the page colour show through.
		webview.loadDataWithBaseURL("file://" + CacheDirs.imageDir, htmlData,
				"text/html", "utf-8", "");
		middleLinearLayout.addView(webview, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// Adding padding to page bottom to make a gap
		TextView tView1 = new TextView(this);
		// An empty 100-high view that leaves a gap below the HTML at the end of the scroll.
		tView1.setHeight(100);
		middleLinearLayout.addView(tView1);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Recycle the scaled photo to free up some space
		if (scaledPhoto != null) {
			// This releases the bitmap behind the photo drawable, skipping one that is already
			// recycled.
			if (!scaledPhoto.isRecycled()) {
				scaledPhoto.recycle();
			}
		}

		finish();

	}

}
