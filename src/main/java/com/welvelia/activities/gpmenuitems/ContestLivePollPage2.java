/*
 * Shows the question of one live poll and records the user's answer. onCreate reads the menu item
 * and poll ids, loads the poll through PollDao, and uses its type to choose the page. Type 2 gets
 * a multiple-choice layout whose options come from the enum-answer table through OptionSelector.
 * Any other type gets an open-text field, and the send button appears on its first edit. Send
 * saves the response, reloads the poll, then replaces this activity with ContestLivePollPage3,
 * passing the same ids.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.model.Branch;
import com.welvelia.model.Session;
import com.welvelia.model.Tally;
import com.welvelia.model.TransactionItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.PollDao;
import com.welvelia.database.tables.LivePollEnumAnswerTable;
import com.welvelia.edgellhtf.R;

import java.util.Vector;

public class ContestLivePollPage2 extends BaseMenuItem {

	private static final String logTag = ContestLivePollPage2.class
			.getSimpleName();

	private Session appState4 = Session.getInstance();
	private long menuItemId;
	private View pageView;

	OptionSelector answerAdapter;
	Button sendButton;
	EditText answerInput;
	long livePollId;
	long organizationId;
	Branch livePollData;

	/**
	 * Set on the first text change so the send button is made visible only once; it stays visible
	 * even if the text is later cleared.
	 */
	private boolean answerEntered = false;
	/**
	 * Stays -1 unless the loaded poll supplies a type, and any value other than 2 selects the
	 * open-text page.
	 */
	int pollType = -1;
	LinearLayout choicesLayout;

	/**
	 * Inflates the multiple choice (MC) page for poll type 2, otherwise the
	 * open text (OT) page.
	 */
	private View inflatePage(RelativeLayout relativeLayoutMain, int pollType) {
		LayoutInflater inflater = getLayoutInflater();
		View v;
		// Both branches inflate into relativeLayoutMain, which attaches the views before
		// findViewById looks up the question, button and choice views.
		if (pollType == 2) {
			v = inflater.inflate(R.layout.contest_livepoll_page2_mc,
					relativeLayoutMain);

			TextView t = (TextView) findViewById(R.id.question);
			t.setTextColor(Color.WHITE);
			t.setBackgroundColor(settings.accentColor);
			t.setTextSize(16f);
			t.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(5),
					ScreenDims.dp2px(10), ScreenDims.dp2px(5));
			t.setGravity(Gravity.LEFT);
			t.setTypeface(null, Typeface.ITALIC);
			t.setText(livePollData.targetTitle);
			// Note this is a linear layout instead of a listview
			choicesLayout = (LinearLayout) findViewById(R.id.page2_mc_choices);
			sendButton = (Button) findViewById(R.id.page2_mc_send_answer);

		} else {
			v = inflater.inflate(R.layout.contest_livepoll_page2_ot,
					relativeLayoutMain);
			TextView t = (TextView) findViewById(R.id.question);
			t.setTextColor(Color.WHITE);
			t.setBackgroundColor(settings.accentColor);
			t.setTextSize(16f);
			t.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(5),
					ScreenDims.dp2px(10), ScreenDims.dp2px(5));
			t.setGravity(Gravity.LEFT);
			t.setTypeface(null, Typeface.ITALIC);
			t.setText(livePollData.targetTitle);

			answerInput = (EditText) findViewById(R.id.page2_ot_answer);
			answerInput.setHint("Type your answer here");
			sendButton = (Button) findViewById(R.id.page2_ot_send_answer);
			sendButton.setTextColor(Color.WHITE);

			answerInput.addTextChangedListener(new TextWatcher() {

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void afterTextChanged(Editable s) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (answerEntered)
						return;
					answerEntered = true;
					sendButton.setVisibility(Button.VISIBLE);
				}
			});
		}

		// Because a root is given to inflate, v is relativeLayoutMain itself, not the root of the
		// inflated layout.
		return v;
	}

	/**
	 * Queries the enumerated answers of this live poll. Used only for poll
	 * type 2.
	 */
	private Vector<Tally> loadEnumAnswers(long livePollId, long orgId) {

		// For livePollId 12 and orgId 3 this builds "select * from CT_LivePollEnumAnswer where
		// livePollID=12 and organizationID=3 order by livePollEnumAnswerID", so the options appear
		// in answer-id order.
		String query = "select * from CT_LivePollEnumAnswer" + " where "
				+ "livePollID=" + livePollId + " and " + "organizationID="
				+ orgId + " order by livePollEnumAnswerID";

		LivePollEnumAnswerTable table = new LivePollEnumAnswerTable();
		return table.resetEntries().loadByQuery(query).getEntries();
	}

	/**
	 * Set up the handler for poll with enumerated set of response values.
	 * Other poll types are open text questions and need nothing more.
	 */
	private void setupAnswerView(long livePollId, long organizationId,
			int pollType) {

		if (pollType == 2) {
			Vector<Tally> vect = loadEnumAnswers(livePollId, organizationId);
			answerAdapter = new OptionSelector(
					ContestLivePollPage2.this, choicesLayout, sendButton, vect);
		}
	}

	/**
	 * When the send button is pressed the enum or open text response is saved,
	 * then page 3 is shown.
	 */
	private void setSendListener(final Button button) {

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Type 2 saves the selected option's answer id (the answer table reads it into
				// startTime); this assumes an option has been selected before send is pressed.
				if (pollType == 2) {
					// The selected option is read when send is clicked, not when it was chosen.
					long selectedKey = answerAdapter.getSelectedOption().startTime;
					new PollDao().saveResponseEnum(livePollId,
							organizationId, selectedKey);

				} else {
					String openTextResponse = answerInput.getText().toString();
					new PollDao().saveOpenTextResponse(livePollId,
							organizationId, openTextResponse);
				}
				// re-load the live poll data
				new PollDao(livePollId);
				
				Intent intent = new Intent(ContestLivePollPage2.this,
						ContestLivePollPage3.class);

				intent.putExtra("MenuItemID", menuItemId);
				intent.putExtra("LivePollID", livePollId);
				Log.i(logTag, "Go to page 3");
				// The activity finishes before page 3 starts, so Back from page 3 does not return
				// to the question.
				finish();
				startActivity(intent);
			}
		});
	}

	private View inflatePageView(int pollType) {
		
		middleLayout.removeAllViews();
		View v = inflatePage(middleLayout, pollType);
		refreshBanner();

		return v;
	}

	@Override
	public void onCreate(Bundle icicle) {

		menuItemId = getIntent().getExtras().getLong("MenuItemID");
		TransactionItem menuItem = new GpMenuItem(menuItemId);
		if ((menuItem != null) && (menuItem.gpMenuItemId != 0)) {
			super.loadMenuItemData(menuItem);
		}
		livePollId = getIntent().getExtras().getLong("LivePollID");
		// This account value is what the enum-answer query and both saved responses use as
		// organizationID.
		organizationId = appState4.account.getExpiresSeconds();

		try {
			super.onCreate(icicle);
		} catch (Exception ex) {
			Log.e(logTag, "Failed to create page", ex);
			finish();
			return;
		}

		livePollData = new PollDao(livePollId);
		if (livePollData == null) {
			Log.e("ContestLivePollPage2:", "null livePollData");
			
		} else{
			
			// The type drives both the layout choice and the send logic, so it must be set before
			// inflatePageView runs.
			pollType = livePollData.type;
			
		}
		// Inflation must come before setSendListener and setupAnswerView, which rely on the
		// sendButton and choicesLayout found during inflation.
		pageView = inflatePageView(pollType);
		super.setTitle4(menuItem.targetTitle, 0);
		// The poll's own title appears here as the subtitle and also as the question text on the
		// inflated page.
		super.setSubtitle(livePollData.targetTitle);
		setSendListener(sendButton);
		// Only type 2 builds an OptionSelector; for other types answerAdapter stays null, and the
		// send handler never reads it.
		setupAnswerView(livePollId, organizationId, pollType);
	}
}
