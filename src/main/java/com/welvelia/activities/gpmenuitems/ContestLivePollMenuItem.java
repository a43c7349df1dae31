package com.welvelia.activities.gpmenuitems;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.activities.live.LiveMenuRefresher;
import com.welvelia.activities.live.NotificationDialog;
import com.welvelia.activities.live.NotificationQueue;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Session;
import com.welvelia.model.StatusInfo;
import com.welvelia.model.TransactionItem;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.PollDao;
import com.welvelia.edgellhtf.R;

/**
 * Shows a contest / live poll. Depending on the state of the poll it shows:
 * <ol>
 * <li>LIVE Poll (ready to play) - a play button that starts the poll
 * <li>Winner Poll - a dialog whose 'View' button leads to the winner page
 * <li>Status Poll - a dialog with the status message
 * </ol>
 * Other queued notifications are shown as notification dialogs.
 */
public class ContestLivePollMenuItem extends BaseMenuItem {

	private static final String logTag = ContestLivePollMenuItem.class
			.getSimpleName();

	private TextView titleView4;
	private TextView descriptionView;
	private TransactionItem menuItem;

	private WebView pollWebView;
	private Button playButton;

	private Session appState3 = Session.getInstance();
	private long menuItemId;

	private Dialog loadingDialog = null;
	private NotificationQueue pollManager;
	private static StatusInfo currentPoll = null;
	private Dialog progressDialog5;
	private AlertDialog alertDialog;

	private View pageView;


	/**
	 * Runs on a background thread and hands the WebView loading to the UI thread
	 */
	Runnable loadPageThread = new Runnable() {
		// The background thread does no work itself; the WebView may only be touched on the UI
		// thread, so loading is posted there.
		public void run() {
			ContestLivePollMenuItem.this.runOnUiThread(loadPollPage);
		}
	};
	

	/**
	 * This runs on ui thread so we can load the Webview
	 */
	Runnable loadPollPage = new Runnable() {
		@SuppressWarnings("deprecation")
		public void run() {
			// JavaScript is enabled for the generated poll page, and the transparent background
			// lets the screen theme show through.
			WebView contentWebView = pollWebView;
			WebSettings settings = contentWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setBuiltInZoomControls(false);
			contentWebView.getSettings().setUseWideViewPort(false);
			contentWebView.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			settings.setCacheMode(WebSettings.LOAD_NORMAL);

			contentWebView.setVerticalScrollBarEnabled(false);
			contentWebView.setHorizontalScrollBarEnabled(false);
			contentWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			contentWebView.setBackgroundColor(Color.TRANSPARENT);
			// The page HTML is prepared from the menu item's content record and loaded as a local
			// file URL; failures are only logged.
			HtmlPage contentRecord = new ContentRecord(menuItem.htmlPageId);
			try {
				contentWebView.loadUrl("file://"
						+ contentRecord.prepareHtml(ContestLivePollMenuItem.this,
								Session.getInstance().selectedProgramId));
			} catch (Exception e) {
				Log.e(logTag, "Error progress_animation contest live page:"+ e.getLocalizedMessage());
			}
		}
	};

	/**
	 * Refreshes the notification queue, then processes it on the UI thread.
	 */
	Runnable fetchPollsTask = new Runnable() {
		public void run() {
			// The notification queue is refreshed off the UI thread; processing then moves to the
			// UI thread because it shows dialogs.
			pollManager.refreshNotifications();
			runOnUiThread(processNotifications);
		}
	};

	/**
	 * Refresh the Live Data then show the LivePollPage2 activity
	 */
	Runnable fetchLivePollData = new Runnable() {
		public void run() {

			// The live poll is refreshed from its id and state before page 2 opens, so page 2
			// reads current poll data.
			LiveMenuRefresher refresher = new LiveMenuRefresher();
			refresher.refreshLiveItem(getBaseContext(),
					currentPoll.id,
					currentPoll.state);

			PollDao dao = new PollDao(currentPoll.id);
			if (dao == null) {
				Log.e(logTag, "NULL live poll data");

			}
			ContestLivePollMenuItem.this.runOnUiThread(openPage2Task);
		}
	};

	Runnable openPage2Task = new Runnable() {
		public void run() {
			// The loading dialog shown by the play button is dismissed here; this requires the
			// play button to have created it first.
			progressDialog5.dismiss();
			appState3.account.refresh();

			PollDao dao = new PollDao(currentPoll.id);
			if (dao == null) {
				Log.e("ContestLivePollMenu", "null livePollData");
			}
			Intent intent = new Intent(ContestLivePollMenuItem.this,
					ContestLivePollPage2.class);

			intent.putExtra("MenuItemID", menuItemId);
			intent.putExtra("LivePollID", currentPoll.id);

			// Finishing before starting page 2 keeps this screen off the back stack.
			finish();
			startActivity(intent);
		}
	};

	/**
	 * Takes the next notification: an empty queue shows the no-contests dialog, a LIVE_POLL goes
	 * by poll state, anything else gets a notification dialog.
	 */
	Runnable processNotifications = new Runnable() {
		public void run() {

			Log.i(logTag, "Run processNotifications");

			// Now dismiss it since we are done fetching
			if (loadingDialog != null)
				loadingDialog.dismiss();

			// Check for any data
			currentPoll = pollManager.pollNext();
			if (currentPoll == null) {
				Log.i(logTag, "Q is empty");
				// Show no data
				showNoContestsDialog(ContestLivePollMenuItem.this);

			} else {

				if (currentPoll.type.equalsIgnoreCase("LIVE_POLL")) {

					showPollForType();
				}

				else {
					NotificationDialog nd = new NotificationDialog();
					nd.showNotificationDialog(ContestLivePollMenuItem.this,
							currentPoll, true);

				}
			}

		}
	};

	/**
	 * Loads the poll page into the WebView on a background thread once the
	 * page view has been laid out.
	 */
	private void loadPollPageAsync() {
		Runnable loadRunnable = new Runnable() {
			public void run() {
				Thread Reader = new Thread(loadPageThread);
				Reader.start();
			}
		};
		// Posting to pageView delays the load until the view is attached to the window.
		pageView.post(loadRunnable);
	}

	/**
	 * State 1 is ready to play, state 2 has a winner, and every other state shows its status
	 * message.
	 */
	private void showPollForType() {
		if (currentPoll.state == 1)
			showPlayButton();

		else if (currentPoll.state == 2) {
			showWinnerDialog(ContestLivePollMenuItem.this, currentPoll);
		} else
			showStatusDialog(ContestLivePollMenuItem.this, currentPoll);
	}

	private void showStatusDialog(Context context, StatusInfo statusInfo) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setIcon(R.drawable.android_app_icon);
		builder.setTitle(menuItem.targetTitle);
		builder.setMessage(statusInfo.message);

		builder.setNegativeButton(R.string.txtClose,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						// After closing, either leave the screen or go on with the next queued
						// notification.
						if (pollManager.isQueueEmpty())
							closeAndFinish();
						else
							pageView.post(processNotifications);
					}
				});
		alertDialog = builder.create();
		alertDialog.show();
	}

	public static Dialog createLoadingDialog(Context context) {
		Dialog dialog = new Dialog(context, R.style.ProgressDialog);
		// The dialog cannot be cancelled, so it stays until the code dismisses it.
		dialog.setCancelable(false); // This blocks the 'BACK' button
		ProgressBar bar = new ProgressBar(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.addContentView(bar, lp);

		return dialog;
	}

	/**
	 * For winner case we just show a message with a button 'view' which will
	 * route to the winner page where we will present that information.
	 */
	private void showWinnerDialog(Context context, StatusInfo statusInfo) {

		final long livePollId = statusInfo.id;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setIcon(R.drawable.android_app_icon);
		builder.setTitle(menuItem.targetTitle);
		builder.setMessage(statusInfo.message);

		DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				if (pollManager.isQueueEmpty())
					closeAndFinish();
				else
					pageView.post(processNotifications);
			}
		};
		DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface paramDialogInterface,
					int paramInt) {

				Intent intent = new Intent(ContestLivePollMenuItem.this,
						ContestLivePollWinner.class);

				intent.putExtra("MenuItemID", menuItemId);
				intent.putExtra("LivePollID", livePollId);

				// The winner page replaces this screen; the poll id is captured as a final local
				// so the listener keeps it.
				finish();
				startActivity(intent);
			}
		};

		builder.setCancelable(true);
		builder.setNeutralButton("Close", listenerCancel);
		builder.setPositiveButton("View", listenerOk);
		alertDialog = builder.create();
		alertDialog.show();
	}

	private View inflatePage(int pageId) {

		middleLayout.removeAllViews();
		View v = getLayoutInflater().inflate(pageId, middleLayout);
		refreshBanner();

		return v;
	}

	private void closeAndFinish() {
		// Flags in DeviceInfo that the user went back to the menu, before finishing with a
		// slide-back animation.
		DeviceInfo.returnedToMenu = true;
		finish();
		overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
	}

	private void showPlayButton() {

		playButton.setTextColor(Color.WHITE);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The poll data is fetched on a new thread; the loading dialog shown right after
				// is dismissed in openPage2Task.
				Thread thread = new Thread(null, fetchLivePollData);
				thread.start();
				progressDialog5= 
					ContestLivePollMenuItem.createLoadingDialog(ContestLivePollMenuItem.this);
				progressDialog5.show();
			}
		});

		playButton.setVisibility(Button.VISIBLE);
	}

	public boolean showNoContestsDialog(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setIcon(R.drawable.android_app_icon);
		builder.setTitle(menuItem.targetTitle);
		builder.setMessage(this.getString(R.string.strNoContests));
		builder.setNegativeButton(R.string.txtCancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						closeAndFinish();
					}
				});
		alertDialog = builder.create();
		alertDialog.show();
		return true;
	}

	@Override
	public void onCreate(Bundle icicle) {

		// Menu item data must be loaded before super.onCreate, which builds the base screen from
		// it.
		menuItemId = getIntent().getExtras().getLong("MenuItemID");
		menuItem = new GpMenuItem(menuItemId);
		if ((menuItem != null) && (menuItem.gpMenuItemId != 0)) {
			super.loadMenuItemData(menuItem);
		}
		try {
			super.onCreate(icicle);
		} catch (Exception ex) {
			// Any failure while building the base screen is logged and closes this page.
			Log.e(logTag, "Failed to create page", ex);
			finish();
			return;
		}
		pollManager = new NotificationQueue(
				ContestLivePollMenuItem.this);
		Log.i(logTag, "Start here at beginning");
		titleView4 = super
				.setTitle4(menuItem.targetTitle, 0);

		descriptionView = super.setSubtitle(menuItem.targetDescription);
		pageView = inflatePage(R.layout.contest_livepoll_page1);
		pollWebView = (WebView) findViewById(R.id.page1_webview);
		playButton = (Button) findViewById(R.id.page1_play);

		loadPollPageAsync();

		// Coming back from page 3 the queue is processed without fetching it again
		String callingActivity = getIntent().getExtras().getString(
				"CallingActivity");
		// Returning from page 3 skips the fetch and reuses the queue; any other caller value does
		// nothing.
		if (callingActivity != null) {
			if (callingActivity.equals("Page3"))
				runOnUiThread(processNotifications);
		} else {

			// With no caller given, a blocking loading dialog stays up until processNotifications
			// dismisses it.
			loadingDialog = createLoadingDialog(this);
			loadingDialog.show();

			// fetchPollsTask runs on a background thread, so the refresh stays off the UI
			// thread.
			new Thread(fetchPollsTask).start();
		}

	}

}
