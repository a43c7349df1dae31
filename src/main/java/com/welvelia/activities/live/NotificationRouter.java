/*
 * Turns a live notification into navigation. routeNotification skips notifications that
 * NotificationQueue reports as already processed, then branches on the type. Polls open the poll
 * or winner screen, news and promos are refreshed from the server and then opened from stored
 * data, and beacon notifications are recorded as viewed and then opened from their stored target.
 * The fields hold the call's activity, notification and finish flag so the registration-error
 * dialog can use them. It returns true only when a target was launched, poll notifications always
 * return false even when a screen opens, and the calling activity may be finished along the way.
 */
package com.welvelia.activities.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.welvelia.activities.controls.MenuItemNavigator;
import com.welvelia.activities.gpmenuitems.ContestLivePollMenuItem;
import com.welvelia.activities.gpmenuitems.ContestLivePollWinner;
import com.welvelia.activities.gpmenuitems.PromoMenuItem;
import com.welvelia.content.db.BeaconNotification;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.IntroPage;
import com.welvelia.content.db.LiveNews;
import com.welvelia.content.db.PromoDao;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.StatusInfo;
import com.welvelia.utilities.IdGenerator;
import com.welvelia.utilities.WayfindLauncher;

import java.util.Vector;

public class NotificationRouter {
    private static final String TAG = NotificationRouter.class.getSimpleName();
    private Activity activity;
    private StatusInfo notification;
    private boolean finishActivity;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;

    /**
     * Shows the registration-required message with a Continue button that closes it and, when
     * finishActivity is set, finishes the activity.
     */
    private void showRegistrationError() {
        dialogBuilder = new AlertDialog.Builder(activity);
        String dialogMessage = new String(activity.getResources().getString(R.string.HTMLRegistrationError));
        dialogBuilder.setMessage(dialogMessage);
        dialog = dialogBuilder.create();

        dialogBuilder.setNegativeButton(R.string.txtContinue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                NotificationRouter.this.dialog.dismiss();
                if (finishActivity) {
                    activity.finish();
                }
            }
        });
        dialogBuilder.show();
    }

    public boolean routeNotification(Activity activity, StatusInfo notification, boolean finishActivity) {
        boolean result = false;
        this.activity = activity;
        this.notification = notification;
        this.finishActivity = finishActivity;

        // if notification already processed, then ignore it
        if (NotificationQueue.isAlreadyProcessed(this.notification)) {
            return result;
        }

        if (this.notification.type.equalsIgnoreCase("LIVE_POLL")) {
            // State 1 opens the poll itself and state 2 opens its results; any other poll state
            // opens nothing.
            if (this.notification.state == 1) {// Live Poll
                Intent livePollIntent = new Intent(this.activity, ContestLivePollMenuItem.class);
                livePollIntent.putExtra("LivePollID", this.notification.id);
                long menuItemID = 0;

                // The first menu item id of type 30 is passed along, e.g. ids [12, 40] pick 12; an
                // empty result leaves menuItemID at 0, and the poll screen is then not started.
                Vector<Long> contestMenuItems = GpMenuItem.getMenuItemIdsByType(30);
                if (contestMenuItems.size() > 0) {
                    menuItemID = contestMenuItems.elementAt(0).longValue();
                    livePollIntent.putExtra("MenuItemID", menuItemID);
                }

                // The current activity is finished before the new one starts, even when no poll
                // screen can be opened.
                if (finishActivity) {
                    this.activity.finish();
                }
                if (menuItemID != 0) {
                    this.activity.startActivity(livePollIntent);
                }
                else {
                    Log.e(TAG, "No contest menu item has been included");
                }
            }
            else if (this.notification.state == 2) {// Poll Results
                Intent liveResultsIntent = new Intent(this.activity, ContestLivePollWinner.class);
                liveResultsIntent.putExtra("LivePollID", this.notification.id);
                liveResultsIntent.putExtra("RefreshLivePollRow", true); // refresh the poll row
                if (finishActivity) {
                    this.activity.finish();
                }
                this.activity.startActivity(liveResultsIntent);
            }
        }
        else if (this.notification.type.equalsIgnoreCase("LIVE_NEWS")) {
            LiveItemRefresher refresher = new LiveItemRefresher();
            // The news item is fetched first so that LiveNews reads current data; a failed refresh
            // returns false without finishing the activity.
            if (refresher.refreshLive(this.activity, this.notification.id)) {
                LiveNews liveNews = new LiveNews(this.notification.id);
                if (liveNews != null) {
                    // Registration-gated news for an unregistered user shows the error dialog and
                    // returns false; the dialog finishes the activity if asked to.
                    if (liveNews.userRegistrationRequired && !liveNews.isUserRegistered) {
                        showRegistrationError();
                        return result;
                    }

                    result = true;
                    // Targets are tried in order: web page URL, then menu item, object and guide
                    // ids above 0, and the first one present wins. For example, no URL, menuItemId
                    // 0 and objectId 7 open object 7. If none is present, result goes back to
                    // false.
                    if (liveNews.webPageUrl != null) {
                        MenuItemNavigator.openUrlOrBrowser(activity, true, liveNews.webPageUrl, 1, true);
                    }
                    else if (liveNews.menuItemId > 0) {
                        MenuItemNavigator.launchMenuItem(this.activity, liveNews.menuItemId, 1, finishActivity);
                    }
                    else if (liveNews.objectId > 0) {
                        MenuItemNavigator.openObjectDetail(this.activity, liveNews.objectId, 1);
                    }
                    else if (liveNews.guideId > 0) {
                        MenuItemNavigator.showGuide(this.activity, liveNews.guideId, null, 1);
                    }
                    else {
                        result = false;
                    }
                    if (finishActivity) {
                        this.activity.finish();
                    }
                }
                else {// No Live News
                    Log.e(TAG, "Live news is null, myNotification.id:" + this.notification.id);
                    return result;
                }
            }
            else {
                return result;
            }
        }
        else if (this.notification.type.equalsIgnoreCase("LIVE_PROMO")) {
            Log.e(TAG, "promos");
            LivePromoRefresher refresher = new LivePromoRefresher();
            // A failed promo refresh logs and returns false without finishing the activity.
            if (refresher.refreshLivePromo(this.activity, this.notification.id)) {
                PromoDao promo = new PromoDao(this.notification.id);

                // Promo requires a registration the user does not have: tell the user and stop
                if (promo.userRegistrationRequired && !promo.isUserRegistered) {
                    showRegistrationError();
                    return result;
                }

                if (promo != null) {
                    Log.i(TAG, "Handle livepromo:" + promo.targetTitle + " promoIntroPageID:" + promo.promoIntroPageId);
                    // The promo is started from the first overlay id found for its intro page; 0
                    // means none, which shows a no-content toast and leaves result false.
                    long firstPromoId = IntroPage.findOverlayId(promo.promoIntroPageId);
                    if (firstPromoId != 0) {
                        result = PromoMenuItem.startPromo(this.activity, firstPromoId, null, false);
                    }
                    else {
                        Toast.makeText(this.activity, this.activity.getString(R.string.strNoContent), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else {
                Log.e(TAG, "failed to refresh promo");
                return result;
            }
        }
        else if (this.notification.type.equalsIgnoreCase("LIVE_iBEACON")) {
            BeaconNotification beaconNotification = new BeaconNotification(this.notification.id);
            Log.i(TAG, "iBeacon Notification:" + beaconNotification.targetTitle);

            // The view is recorded as an IBN_VIEWED customer response, keyed by the beacon
            // notification id, before any navigation, so it is stored even when no target exists.
            CustomerResponseStore.saveResponseWithId("IBN_VIEWED", "" + beaconNotification.iBeaconNotificationId, IdGenerator.nextCustomerResponseId());

            result = true;
            // Same order as for news, plus two more fallbacks: a promo intro page id, then a
            // location id for wayfinding. Only the promo case can turn result back to false once a
            // target is chosen.
            if (beaconNotification.webPageUrl != null) {
                MenuItemNavigator.openUrlOrBrowser(activity, true, beaconNotification.webPageUrl, 1, true);
            }
            else if (beaconNotification.menuItemId > 0) {
                MenuItemNavigator.launchMenuItem(this.activity, beaconNotification.menuItemId, 1, finishActivity);
            }
            else if (beaconNotification.objectId > 0) {
                MenuItemNavigator.openObjectDetail(this.activity, beaconNotification.objectId, 1);
            }
            else if (beaconNotification.guideId > 0) {
                MenuItemNavigator.showGuide(this.activity, beaconNotification.guideId, null, 1);
            }
            else if (beaconNotification.promoIntroPageId > 0) {
                result = PromoMenuItem.startPromo(this.activity, beaconNotification.promoIntroPageId, null, false);
            }
            else if (beaconNotification.locationId > 0) {
                WayfindLauncher.launchWayfind(this.activity, beaconNotification.locationId, 0L, 0L, beaconNotification.targetTitle, null);
            }
            else {
                result = false;
            }
        }
        else {
            // Unknown types log and fall through, returning false and still finishing the activity
            // if asked to.
            Log.e(TAG, "Invalid Notification Type:" + this.notification.type);
        }

        // Reached by every branch that does not return early; with finishActivity true, the
        // caller's activity is closed after navigation starts.
        if (finishActivity) {
            this.activity.finish();
        }
        return result;
    }
}
