/*
 * Runs the first intro screen: it prepares any attached guide, then sends the user either into the
 * remaining intro pages or straight to the tab bar. onCreate builds the layout, refreshes
 * registration sessions and sets up the guide, which may be a guide button, a EULA dialog or a
 * welcome audio clip. onResume then either demands a new rental session on pinned devices or
 * schedules the auto-advance. Navigation runs through three Handler-posted runnables:
 * finishRunnable opens the tabs, proceedRunnable moves to the next page, and openNextPageRunnable
 * walks the intro sequence. The pageMode count picks between tabs and intro path, and flags in the
 * shared Session coordinate the EULA dialog with the delayed checks.
 */
package com.welvelia.activities.intropages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.IntroPageNavigationManager;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.ActionBarTheme;
import com.welvelia.activities.controls.AudioPlayer;
import com.welvelia.activities.controls.GuideImageLoader;
import com.welvelia.activities.controls.PlayerCallbacks;
import com.welvelia.activities.controls.ShowGuide;
import com.welvelia.activities.gpmenuitems.TabBarController;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.Guide;
import com.welvelia.content.db.IntroPage;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.AppConfig;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Section;
import com.welvelia.model.Session;
import com.welvelia.network.request.ApiConfig;
import com.welvelia.utilities.KeyValue;
import com.welvelia.utilities.SessionHelper;

public class WelcomePage extends BaseIntroPageActivity implements PlayerCallbacks {

    private static final String TAG = WelcomePage.class.getSimpleName();

    private PopupWindow popupWindow;

    private AlertDialog.Builder guideDialogBuilder;
    private AlertDialog guideDialog;
    private AlertDialog.Builder newRentalDialogBuilder;
    private AlertDialog newRentalDialog;
    /**
     * Number of intro pages, set in updateLayout; 0 sends each auto-advance to the tab bar, any
     * other value routes through the guide check and intro pages.
     */
    private int pageMode = 0;
    /**
     * Uses the looper of the thread that constructs the activity; every navigation runnable is
     * posted through it, mostly with a delay.
     */
    Handler handler = new Handler();
    /**
     * Guards openNextPageRunnable so a repeated tap or a second delayed post cannot start
     * navigation twice; reset in onCreate.
     */
    private boolean navigating = false;
    /**
     * Both delays default to 1500 ms and are replaced in updateLayout when the settings give a
     * positive ratio.
     */
    private int continueDelayMs = 1500;
    private int resumeDelayMs = 1500;
    /**
     * Set once a welcome audio clip is found; while true, onResume schedules no auto-advance and
     * onPlaybackStopped navigates instead.
     */
    private boolean audioPlaying = false;

    private AudioPlayer audioGuidePlayer;

    /**
     * Only registered setups touch the sessions: the organization is loaded for the last-update
     * value, then each session that reports ready fetches or refreshes; sessions that are not
     * ready are skipped without retry.
     */
    private void configureGuideStorage(AppConfig appSettings) {

        if (appSettings.hasRegistration) {
            ApiConfig config = ApiConfig.getInstance();
            config.loadOrganization(this.appSettings.lastUpdate);

            if (config.getPrimarySession().isReady()) {
                config.getPrimarySession()
                        .request(config.getRegionCode(),
                                null, 0);
            }

            if (config.getSecondarySession().isReady()) {
                config.getSecondarySession().refresh();
            }
        }

    }

    /**
     * A missing and an empty stored id both count as no rental session.
     */
    private boolean hasNoRentalSession() {
        String rentalSessionId = SystemSettings.getActiveRentalSessionId();
        return (rentalSessionId == null || rentalSessionId.length() == 0);
    }

    /**
     * Built fresh on each call, so each resume of a pinned device without a session shows a new
     * dialog. Cancelling ends the activity and the process; starting a rental creates and reports
     * a session id before moving on.
     */
    private void showNewRentalDialog() {
        newRentalDialogBuilder = new AlertDialog.Builder(this);
        newRentalDialogBuilder.setIcon(R.drawable.android_app_icon);
        newRentalDialogBuilder.setTitle(R.string.txtRentalManagement);
        newRentalDialogBuilder.setMessage(R.string.txtStartNewRentalSession);

        newRentalDialogBuilder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                newRentalDialog.dismiss();
                finish();
                System.exit(0);
            }
        });

        newRentalDialogBuilder.setPositiveButton(R.string.txtNewRental, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                newRentalDialog.dismiss();
                SessionHelper.generateSessionId();
                SessionHelper.reportSession(true);

                // With no intro pages the tabs open 50 ms later; otherwise the guide check
                // decides.
                if (pageMode == 0) {
                    handler.postDelayed(finishRunnable, 50);
                } else {
                    handler.postDelayed(checkGuideRunnable, 50);
                }

            }
        });

        newRentalDialog = newRentalDialogBuilder.create();

        newRentalDialog.show();
    }

    /**
     * While a EULA dialog is open its accept button owns navigation, so this does nothing; the
     * flag is cleared only when no guide is configured (createdAt is 0). With the flag clear, the
     * registration choice is shown.
     */
    Runnable checkGuideRunnable = new Runnable() {
        @Override
        public void run() {
            if (Session.getInstance().eulaDialogOpen) {
                if (appSettings.createdAt == 0L) {
                    Session.getInstance().eulaDialogOpen = false;
                }
            } else {
                showRegistrationPopup();
            }
        }
    };


    private void showRegistrationPopup() {

        // Settings can bypass the choice: skipping the intro proceeds at once and skipping to tabs
        // opens the tab bar; only otherwise is the popup shown.
        if (appSettings.shouldSkipIntro()) {
            handler.post(proceedRunnable);
        } else if (appSettings.shouldSkipToTabs()) {
            handler.post(finishRunnable);
        } else {
            LayoutInflater inflater = getLayoutInflater();

            ViewGroup viewGroup = (ViewGroup) findViewById(R.id.lnparentpopup);

            View layout = inflater.inflate(R.layout.popupregistrationwindow, viewGroup);

            // Spans the full display width, 220 dp tall, created non-focusable and anchored to the
            // bottom.
            popupWindow = new PopupWindow(layout,
                    ScreenDims.DEVICE_DISPLAY_WIDTH_PX,
                    ScreenDims.dp2px(220),
                    false);

            popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

            popupWindow.showAtLocation(layout, Gravity.BOTTOM, ScreenDims.dp2px(10), 0);

            Button btnProceedAndLogin = (Button) layout.findViewById(R.id.firstbtn);
            Button btnJustContinue = (Button) layout.findViewById(R.id.secondbtn);

            // Both buttons dismiss the popup before posting, so it does not outlive the navigation
            // it starts.
            btnProceedAndLogin.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    handler.post(proceedRunnable);
                }
            });

            btnJustContinue.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    handler.post(finishRunnable);
                }
            });
        }

    }

    /**
     * Builds the guide area for the guide id held in appSettings.createdAt, where 0 means no
     * guide. The guide title selects one of three treatments, and at most one runs per call.
     */
    public void setupGuideViews() {
        final Session session = Session.getInstance();

        LinearLayout textlayout = (LinearLayout) findViewById(R.id.textlayout);

        // Tapping the text area advances through the intro sequence at any time.
        textlayout.setOnClickListener(new LinearLayout.OnClickListener() {

            @Override
            public void onClick(View v) {
                handler.post(openNextPageRunnable);
            }
        });

        // Reset on each call so an earlier EULA flag in the shared session cannot carry over; the
        // title check sets it again.
        session.isEulaGuide = false;

        if (appSettings.createdAt != 0L) {

            KeyValue[][] guideName = TableGateway.queryRows("select targetTitle from CM_GUIDE where guideid=" + appSettings.createdAt);

            // A null or empty result throws on the first index and is caught, so the guide is
            // handled as an ordinary one.
            try {
                Log.d(TAG, "Guide Name:<" + guideName[0][0].value.toString() + ">");

                if (guideName[0][0] != null
                        && guideName[0][0].value != null
                                && guideName[0][0].value.toString() != null
                                && guideName[0][0].value.toString().equalsIgnoreCase("EULA")) {
                    session.isEulaGuide = true;
                } else if (guideName[0][0] != null
                        && guideName[0][0].value.toString()
                        .equalsIgnoreCase("WELCOMEAUDIO")) {
                    session.isWelcomeAudioGuide = true;
                }
            } catch (Exception ex) {
            }
        }


        // An ordinary guide gets an icon button and the welcome text placed near the bottom of the
        // screen.
        if (appSettings.createdAt != 0L && !session.isEulaGuide && !session.isWelcomeAudioGuide) {

            RelativeLayout guidelayout = new RelativeLayout(this);

            ImageButton guideButton = new ImageButton(this);

            guideButton.setBackgroundResource(GuideImageLoader.getGuideIconResId(appSettings.createdAt));

            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.leftMargin = ScreenDims.dp2px(10);
            // Offsets come from the display size: on a 640 dp tall display the button's top is at
            // 495 dp and the text's at 508 dp.
            layoutParams.topMargin = ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 145);

            guidelayout.addView(guideButton, layoutParams);

            TextView welcomeText = new TextView(this);

            welcomeText.setText(session.welcomeText.getText());

            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.leftMargin = ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 105);
            layoutParams.topMargin = ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 132);

            guidelayout.addView(welcomeText, layoutParams);

            LinearLayout textlayout3 = (LinearLayout) findViewById(R.id.textlayout);

            textlayout3.addView(guidelayout);

            // Opens the guide viewer with the id as the GuideID extra and a push-up transition.
            guideButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WelcomePage.this, ShowGuide.class);

                    intent.putExtra("GuideID", appSettings.createdAt);
                    startActivity(intent);

                    overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                }
            });
        } else if (session.isEulaGuide && session.eulaPending) {
            // Cleared first so the EULA dialog appears only once while eulaPending stays false.
            session.eulaPending = false;
            guideDialogBuilder = new AlertDialog.Builder(this);

            WebView webView = new WebView(this);

            webView.setBackgroundColor(0xFF000000);

            Section section = new Guide(appSettings.createdAt);

            // HTML loads only when the guide has a page id; a failure while preparing it leaves
            // the WebView empty, yet the dialog is still shown.
            if (section != null
                    && section.htmlPageId > 0) {
                HtmlPage content = new ContentRecord(section.htmlPageId);
                try {
                    webView.loadUrl("file://" + content.prepareHtml(this, Session.getInstance().programId));
                } catch (Exception e) {

                }
            }
            FrameLayout layout = new FrameLayout(this);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            layout.addView(webView,
                    rlp);

            guideDialogBuilder.setView(layout);

            guideDialog = guideDialogBuilder.create();

            // Accepting clears the open flag, then after the configured delay opens the tabs when
            // there are no intro pages, or moves to the next page otherwise.
            guideDialogBuilder.setPositiveButton(R.string.txtIAccept, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    guideDialog.dismiss();
                    Session.getInstance().eulaDialogOpen = false;

                    if (pageMode == 0) {
                        handler.postDelayed(finishRunnable, continueDelayMs);
                    } else {
                        handler.postDelayed(proceedRunnable, resumeDelayMs);
                    }

                }
            });

            guideDialogBuilder.show();

            // Set after showing so checkGuideRunnable holds off until accept clears it.
            Session.getInstance().eulaDialogOpen = true;
        } else if (session.isWelcomeAudioGuide && session.welcomeAudioPending) {

            session.welcomeAudioPending = false;

            KeyValue[][] guide = TableGateway.queryRows("select audioid from CM_GUIDE_CM_AUDIO where guideid=" + appSettings.createdAt);

            long audioId = 0L;

            // A null or empty result leaves audioId at 0, so no player is created and onResume
            // keeps its normal auto-advance.
            if (guide != null && guide.length > 0) {
                audioId = Long.parseLong(guide[0][0].value.toString());
            }
            if (audioId > 0) {
                audioPlaying = true;
                // This activity is both context and callback receiver; playback starts in
                // onSourceReady once the stream loads.
                audioGuidePlayer = new AudioPlayer(this, this, this);

                if (audioGuidePlayer.loadStream(audioId)) {
                    audioPlaying = true;
                }
            }

        }

        // A pinned device without a rental session must pick one before any other navigation;
        // onResume, which always follows, asks for it.
        if (appSettings.pinned && hasNoRentalSession()) {
        } else if (Session.getInstance().eulaDialogOpen && appSettings.createdAt == 0L) {
            // Reached when the EULA flag is set but no guide is configured, so nothing else would
            // advance the page.
            if (pageMode != 0) {
                handler.postDelayed(openNextPageRunnable, continueDelayMs);
            } else {
                handler.postDelayed(finishRunnable, continueDelayMs);
            }
        }
    }

    /**
     * Also sets pageMode and the delays that navigation depends on, so it must run before
     * setupGuideViews and onResume.
     */
    @Override
    public void updateLayout() {
        super.updateLayout();

        ActionBarTheme.setThemeFromColor(appSettings.tintColor);

        if (appSettings.ratio > 0) {
            // ratio is taken as seconds: 2.5 gives 2500 ms for both delays.
            continueDelayMs = (int) (appSettings.ratio * 1000);
            resumeDelayMs = continueDelayMs;
        }

        pageMode = IntroPage.countIntroPages(appSettings.lastUpdate, appSettings.programId);

        titleText.setWidth(ScreenDims.DEVICE_DISPLAY_WIDTH_PX);

        // Back and next are hidden because this page advances by taps, popups and timed runnables.
        backButton.setVisibility(ImageButton.GONE);

        nextButton.setVisibility(ImageButton.GONE);
    }

    Runnable proceedRunnable = new Runnable() {

        @Override
        public void run() {
            goToNextPage();
        }
    };

    Runnable finishRunnable = new Runnable() {

        @Override
        public void run() {
            // Closes this page before opening the tab bar, so it is not left on the back stack
            // beneath the tabs.
            finish();
            TabBarController.open(WelcomePage.this);
        }
    };

    Runnable openNextPageRunnable = new Runnable() {

        @Override
        public void run() {
            // Only the first run navigates; later posts are ignored until onCreate resets the
            // flag.
            if (!navigating) {
                navigating = true;
                DeviceInfo.navigationStarted = true;
                IntroPageNavigationManager.initTargetSeq();

                if (DeviceInfo.introPending) {
                    DeviceInfo.introPending = false;
                }

                // Takes the next intro entry and pushes it, getting back the screen type to open.
                int targetScreen = IntroPageNavigationManager.pushScreenReturnType(IntroPageNavigationManager.getNextIntroPageDicEntry());

                // Checks by local date that the chosen page is in effect today; a null date on
                // either side sets no limit.
                KeyValue[][] introPages = TableGateway.queryRows("select *from CM_INTROPAGE WHERE (EffectiveFromDate is NULL OR date(EffectiveFromDate) <= date('now', 'localtime')) AND (EffectiveToDate is NULL OR date(EffectiveToDate) >= date('now', 'localtime')) AND IntroPageID=" + IntroPageNavigationManager.introPageID);

                // The current intro page is not in effect today, so move on to the following one
                if (introPages == null) {
                    targetScreen = IntroPageNavigationManager.pushScreenReturnType(IntroPageNavigationManager.getNextIntroPageDicEntry());
                }

                if (targetScreen == 5) {
                    Session.getInstance().cachedTarget = null;
                }

                goToPage(targetScreen);
                overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
            }
        }
    };

    @Override
    public void onSourceReady() {
        audioGuidePlayer.play();
    }

    /**
     * When the welcome audio ends, navigation resumes after 500 ms, to the tabs or through the
     * guide check depending on pageMode.
     */
    @Override
    public void onPlaybackStopped() {
        if (pageMode == 0) {
            handler.postDelayed(finishRunnable, 500);
        } else {
            handler.postDelayed(checkGuideRunnable, 500);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A failure in base setup is logged and closes this page instead of a half-built page.
        try {
            super.onCreate(savedInstanceState);
            navigating = false;
        } catch (Exception e) {
            Log.e(TAG, "Failed to create page", e);
            finish();
            return;
        }

        // Order matters: the layout sets pageMode and the delays before sessions and guide views
        // use them.
        updateLayout();
        configureGuideStorage(appSettings);
        setupGuideViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreate and on each return to this page, so each resume rechecks the rental
        // session and, unless audio is playing, schedules the auto-advance again.
        if (appSettings.pinned && hasNoRentalSession()) {
            showNewRentalDialog();
        } else if (!audioPlaying) {
            if (pageMode == 0) {
                handler.postDelayed(finishRunnable, resumeDelayMs);
            } else {
                // The guide check waits a fixed 750 ms rather than the configured delay.
                handler.postDelayed(checkGuideRunnable, 750);
            }
        }
    }

}
