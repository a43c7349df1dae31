/*
 * Shows a search bar above a list of results built from a menu item's list name and query.
 * onCreate loads the menu item from the MenuItemID extra and maps its type to a search mode. It
 * builds a MenuItemConfig, has GalleryQueryBuilder fetch the result vector, and then wires the
 * SearchBarController, the ObjectListAdapter and the ListView to those same items. Row taps come
 * back through onTableRowTapped, which opens either an artist detail screen or an object view for
 * the tapped record.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.ObjectListAdapter;
import com.welvelia.activities.controls.SearchBarController;
import com.welvelia.activities.mza.ArtistDetailView;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.utilities.ObjectOpener;

import java.util.Vector;

/**
 * Menu item view with a search bar and a list view of the search results.
 */
public class SearchXMenuItem extends BaseMenuItem {
    private final static String LOG_TAG = SearchXMenuItem.class.getSimpleName();

    private final static Typeface defaultTypeface = null;

    // control elements


    private Vector<UploadRecord> items;
    /**
     * The adapter, search bar and list view are all created in onCreate and share the items vector
     * fetched there.
     */
    private ObjectListAdapter listBuilder;
    private SearchBarController titleBar;
    private ListView listView;

    // application data
    private Session appConfig = Session.getInstance();
    private TransactionItem menuItem = null;

    private MenuItemConfig searchQuery;
    private GalleryQueryBuilder resultLoader = new GalleryQueryBuilder();


    /**
     * Search mode derived from menuItem.type in onCreate. Any unmatched type keeps the int default
     * of 0, the same mode as type 27.
     */
    private int mode;
    private boolean singleItem;


    private void openArtistDetail(MenuItemConfig search, UploadRecord artist) {
        // A record with id 0 is ignored, so tapping it does nothing.
        if (artist.id != 0) {
            Intent listIntent = new Intent(this, ArtistDetailView.class);
            listIntent.putExtra("ArtistID", artist.id);
            startActivity(listIntent);
            this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
        }

    } // openArtistDetail

    private void downloadMedia(MenuItemConfig search, UploadRecord artist) {
        if (artist.id != 0) {
            // open object view
            ObjectOpener oo = new ObjectOpener(artist.id);
            // Ids are loaded before hasTarget is checked. If no target is found, no screen opens
            // and no transition is applied.
            oo.loadObjectIds();
            if (oo.hasTarget()) {
                oo.openObjectView(this, artist.title, backgroundImagePath, false);
                this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
            }
        }

    } // downloadMedia

    /**
     * List row tapped
     */
    @Override
    public void onTableRowTapped(int listType, int tableAction, int index, UploadRecord item) {
        // Action 2 opens the artist detail screen and action 3 opens the object view. Any other
        // action value is ignored.
        if (tableAction == 2) {
            openArtistDetail(this.searchQuery, item);
        } else if (tableAction == 3) {
            downloadMedia(this.searchQuery, item);
        }
    }


    @Override
    public void setTopBarEnabled(boolean isEnabled) {
        // Rebinds the adapter to the current result vector and passes the flag through. onCreate
        // calls this last, with singleItem.
        listBuilder.setItems(items, isEnabled);
    }

    /**
     * Create activity and set up views
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Menu item data is loaded before super.onCreate runs. loadMenuItemData is skipped for id
        // 0, which leaves the GpMenuItem fields as constructed.
        if (getIntent().getExtras() != null) {
            long menuItemId = getIntent().getExtras().getLong("MenuItemID");

            Log.i(LOG_TAG, "MenuItemID:" + menuItemId);

            menuItem = new GpMenuItem(menuItemId);
            if (this.menuItem != null) {
                if (this.menuItem.gpMenuItemId != 0)
                    super.loadMenuItemData(this.menuItem);
            }

            this.singleItem = menuItem.singleItem;
            // The IsTabWithSingleMenuItem extra is stored in showNotificationChecks, which later
            // decides whether the back button is hidden. A missing extra reads as false.
            showNotificationChecks = getIntent().getExtras().getBoolean("IsTabWithSingleMenuItem");
        }

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	// force portrait


        String name = menuItem.list;
        String query = menuItem.query;

        // set search mode
        if (menuItem.type == 27) {
            this.mode = 0;
        } else if (menuItem.type == 26) {
            this.mode = 2;
        } else if (menuItem.type == 24) {
            this.mode = 3;
        }

        // The config is built, adjusted for its type, and then loaded with the list name and
        // settings. fetchItems reads it only after all three steps.
        searchQuery = new MenuItemConfig(mode, query);
        GalleryQueryBuilder.applyQueryForType(searchQuery, false);
        searchQuery.loadItem(this, name, settings);
        // load results
        items = resultLoader.fetchItems(this, searchQuery);

        super.setTitle4(menuItem.targetTitle, 0);
        // Display subtitle (if any)
        super.setSubtitle(menuItem.targetDescription);

        if (showNotificationChecks)
            super.hideBackButton();

        // nav bar
        titleBar = new SearchBarController(this);
        // The search field is 50 dip narrower than the screen. On a 360 dip wide display it is 310
        // dip, converted to pixels.
        titleBar.buildSearchBar(super.middleLinearLayout, Color.BLACK,
                                Color.WHITE, ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 50) /* width */);
        listBuilder = new ObjectListAdapter(this, searchQuery, menuItem.targetTitle, backgroundColor, accentColor,
            titleBar.searchField, 0L, false);
        // Create the list view
        listView = listBuilder.createListView(true);
        // The search bar receives the same items and the list view created just above, so the list
        // view must exist before this call.
        titleBar.setSearchData(items, singleItem, listView);
        middleLinearLayout.addView(listView, new ViewGroup.LayoutParams(ScreenDims.DEVICE_DISPLAY_WIDTH_PX, ViewGroup.LayoutParams.FILL_PARENT));

        // keyboard settings
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Fills the adapter from items once the list view is already in the layout.
        setTopBarEnabled(this.singleItem);

    } // onCreate


}
