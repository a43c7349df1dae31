/*
 * Sends the user's live-poll answer on a background thread and then shows whether it was accepted.
 * onCreate loads the menu item, builds the page, and starts sendTask while a spinner and "Sending
 * your answer" are shown. sendTask reads the stored poll, sends its answer through
 * LiveMenuRefresher, and posts showResultTask to the UI thread. showResultTask reloads the poll
 * and either thanks the user or opens an error dialog. Both outcomes end in onSourceReady, which
 * closes the page or, when the NotificationQueue still holds items, reopens
 * ContestLivePollMenuItem.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.activities.live.LiveMenuRefresher;
import com.welvelia.activities.live.NotificationQueue;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.PollDao;
import com.welvelia.model.Branch;
import com.welvelia.model.TransactionItem;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;

public class ContestLivePollPage3 extends BaseMenuItem
{
    private static final String TAG = ContestLivePollPage3.class.getSimpleName();

    /**
     * Only read by onSourceReady: an empty queue closes the page, and a non-empty one sends the
     * user back to the contest page.
     */
    private NotificationQueue liveHelper;
    private long menuItemId;
    private Session session = Session.getInstance();

    long contestId;
    long livePollId;
    private TextView headerView;
    private TextView subtitleView3;
    private TextView messageView;
    private View contentView;
    private ProgressBar spinner;

    /**
     * Runs on the worker thread started at the end of onCreate, so the network send stays off the
     * UI thread.
     */
    Runnable sendTask = new Runnable() {
        public void run() {
            LiveMenuRefresher refresher = new LiveMenuRefresher();
            Branch livePoll = new PollDao(livePollId);
            long sourceRef = 0;
            String sourceName = null;
            // A type 2 poll sends its chosen answer id with a null name; any other type sends its
            // open text with ref 0. For example, a type 2 poll with answer id 7 sends (7, null).
            if (livePoll.type == 2) {
                sourceRef = livePoll.responseEnumAnswerId;
            } else {
                sourceName = livePoll.responseOpenText;
            }
            refresher.sendLiveMenuItemWithFlag(ContestLivePollPage3.this
                    , livePollId, sourceRef, sourceName, false);

            // Views may only be changed on the main thread, so the outcome is handed back through
            // runOnUiThread.
            ContestLivePollPage3.this.runOnUiThread(showResultTask);
        }
    };

    Runnable showResultTask = new Runnable() {
        public void run() {
            spinner.setVisibility(View.GONE);

            // The poll is read again after sending; a non-null exceptionDescription on this fresh
            // copy is treated as the rejection reason.
            Branch livePoll = new PollDao(livePollId);
            if (livePoll.exceptionDescription == null)
            {
                messageView.setText("Thank you for participating");
                messageView.setGravity(Gravity.CENTER_HORIZONTAL);
                messageView.setTypeface(null, Typeface.BOLD);
                messageView.setVisibility(View.VISIBLE);

                Runnable waitTask = new Runnable() {
                    @Override
                    public void run()
                    {
                        onSourceReady();
                    }
                };
                // A Handler created without a looper binds to the current thread's looper, and
                // this code runs on the UI thread. So onSourceReady runs on the main thread 3000
                // ms (3 seconds) after the thank-you appears.
                Handler hndlr = new Handler();
                hndlr.postDelayed(waitTask, 3000);
            }
            else
            {
                messageView.setVisibility(View.GONE);

                showErrorDialog(ContestLivePollPage3.this, livePoll.exceptionDescription);
            }
        }
    };

    private void showErrorDialog(Context context, String message)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Live Contest");
        // The stored reason is shown on a new line after the fixed rejection text.
        alert.setMessage("Your response was not accepted.\n" + message);
        // Cancel is the dialog's only button and continues through onSourceReady, the same step
        // the success path takes.
        alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onSourceReady();
            }
        });
        alert.show();
    }

    /**
     * Inflates a content layout into the middle layout
     */
    private View inflateLayout(int contentLayoutId)
    {
        middleLayout.removeAllViews();
        // With a root given, inflate attaches the layout to middleLayout and returns the root, so
        // the returned view is middleLayout itself.
        View contentView = getLayoutInflater().inflate(contentLayoutId, middleLayout);
        onContentInflated();
        return contentView;
    }

    /**
     * Returns to the contest page while live items are queued, otherwise closes this page
     */
    private void onSourceReady() {
        if (liveHelper.isQueueEmpty()) {
            onPlaybackStopped();
        } else {
            // Goto next page...
            Intent intent = new Intent(this, ContestLivePollMenuItem.class);
            intent.putExtra("MenuItemID", menuItemId);
            intent.putExtra("CallingActivity", "Page3");
            // The page is finished before the contest page is started, so it does not stay in the
            // back stack behind it.
            finish();
            startActivity(intent);
        }
    }

    private void onPlaybackStopped()
    {
        finish();
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Load the menu item data
        menuItemId = getIntent().getExtras().getLong("MenuItemID");
        // A missing MenuItemID reads as 0; a row with gpMenuItemId 0 is not handed to the base
        // class.
        TransactionItem menuItemData = new GpMenuItem(menuItemId);
        if (menuItemData != null && menuItemData.gpMenuItemId != 0) {
            // The menu item data is given to the base class before its onCreate runs.
            super.loadMenuItemData(menuItemData);
        }

        // Continue to run the program
        try {
            // Any failure in base setup is logged and closes this page instead of showing a
            // half-built page.
            super.onCreate(savedInstanceState);
        } catch (Exception e)
        {
            Log.e(TAG, "Failed to create page", e);
            finish();
            return;
        }

        livePollId = getIntent().getExtras().getLong("LivePollID");
        // contestId falls back to 0 when the session has no live contest.
        contestId = session.liveContest != null ? session.liveContest.id : 0;
        Branch livePoll = new PollDao(livePollId);
        Log.i(TAG, "At contest page 3");
        liveHelper = new NotificationQueue(this);
        // The layout must be inflated before findViewById can find page3_message and
        // page3_spinner.
        contentView = inflateLayout(R.layout.contest_livepoll_page3);
        messageView = (TextView) findViewById(R.id.page3_message);
        // targetTitle is used even when the row was not loaded into the base class above.
        headerView = super.setTitle4(menuItemData.targetTitle, 0);
        subtitleView3 = super.setSubtitle( livePoll.targetDescription );
        spinner = (ProgressBar) findViewById(R.id.page3_spinner);

        // Send the result
        Thread thread = new Thread(sendTask);
        thread.start();
        spinner.setVisibility(View.VISIBLE);
        messageView.setText("Sending your answer");
        messageView.setVisibility(View.VISIBLE);
    }
}
