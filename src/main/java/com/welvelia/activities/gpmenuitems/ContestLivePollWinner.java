/*
 * Shows the result of a live poll's winner round once the poll data has been refreshed in the
 * background. onCreate picks a menu item, builds the page, starts either loadTask or refreshTask
 * depending on the RefreshLivePollRow extra, and shows a loading dialog. loadTask refreshes the
 * poll, updates contestId and then starts refreshTask on another thread. refreshTask refreshes
 * again and posts showResultTask to the UI thread. showResultTask closes the dialog, plays any
 * winners audio, and then either starts a promo overlay and finishes or shows the dismiss button.
 * The dismiss button leads to onPlaybackStopped, which closes the page or returns to
 * ContestLivePollMenuItem while live items are queued.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.activities.live.LiveMenuRefresher;
import com.welvelia.activities.live.NotificationQueue;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.IntroPage;
import com.welvelia.content.db.PollDao;
import com.welvelia.model.Branch;
import com.welvelia.model.TransactionItem;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;

import java.util.Vector;

public class ContestLivePollWinner extends BaseMenuItem
{
    private static final String TAG = ContestLivePollWinner.class.getSimpleName();

    /**
     * Read when the page is left: an empty queue only finishes the page, and a non-empty one
     * reopens the contest page.
     */
    private NotificationQueue liveHelper;
    private long menuItemId;
    private TransactionItem menuItem;
    private Session session = Session.getInstance();

    private Button dismissButton;
    long contestId;
    long livePollId;
    private TextView messageView;
    /**
     * Created and shown at the end of onCreate, and dismissed first thing in showResultTask.
     */
    private Dialog progressDialog6;

    /**
     * Used only when the intent asks for RefreshLivePollRow; it refreshes the poll row and
     * contestId before handing off to refreshTask.
     */
    Runnable loadTask = new Runnable()
    {
        public void run() {
            // Update the data
            LiveMenuRefresher refresher = new LiveMenuRefresher();
            refresher.refreshLiveItem(getBaseContext(), livePollId, 2);

            // contestId is read again here after the refresh, and falls back to 0 without a live
            // contest.
            contestId = session.liveContest != null ? session.liveContest.id : 0;
            Branch livePollLocal = new PollDao(livePollId);
            if (livePollLocal == null)
                Log.e(TAG, "NULL live poll data");

            // Perform tasks in background
            Thread thread = new Thread(null, refreshTask);
            thread.start();
        }
    };

    Runnable refreshTask = new Runnable() {
        public void run() {
            // Update the data
            LiveMenuRefresher refresher = new LiveMenuRefresher();
            // This refresh runs in both start paths, so showResultTask always reads data refreshed
            // by this task.
            refresher.refreshLiveItem(getBaseContext(), livePollId, 2);

            Branch livePollLocal = new PollDao(livePollId);
            if (livePollLocal == null)
                Log.e(TAG, "NULL live poll data");

            // View and dialog changes must happen on the main thread, so the result is posted
            // there.
            ContestLivePollWinner.this.runOnUiThread(showResultTask);
        }
    };

    Runnable showResultTask = new Runnable() {
        public void run() {
            progressDialog6.dismiss();

            Branch livePollData = new PollDao(livePollId);
            if (livePollData != null) {
                // Play audio
                if (livePollData.winnersAudioId > 0) {
                    openAudio(livePollData.winnersAudioId, null);
                }

                // Start the Intro Page
                if (livePollData.winnersPromoIntroPageId <= 0) {
                    dismissButton.setVisibility(View.VISIBLE);
                } else {
                    Log.i(TAG, "IntroPageID=" + livePollData.winnersPromoIntroPageId);
                    // An overlay id of 0 means the intro page has no overlay, so a "no content"
                    // toast is shown and the dismiss button is revealed instead.
                    long overlayId = IntroPage.findOverlayId(livePollData.winnersPromoIntroPageId);
                    if (overlayId != 0) {
                        PromoMenuItem.startPromo(ContestLivePollWinner.this, overlayId, previousTitle, false);
                        // The promo takes over, so this page is finished rather than left behind
                        // it.
                        finish();
                    } else {
                        Toast.makeText(ContestLivePollWinner.this, getString(R.string.strNoContent),
                                Toast.LENGTH_SHORT).show();
                        dismissButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    private void setupDismissButton(Button button)
    {
        button.setTextColor(Color.WHITE);

        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                // Leave the winner page
                onPlaybackStopped();
            }
        });
    }

    /**
     * Inflates a content layout into the middle layout
     */
    private View inflateLayout(int contentLayoutId)
    {
        middleLayout.removeAllViews();
        View contentView = getLayoutInflater().inflate(contentLayoutId, middleLayout);
        return contentView;
    }

    /**
     * Returns to the contest page while live items are queued, otherwise closes this page
     */
    private void onPlaybackStopped() {
        if (liveHelper.isQueueEmpty()) {
            finishPage();
        } else {
            // Goto next page...
            Intent intent = new Intent(this, ContestLivePollMenuItem.class);
            intent.putExtra("MenuItemID", menuItemId);
            // The same "Page3" CallingActivity value is passed as on the answer page.
            intent.putExtra("CallingActivity", "Page3");
            finish();
            startActivity(intent);
        }
    }

    private void finishPage()
    {
        finish();
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Ids of the menu items of type 30, used only when the intent gives no MenuItemID.
        Vector<Long> items = GpMenuItem.getMenuItemIdsByType(30);
        // The item that opened this page comes first; the first contest item is the fallback.
        long givenMenuItemId = getIntent().getLongExtra("MenuItemID", 0);
        // If both the extra is 0 and the list is empty, the page cannot be built and the else
        // branch closes it.
        if (givenMenuItemId != 0 || items.size() != 0)
        {
            // For example, an extra of 12 gives 12; an extra of 0 with items [5, 9] gives 5.
            menuItemId = givenMenuItemId != 0 ? givenMenuItemId : items.elementAt(0);

            // Load the menu item data
            menuItem = new GpMenuItem(menuItemId);
            if (menuItem != null && menuItem.gpMenuItemId != 0) {
                super.loadMenuItemData(menuItem);
            }

            // Continue to run the program
            try {
                // If the base setup fails, the error is logged and the page closes instead of
                // showing a half-built page.
                super.onCreate( savedInstanceState );
            } catch (Exception e)
            {
                Log.e(TAG, "Failed to create page", e);
                finish();
                return;
            }

            livePollId = getIntent().getExtras().getLong("LivePollID");
            contestId = session.liveContest != null ? session.liveContest.id : 0;
            Branch livePoll = new PollDao(livePollId);
            // getBoolean returns false when the extra is absent, so the page then skips loadTask
            // and starts refreshTask directly.
            boolean refreshLivePollRow = getIntent().getExtras().getBoolean("RefreshLivePollRow");
            liveHelper = new NotificationQueue(this);
            inflateLayout(R.layout.contest_livepoll_winner);
            messageView = (TextView) findViewById(R.id.winner_message);
            dismissButton = (Button) findViewById(R.id.winner_dismiss_button);
            setupDismissButton(dismissButton);
            // menuItem.targetTitle is used even when the row was not loaded into the base class
            // above.
            super.setTitle4(menuItem.targetTitle, 0);
            super.setSubtitle( livePoll.targetTitle );

            if (refreshLivePollRow) {
                Thread thread = new Thread(null, loadTask);
                thread.start();
            } else {
                Thread thread = new Thread(null, refreshTask);
                thread.start();
            }

            progressDialog6 = ContestLivePollMenuItem.createLoadingDialog(this);
            progressDialog6.show();
        }
        else
        {
            // The base onCreate still runs before finish, even though this page shows nothing.
            super.onCreate(savedInstanceState);
            finish();
        }
    }
}
