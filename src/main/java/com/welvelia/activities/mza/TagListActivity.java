/*
 * Shows an alphabetized, searchable list of the distinct tags found on the organization's tours or
 * objects, and opens the matching list screen when a tag is tapped. onCreate reads the menu item,
 * picks the table from its type, builds the tags array, then creates one row per tag whose view id
 * is the tag's index. The touch listener and the search filter both find rows and labels by those
 * ids, so the order of tags must not change after the rows are built.
 */
package com.welvelia.activities.mza;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.utilities.GeneralUtils;
import com.welvelia.utilities.KeyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TagListActivity extends BaseMenuItem {

	EditText searchBox;
	String[] tags = new String[0];
	TransactionItem menuItem;
	int selectedIndex;
	private Session appState18 = Session.getInstance();
	/**
	 * A null typeface with a style makes the TextView use the platform default face in that style,
	 * here bold.
	 */
	private static final Typeface defaultTypeface = null;
	StringBuilder tagsBuilder = new StringBuilder();
	String tableName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Bundle extras = getIntent().getExtras();
		long menuItemID = extras.getLong("MenuItemID");
		menuItem = new GpMenuItem(menuItemID);
		// Type 39 lists tours and 41 lists objects; any other type leaves tableName empty.
		if (menuItem.type == 39) tableName = "CMMZA_TOUR";
		else if (menuItem.type == 41) tableName = "CMMZA_OBJECT";
		
		KeyValue[][] result = TableGateway.queryRows("select Tags from " + tableName + " where Tags NOT NULL and OrganizationID=" + appState18.organization.getId());
		if(result != null) {
			
			for(int i = 0; i < result.length; i++) {
				// Each Tags value may hold several comma-separated tags, so all rows are joined
				// into one comma list, and the next step drops the final comma.
				tagsBuilder.append(result[i][0].value.toString() + ",");
			}

			tagsBuilder.setLength(tagsBuilder.length() - 1);
			String allTags = tagsBuilder.toString();
			String[] arrayTags = GeneralUtils.split(allTags, ",");
			tags = new String[arrayTags.length];
			
			/**
			 * Remove white spaces from begin or end but not from the middle of the
			 * tag
			 */
			for(int i = 0; i < arrayTags.length; i++) {
				tags[i] = arrayTags[i].trim();
			}

			/**
			 * Remove repeated tags
			 */
			Set<String> tempset = new HashSet<String>();
			// Deduplicating after trimming merges copies that differed only in outer spaces. For
			// example, rows "art, history" and "art" join to "art, history,art", and after
			// splitting, trimming and this set they leave art and history.
			for(int i = 0; i < tags.length; i++) {
				tempset.add(tags[i]);
			}

			tags = null;
			tags = new String[tempset.size()];

			ArrayList<String> tempList = new ArrayList<String>(tempset);
			// Natural String order is case-sensitive, so "Zoo" sorts before "art".
			Collections.sort(tempList);
			for(int i = 0; i < tempList.size(); i++) {
				tags[i] = tempList.get(i).toString();
			}
		}

		super.setTitle2(menuItem.targetTitle);
		super.setShortSubtitle(menuItem.targetDescription);

		pageLinearLayout.setBackgroundColor(Color.WHITE);
		middleLinearLayout.setBackgroundColor(Color.WHITE);
		searchBox = new EditText(this);
		ViewGroup.LayoutParams searchBoxParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		searchBox.setLayoutParams(searchBoxParams);
		searchBox.setBackgroundResource(R.drawable.search_bg);
		searchBox.setPadding(ScreenDims.dp2px(35), ScreenDims.dp2px(2), ScreenDims.dp2px(20), 0);
		searchBox.setHint("Search");
		searchBox.setMaxLines(1);
		searchBox.setSingleLine(true);
		// The cursor appears only after the first tap on the box, through the click listener
		// below.
		searchBox.setCursorVisible(false);
		searchBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
		middleLinearLayout.addView(searchBox);
		searchBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchBox.setCursorVisible(true);
			}
		});

		// Each row's id is the tag index; its label's id is the index plus 100, or plus the tag count when larger
		final int labelIdOffset = Math.max(100, tags.length);
		for(int i = 0; i < tags.length; i++) {
			LinearLayout panel = new LinearLayout(TagListActivity.this);

			panel.setOrientation(LinearLayout.VERTICAL);
			// Row ids 0 to n-1 and label ids from the offset upward never collide. For example,
			// 150 tags give rows 0-149 and labels 150-299, while 5 tags give rows 0-4 and labels
			// 100-104.
			panel.setId(i);
			panel.setBackgroundColor(Color.WHITE);
			TextView text = new TextView(this);
			text.setText(tags[i]);
			text.setTextSize(20);
			text.setId(i + labelIdOffset);
			text.setTypeface(defaultTypeface, Typeface.BOLD);
			text.setTextColor(Color.BLACK);
			text.setPadding(ScreenDims.dp2px(20), ScreenDims.dp2px(5), 0, 0);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(40));
			panel.addView(text, textParams);

			ImageView image = new ImageView(TagListActivity.this);
			image.setBackgroundResource(R.drawable.line);
			ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			panel.addView(image, imageParams);
			middleLinearLayout.addView(panel);

			panel.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Pressing turns the row gray with white text, and release or cancel restores
					// white with black text.
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						((LinearLayout) findViewById(v.getId())).setBackgroundColor(Color.GRAY);
						((TextView) findViewById(v.getId() + labelIdOffset)).setTextColor(Color.WHITE);
					}

					if(event.getAction() == MotionEvent.ACTION_UP) {
						// The row's id is its tag index, which picks the tag passed to the next
						// screen.
						selectedIndex = v.getId();
						// Type 39 opens ToursList with a TourTag extra and 41 opens
						// ObjectListByObjectTag with an ObjectTag extra; other types only restore
						// the colors.
						if(menuItem.type == 39) {
							Intent intent = new Intent(getApplicationContext(), ToursList.class);
							intent.putExtra("TourTag", tags[selectedIndex]);
							intent.putExtra("Title", menuItem.targetTitle);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
						}else if(menuItem.type == 41) {
							Intent intent = new Intent(getApplicationContext(), ObjectListByObjectTag.class);
							intent.putExtra("ObjectTag", tags[selectedIndex]);
							intent.putExtra("Title", menuItem.targetTitle);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
						}
						((LinearLayout) findViewById(v.getId())).setBackgroundColor(Color.WHITE);
						((TextView) findViewById(v.getId() + labelIdOffset)).setTextColor(Color.BLACK);

					}
					if(event.getAction() == MotionEvent.ACTION_CANCEL) {
						((LinearLayout) findViewById(v.getId())).setBackgroundColor(Color.WHITE);
						((TextView) findViewById(v.getId() + labelIdOffset)).setTextColor(Color.BLACK);
					}
					// Consuming ACTION_DOWN is what lets the panel receive the later UP or CANCEL
					// of the same gesture.
					return true;
				}
			});
		}
		
		searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Matching is a case-insensitive substring test. An empty query matches every tag,
				// so clearing the box shows all rows again.
				for(int i = 0; i < tags.length; i++) {
					LinearLayout cView = (LinearLayout) findViewById(i);
					if(tags[i].toLowerCase().contains(s.toString().toLowerCase())) cView.setVisibility(View.VISIBLE);
					else cView.setVisibility(View.GONE);
				}
			}
			
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override public void afterTextChanged(Editable s) {
			}
		});
		
		// Adds 100dp of blank space after the last tag row.
		TextView emptyView = new TextView(this);
		emptyView.setHeight(ScreenDims.dp2px(100));
		middleLinearLayout.addView(emptyView);

	}
}
