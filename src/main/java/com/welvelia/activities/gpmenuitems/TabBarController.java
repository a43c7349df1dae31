/*
 * Builds a bottom tab bar of up to five tabs from the session's panel rows and switches between
 * tabs by restarting the TabMenu activity. Entry points such as open, openFromBottom and
 * navigateBack drop the singleton, reload the tab titles, icons and panel rows for the current
 * program, then launch TabMenu with extras from the first tab. createTabBar then lays out one
 * container per tab in a strip pinned to the bottom of the activity. Each container's view id maps
 * back to its tab position for selectTab, and updateTabIcon restyles the selected tab. The
 * singleton's cached layout, bitmaps and loaded program id are shared across these calls, so
 * createTabBar must run before selectTab, updateTabIcon or attachTabBar use the activity or
 * layout.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.assets.BitmapHelper;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.assets.ImageLoader;
import com.welvelia.database.tables.TabBarStore;
import com.welvelia.database.tables.TabStore;
import com.welvelia.model.AppConfig;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.PanelRow;
import com.welvelia.model.Session;
import com.welvelia.model.TaggedItem;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;

import java.util.Vector;

/*
 * A singleton class to build and control the tab bar
 */
public class TabBarController {
    private final static String TAG = TabBarController.class.getSimpleName();
    // Singleton instance
    private static TabBarController instance;
    // Application session data
    private Session appData;
    // Tab bar layout
    private RelativeLayout tabBarLayout;
    // Activity using the tab bar
    private Activity activity;
    /**
     * Background image file name taken from the first tab bar row by loadTabBarProperties;
     * createTabBar resolves it to a local path.
     */
    private String backgroundFileName;
    // Local bitmaps;
    private Bitmap scaledBitmap = null;
    /**
     * Working bitmaps shared by loadIconBitmap and its callers; loadIconBitmap recycles both
     * before decoding a new icon, so a caller must not keep using an earlier pair.
     */
    private Bitmap rawBitmap = null;
    private Bitmap iconBitmap;
    private Bitmap tintedBitmap;
    private Bitmap backgroundBitmap;
    private String backgroundPath = null;
    // Tab arrays
    private static String[] tabTitles = new String[0];
    private static int[] tabIcons = new int[0];
    private String tabImagePath;
    private PanelRow currentTab;
    /**
     * Width of one tab in pixels, set by createTabBar and reused by updateTabIcon when loading a
     * tab's image.
     */
    public int tabWidth;
    // Selected tab
    public long tabId;
    public int selectedIndex = 0;
    public boolean tabSwitchPending;
    /**
     * Program whose tab rows are loaded; zero on a fresh instance, which forces the next
     * loadTabBarProperties call to reload.
     */
    private long loadedProgramId;

    private TabBarController() {
        // State variables
        appData = Session.getInstance();
    }

    /*
     * Gets a reference to the singleton instance
     */
    public static TabBarController getInstance() {
        // Lazy creation with no locking, so the first call should come from the UI thread.
        if (instance == null) {
            instance = new TabBarController();
        }
        return instance;
    }


    public static void open(Activity activity) {
        startTabMenu(activity, 0L, null);
    }


    /**
     * The slide animation is applied after startTabMenu has started the activity, so it affects
     * that transition.
     */
    public static void openWithNotification(Activity activity, long notificationId, String notificationType) {
        startTabMenu(activity, notificationId, notificationType);
        activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
    }


    private void loadTabResources(Context context) {
        // getTabSet gives 1 only for the name MZA; codes 2 to 4 all fall to the default set.
        switch (getTabSet()) {
            case 1:
                String[] tabTitlesMZA = {context.getResources().getString(R.string.strTours), context.getResources().getString(R.string.strNews), context.getResources().getString(R.string.strExhibit), context.getResources().getString(R.string.strSearch), context.getResources().getString(R.string.strMore)};
                int[] tabIconsMZA = {R.drawable.tours_icon, R.drawable.news_icon, R.drawable.exhibit_icon, R.drawable.search_icon, R.drawable.more_icon};
                tabTitles = tabTitlesMZA;
                tabIcons = tabIconsMZA;
                break;
            default:
                String[] tabTitlesOther = {context.getResources().getString(R.string.strLive), context.getResources().getString(R.string.strNews), context.getResources().getString(R.string.strTeam), context.getResources().getString(R.string.strSearch), context.getResources().getString(R.string.strMore)};
                int[] tabIconsOther = {R.drawable.scoreboard_icon, R.drawable.news_icon, R.drawable.team_icon, R.drawable.search_icon, R.drawable.more_icon};
                tabTitles = tabTitlesOther;
                tabIcons = tabIconsOther;
                break;
        }
    }

    /**
     * Scales the decoded icon to fit a box 30 pixels high and one tab wide while keeping its
     * aspect ratio. The smaller of the two scales wins. For example, a 60x40 (height x width) icon
     * with a tab width of 64 gives a height scale of 0.5 and a width scale of 1.6, so 0.5 is used
     * and the result is 30 high and 20 wide.
     */
    private void loadIconBitmap(String bitmapName) {
        float scaleFactor;
        scaledBitmap = BitmapHelper.recycle(scaledBitmap);
        rawBitmap = BitmapHelper.recycle(rawBitmap);
        // The tab row holds the icon's asset file name; the bitmap is decoded from its local copy.
        rawBitmap = BitmapFactory.decodeFile(new ImageAssetLoader(activity).getFile(bitmapName));

        // decodeFile returns null when the file cannot be decoded, and these calls would then
        // throw.
        int height = rawBitmap.getHeight();
        int width = rawBitmap.getWidth();
        float tabHeightScale = (float) 30 / (float) height;
        float tabWidthScale = ScreenDims.TAB_WIDTH_PX / (float) width;
        if (tabHeightScale > tabWidthScale) {
            scaleFactor = tabWidthScale;
        } else {
            scaleFactor = tabHeightScale;
        }

        height = (int) (height * scaleFactor);
        width = (int) (width * scaleFactor);
        scaledBitmap = Bitmap.createScaledBitmap(rawBitmap, width, height, true);
    }

    public static void clearInstance() {
        instance = null;
    }


    public static void openFromBottom(Activity activity) {
        startTabMenu(activity, 0L, null);
        activity.overridePendingTransition(R.anim.push_up_out1, R.anim.push_up_in1);
    }

    /*
     * Returns to a freshly built tab menu with the backward slide, after a screen that changed
     * what the menus show (for example the registration state) has finished
     */
    public static void navigateBack(Activity activity) {
        startTabMenu(activity, 0L, null);
        finishTransition(activity);
    }

    public static void navigateHome(Activity activity) {
        open(activity);
    }

    /*
     * The backward slide used when a screen closes
     */
    public static void finishTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
    }


    /**
     * Dropping the instance means every launch rebuilds state: a new singleton has loadedProgramId
     * zero, so the tab rows are reloaded from the tables.
     */
    private static void startTabMenu(Activity activity, long notificationId, String notificationType) {
        Log.e(TAG, "********** Bootup Tabbar Page ************");
        clearInstance();
        Session data = Session.getInstance();
        // Clearing the current screen and item makes TabMenu start at the tab level and not at a
        // previously open item.
        data.currentScreen = null;
        data.currentItem = null;
        Intent i = new Intent();
        i.setClass(activity, TabMenu.class);

        // Titles and icons must be loaded before the bar is built, because createTabBar reads
        // tabIcons and tabTitles by position.
        getInstance().loadTabResources(activity);
        getInstance().loadTabBarProperties(activity, data.getProgram(activity));
        Session.tabBarInitialized = true;
        // The title extras come from the first tab, the one shown after launch; with no tabs the
        // menu is started without them.
        if (data.tabs != null && data.tabs.size() > 0) {
            PanelRow panel = data.tabs.get(0);
            i.putExtra("SuppressTitleSubtitleText", panel.selected);
            i.putExtra("SuppressSubtitleLine", panel.enabled);
            if (panel.key != null)
                i.putExtra("CustomTitleBackgroundImageFN", panel.key);
            i.putExtra("ShowTabMenu", true);
        }
        // Zero means no notification, so the notification extras are added only for a real id.
        if (notificationId != 0L) {
            i.putExtra("NotificationID", notificationId);
            i.putExtra("NotificationType", notificationType);
        }
        i.putExtra("RestartIBeaconDetection", true);
        // NEW_TASK together with CLEAR_TASK clears the existing back stack, so the tab menu
        // becomes the root screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
    }

    private int getTabSet() {
        // The comparison ignores case; every name other than the three listed returns 4.
        String organizationName = appData.organization.getName();
        if (organizationName.equalsIgnoreCase("MZA")) {
            return 1;
        } else if (organizationName.equalsIgnoreCase("TEAM")) {
            return 2;
        } else if (organizationName.equalsIgnoreCase("OTHER")) {
            return 3;
        } else {
            return 4;
        }
    }

    /*
     * Builds the tab bar UI
     */
    public RelativeLayout createTabBar(Activity parentActivity, AppConfig prog, boolean deferred) {
        // The activity is kept so that selectTab and loadIconBitmap can use it later from click
        // handlers.
        activity = parentActivity;
        loadTabBarProperties(activity, prog);

        // backgroundPath is a field, so when no file name is set, a path resolved by an earlier
        // call is still used.
        if (backgroundFileName != null) {
            ImageAssetLoader assets = new ImageAssetLoader(activity);
            backgroundPath = assets.getFile(backgroundFileName);
        }
        // Determine the number of tabs to display, limiting the maximum to 5
        int maxTabsToDisplay;
        // While bootup is set, the rows may be incomplete, so the width is sized for five tabs.
        // The loop below is still bounded by the actual row count.
        if (appData.tabs != null && !DeviceInfo.bootup) {
            maxTabsToDisplay = Math.min(appData.tabs.size(), 5);
        } else {
            // Case Bootup: The tabs are not known for sure, assume the worst case
            maxTabsToDisplay = 5;
        }
        // For example, a 1080-pixel display with 5 tabs gives 216 pixels per tab, and with 3 tabs
        // gives 360. Math.max avoids a divide by zero when there are no rows.
        tabWidth = ScreenDims.DEVICE_DISPLAY_WIDTH_PX / Math.max(maxTabsToDisplay, 1);

        RelativeLayout parentLayout = new RelativeLayout(activity);
        parentLayout.setId(R.id.tabbarlayout);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(parentLayout, params);

        LinearLayout contentLayout = new LinearLayout(activity);
        if (backgroundPath != null) {
            contentLayout.setBackground(Drawable.createFromPath(backgroundPath));
        } else {
            // Without a background image the strip is white when the first tab has an image code
            // and black otherwise.
            currentTab = appData.tabs.size() > 0 ? appData.tabs.elementAt(0) : null;
            contentLayout.setBackgroundColor(currentTab != null && currentTab.code != null ? Color.WHITE : Color.BLACK);
        }
        contentLayout.setGravity(Gravity.CENTER);

        // The strip is pinned to the bottom of the full-screen parent, with the height of one tab.
        RelativeLayout.LayoutParams landscapeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenDims.TAB_HEIGHT_PX);
        landscapeParams.leftMargin = 0;
        landscapeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parentLayout.addView(contentLayout, landscapeParams);

        int i = 0;
        while (i < maxTabsToDisplay && i < 5 && i < appData.tabs.size()) {
            currentTab = appData.tabs.elementAt(i);
            currentTab.container = new LinearLayout(activity);
            currentTab.container.setGravity(Gravity.CENTER);
            // Ids start at 1 and onClick subtracts 1, so each container's id encodes its position
            // in appData.tabs.
            currentTab.container.setId(i + 1);

            ImageView iconImage = new ImageView(activity);
            // A tab with an image code shows only that image, cropped to fill the whole tab cell.
            // Any other tab stacks an icon above a title.
            if (currentTab != null && currentTab.code != null) {
                // Load the image asset and add it
                LinearLayout.LayoutParams edgeParams = new LinearLayout.LayoutParams(tabWidth, ScreenDims.TAB_HEIGHT_PX);
                edgeParams.gravity = Gravity.CENTER;
                iconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.loadIntoTransformed(activity, currentTab.code, iconImage, tabWidth);
                currentTab.container.addView(iconImage, edgeParams);
            } else {
                currentTab.container.setOrientation(LinearLayout.VERTICAL);
                currentTab.container.setPadding(0, ScreenDims.dp2px(5), 0, 0);

                // Create and add the tab icon
                String iconFileName = currentTab != null ? currentTab.iconName : null;
                if (iconFileName != null) {
                    // The tab has its own icon file
                    loadIconBitmap(iconFileName);
                    // rawBitmap is recycled here unless the scaling returned the same object.
                    rawBitmap = BitmapHelper.recycleUnlessSame(rawBitmap, scaledBitmap);
                    tintedBitmap = BitmapHelper.tint(scaledBitmap, Color.GRAY);
                    iconImage.setImageBitmap(tintedBitmap);
                } else {
                    // The tab uses the app default icon
                    iconImage.setImageResource(tabIcons[i]);
                }

                currentTab.container.addView(iconImage, new ViewGroup.LayoutParams(ScreenDims.TAB_WIDTH_PX, ScreenDims.dp2px(30)));
            }

            // The padding is reset on each pass, so the last tab decides the final value: 3dp
            // above and below when it has a title, none when it has an image.
            contentLayout.setPadding(0, 0, 0, 0);
            if (currentTab.code == null) {
                // Create and add the tab title
                TextView tabTitle = new TextView(activity);
                tabTitle.setText(currentTab != null ? currentTab.title : tabTitles[i]);
                tabTitle.setTextSize(9.0F);
                tabTitle.setTypeface(Typeface.DEFAULT_BOLD);
                tabTitle.setTextColor(Color.GRAY);
                currentTab.container.addView(tabTitle, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                contentLayout.setPadding(0, ScreenDims.dp2px(3), 0, ScreenDims.dp2px(3));
            }

            // Add tab to the content layout
            contentLayout.addView(currentTab.container, new ViewGroup.LayoutParams(tabWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Set the click listener for selecting a new tab
            currentTab.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Perform action on click
                    int index = v.getId() - 1;
                    Log.d(TAG, "****** Timing tag Select new Tab @ index:" + index);
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    selectTab(index);
                }

            });

            i++;
        }

        // Kept so that attachTabBar and the show and hide methods can act on this layout.
        tabBarLayout = parentLayout;
        return parentLayout;
    }

    /*
     * Callback handle when the user selects a tab in the menu
     */
    public void selectTab(int index) {
        // index is a position in appData.tabs, which is the same as the container id minus 1.
        currentTab = appData.tabs.elementAt(index);
        // The index and id are stored before the activity is replaced, so the new TabMenu can read
        // which tab is selected.
        selectedIndex = index;
        tabId = currentTab.id;
        Intent i = new Intent(activity, TabMenu.class);

        i.putExtra("SuppressTitleSubtitleText", currentTab.selected);
        i.putExtra("SuppressSubtitleLine", currentTab.enabled);
        if (currentTab.key != null)
            i.putExtra("CustomTitleBackgroundImageFN", currentTab.key);
        // CLEAR_TOP reuses an existing TabMenu on the stack. Finishing this activity and passing
        // zero animations makes the switch appear instant.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Set before the new activity starts.
        tabSwitchPending = true;
        activity.startActivity(i);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /*
     * Updates the panel row of the specified menu panel with a reference to the child transaction list in the
     * appropriate PanelRow member variable for the child transaction
     */
    public void setTabItems(int panelId, Vector<TransactionItem> children) {
        // panelId is a position in appData.tabs, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        currentTab = appData.tabs.elementAt(panelId);
        currentTab.children = children;
    }

    /*
     * Updates the tab icon images on a tab when the tab is selected
     */
    public void updateTabIcon(Activity activity, int i) {
        // Shows a tab as selected: a white-tinted icon over a tiled background image, in contrast
        // to the gray of an unselected tab.
        boolean freshBitmapNeeded = true;
        // During bootup the rows are skipped, and currentTab stays whatever was last assigned, so
        // the default icon at position i is used.
        if (!DeviceInfo.bootup) {
            // Case not Bootup: (bootup is for tab count of 5 for worst case). Check for a panel icon
            if (i >= appData.tabs.size()) return;
            currentTab = appData.tabs.elementAt(i);
            // A tab with a note image loads it into its first child and returns early, without the
            // background or tint steps.
            if (currentTab.note != null) {
                ImageView iView = (ImageView) currentTab.container.getChildAt(0);
                ImageLoader.loadIntoTransformed(activity, currentTab.note, iView, tabWidth);
                return;
            }
            tabImagePath = currentTab.iconName;
            if (tabImagePath != null) {
                loadIconBitmap(tabImagePath);
                rawBitmap = BitmapHelper.recycleUnlessSame(rawBitmap, scaledBitmap);
                tintedBitmap = BitmapHelper.tint(scaledBitmap, Color.WHITE);
                freshBitmapNeeded = false;
            }
        }

        // The background is decoded and scaled up three times on every call, replacing the field's
        // earlier bitmap.
        backgroundBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.bg_img);
        backgroundBitmap = BitmapHelper.scale(backgroundBitmap, 3.0f);

        currentTab.container.setBackground(new BitmapDrawable(activity.getResources(), backgroundBitmap));

        if (freshBitmapNeeded) {
            // tabIcons must already be loaded and hold position i, or the index throws.
            iconBitmap = BitmapFactory.decodeResource(activity.getResources(), tabIcons[i]);
            tintedBitmap = BitmapHelper.tint(iconBitmap, Color.WHITE);
            iconBitmap = BitmapHelper.recycleUnlessSame(iconBitmap, tintedBitmap);
        }

        ImageView tabImage = (ImageView) currentTab.container.getChildAt(0);
        tabImage.setImageBitmap(tintedBitmap);

        // Child 0 is always the icon; child 1 exists only for tabs built with a title, that is,
        // tabs with no image code.
        if (currentTab.container.getChildAt(1) != null) {
            TextView tabText = (TextView) currentTab.container.getChildAt(1);
            tabText.setTextColor(Color.WHITE);
        }
    }

    /*
     * Loads the tab bar properties into the session's cache of panels
     */
    public void loadTabBarProperties(Activity activity, AppConfig prog) {
        // The reload runs when the program changes or nothing is loaded yet, so repeated calls for
        // the same program do nothing.
        if (prog != null)
            if (((loadedProgramId != prog.programId) || (loadedProgramId == 0))) {
                Log.i(TAG, "Load Tab Bar Properties for program:" + prog + " ProgramID:" + prog.programId);
                // bootup stays true unless the tab rows load; with updatedAt zero nothing is
                // queried and it remains true.
                DeviceInfo.bootup = true;
                if (prog.updatedAt != 0L) {
                    // Initialize the panel list
                    appData.tabs = null;
                    appData.tabBars = null;

                    // Select tab bar info from the CM_TABBAR table
                    String queryString = "SELECT * FROM CM_TABBAR WHERE ORGANIZATIONID = " + appData.organization.getId() + " AND TabBarID=" + prog.updatedAt;
                    TabBarStore tbs = new TabBarStore();
                    tbs.beginBatch().loadByName(queryString);

                    // Select the tabs from CM_TAB table, sorted by the target sequence
                    queryString = "SELECT * FROM CM_TAB WHERE ORGANIZATIONID = " + appData.organization.getId() + " AND TabBarID=" + prog.updatedAt + " ORDER BY TargetSequence";
                    TabStore ts = new TabStore();
                    ts.beginBatch().loadByName(queryString);

                    if (appData.tabBars != null && appData.tabBars.size() > 0) {
                        TaggedItem tabBar = appData.tabBars.get(0);
                        backgroundFileName = tabBar.backgroundImageFn;
                    }

                    if (appData.tabs != null) {
                        PanelRow panelRow;
                        int j = 0;
                        for (int i = 0; i < appData.tabs.size(); i++) {
                            panelRow = appData.tabs.elementAt(i);
                            if (panelRow != null) {
                                j++;
                                // Only for these two account ids, each tab's subtitle is replaced
                                // with the program title.
                                if (appData.organization.getAccountId() == 1312438L || appData.organization.getAccountId() == 1683944L) {
                                    panelRow.subtitle = prog.title;
                                }
                            }
                        }
                        DeviceInfo.bootup = false;
                    }
                }

                // Recorded even when updatedAt is zero, so the same program is not retried until
                // the id changes or the instance is dropped.
                loadedProgramId = prog.programId;
            }
    }


    /**
     * Lets a caller supply the layout that attachTabBar and the visibility methods act on, without
     * building one.
     */
    public void setTabBarLayout(RelativeLayout tab) {
        tabBarLayout = tab;
    }

    /*
     * Callback handler for a tab menu item being selected as a parent, returns a reference to the vector of child
     * transaction items
     */
    public Vector<TransactionItem> getTabItems(int panelId) {
        // Returns the children stored earlier by setTabItems, or null if none were set for this
        // position.
        currentTab = appData.tabs.elementAt(panelId);
        return currentTab.children;
    }

    /*
     * Adds the given tab bar at the bottom of the tab bar layout if it has no parent yet
     */
    public void attachTabBar(RelativeLayout tab) {
        // Uses the same bottom-pinned, one-tab-high placement as createTabBar.
        RelativeLayout.LayoutParams landscapeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenDims.TAB_HEIGHT_PX);
        landscapeParams.leftMargin = 0;
        landscapeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // A view can have only one parent, so a bar already attached somewhere is left in place;
        // tabBarLayout must be set first.
        if (tab.getParent() == null) {
            tabBarLayout.addView(tab, landscapeParams);
        }
    }

    public boolean isTabBarVisible() {
        return tabBarLayout != null && tabBarLayout.getVisibility() == View.VISIBLE;
    }

    public void hideTabBar() {
        if (tabBarLayout != null) {
            // GONE also frees the bar's space, unlike INVISIBLE.
            tabBarLayout.setVisibility(View.GONE);
        } else {
            Log.e(TAG, "***** No tab bar to hide");
        }
    }

    public void showTabBar() {
        if (tabBarLayout != null)
            tabBarLayout.setVisibility(View.VISIBLE);
    }
}
