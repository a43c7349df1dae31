/*
 * Lists every distinct store from StoreQuery in a ListView and lets the user pick one. initViews
 * clears the active store, builds the list and fills StoreListAdapter with store ids. getView
 * loads each store by its id and builds a card with name, distance, address, optional image, and
 * call and map buttons. Tapping a card, or releasing a touch on its address, saves that store as
 * active in SystemSettings and finishes. SearchForStoreIntroPage then reads the new id in
 * onResume. Leaving by the back button keeps the cleared id of 0, which that page treats as no
 * store chosen.
 */
package com.welvelia.activities.intropages;

import com.welvelia.activities.common.GPMenuItemType;
import com.welvelia.content.db.GpMenuItem;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.POIMapMenuItem;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.content.db.StoreQuery;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.LabelStrings;
import com.welvelia.model.Session;
import com.welvelia.model.Store;
import com.welvelia.utilities.CacheDirs;

import java.util.Vector;

public class SearchForStoreSelectStore extends BaseIntroPageActivity {
    private static final String logTag = SearchForStoreSelectStore.class.getSimpleName();
    private Session config = Session.getInstance();;
    private ListView storeList;
    private StoreListAdapter storeAdapter;
    private int storeTextColor;
    public static LabelStrings selectedStore;
    private LinearLayout contentLayout2;

    /**
     * Adapter over a vector of store ids. Each list position maps to one id, and each row queries
     * its store only when it is drawn.
     */
    public class StoreListAdapter extends BaseAdapter {

        /**
         * Null is allowed and counts as an empty list in getCount.
         */
        private Vector<Long> storeIds = null;
        public StoreListAdapter(Vector<Long> storeIds) {
            super();
            this.storeIds = storeIds;
        }

        /**
         * Swaps the ids and refreshes the list through the outer storeAdapter field, so that field
         * must already point at this adapter. initViews assigns it in the setAdapter call before
         * calling this.
         */
        public void setStoreIds(Vector<Long> storeIds) {
            this.storeIds = storeIds;
            storeAdapter.notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            int count = 0;
            if (storeIds != null) {
                count = storeIds.size();
            }
            Log.i(logTag, "List record count:" + count);
            return count;
        }

        @Override
        public Object getItem(int arg0) {
            // Both the item and the id are simply the list position; code that needs the store id
            // has to look it up in storeIds.
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            // A new StoreQuery is built for every row drawn. A fresh store_cell is inflated each
            // time instead of reusing arg1, so every card starts from its layout defaults.
            Long storeId = storeIds.get(arg0);
            final Store store = new StoreQuery(storeId);
            Log.i(logTag, "Show view for position:" + arg0 + " and ID:" + storeId);
            View cardView = getLayoutInflater().inflate(
                    R.layout.store_cell, null);
            cardView.setPadding(ScreenDims.dp2px(10), 0, ScreenDims.dp2px(10), 0);
            TextView storeNameView = (TextView) cardView.findViewById(R.id.storename);
            storeNameView.setTextColor(storeTextColor);
            storeNameView.setText(store.storeName);
            TextView distanceView = (TextView) cardView.findViewById(R.id.distance);
            distanceView.setTextColor(storeTextColor);
            // distance is shown as the store record holds it; no formatting is applied here.
            distanceView.setText(store.distance);
            Log.i(logTag, "Distance:" + store.distance);
            WebView storeAddressInfoView = (WebView) cardView.findViewById(R.id.addressinfo);
            // The address WebView is optional in the cell layout. Without it the card shows no
            // address, and only the card click selects the store.
            if (storeAddressInfoView != null) {
                String pageData = "<html><style type=\"text/css\">" +
                        "body { background-color:transparent; font-family:helvetica; font-size:16;color:" +
                        pageInfo.allFieldsTextColor +
                        ";margin: 0; padding: 0;}</style><body>" +
                        store.addressLine1 + "<br>" +
                        store.city + " " + store.state + " " + store.postalCode + "<br>" +
                        store.country + "</body></html>";
                storeAddressInfoView.setBackgroundColor(0x00000000);
                storeAddressInfoView.setVerticalScrollBarEnabled(false);
                storeAddressInfoView.setHorizontalScrollBarEnabled(false);
                // A transparent background and hidden scroll bars let the address blend into the
                // card. The base URL points at the image cache, as on the intro page.
                storeAddressInfoView.loadDataWithBaseURL("file://" + CacheDirs.imageDir, pageData, "text/html", "utf-8", "");
                // The store is kept in the view tag so the listener reads it back from the touched
                // view.
                storeAddressInfoView.setTag(store);
                // A touch listener on the address WebView picks the store when the touch is
                // released, so the start of a scroll gesture picks nothing.
                storeAddressInfoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // All other actions are consumed as well, so the WebView itself never
                        // handles the gesture and only the release acts.
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return true;
                        }
                        // Select the store and pass it back to the previous view.
                        Store selectedStore = (Store) v.getTag();
                        Log.i(logTag, "Store selected:" + selectedStore.storeName);
                        // Saving the active store before finish() is what carries the choice back.
                        // The intro page reloads it from SystemSettings when it resumes.
                        SystemSettings.setActiveStore(selectedStore.storeId, selectedStore.isActive);
                        finish();
                        return true;
                    }
                });
            }
            // Attempt to load the store image and make it visible the image is not null.
            ImageView storeImageView = (ImageView) cardView.findViewById(R.id.storeimage);
            String imagePath = null;
            // A null image name skips the loader, and a null path from the loader hides the image
            // view. Either way the card leaves no empty image space.
            if (store.imageFN != null) {
                ImageAssetLoader imageManager = new ImageAssetLoader(SearchForStoreSelectStore.this);
                imagePath = imageManager.getFilePath(store.imageFN);
            }
            if (imagePath != null) {
                storeImageView.setVisibility(View.VISIBLE);
                storeImageView.setImageDrawable(BitmapDrawable.createFromPath(imagePath));
            }
            else {
                storeImageView.setVisibility(View.GONE);
            }
            TextView phoneNumberView = (TextView) cardView.findViewById(R.id.phonenumber);
            phoneNumberView.setTextColor(storeTextColor);
            phoneNumberView.setText(store.phoneNumber);
            Log.i(logTag, "Phone number:" + store.phoneNumber);
            Button callButton = (Button) cardView.findViewById(R.id.btnPhone);
            callButton.setTag(store);
            callButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Store storeToCall = (Store) v.getTag();
                    // Dials the store taken from the button's tag, directly through ACTION_CALL.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + storeToCall.phoneNumber));
                    startActivity(callIntent);
                }
            });

            Button mapButton = (Button) cardView.findViewById(R.id.btnMap);
            mapButton.setTag(store);
            mapButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Store mapStore = (Store) v.getTag();
                    Log.i(logTag, "Store map for:" + mapStore.storeName +
                            " Lat:" + mapStore.latitude + " Lon:" + mapStore.longitude);
                    Intent mapMenuItemIntent = new Intent(SearchForStoreSelectStore.this, POIMapMenuItem.class);
                    // The map screen reads the coordinates only for an existing map menu item.
                    Vector<Long> poiMapIds = GpMenuItem.getMenuItemIdsByType(GPMenuItemType.POIMAP_GEN);
                    // Only the first POIMAP_GEN menu item is used; with none, the MenuItemID extra
                    // is left out.
                    if (poiMapIds.size() > 0) mapMenuItemIntent.putExtra("MenuItemID", poiMapIds.get(0).longValue());
                    mapMenuItemIntent.putExtra("TargetTitle", pageInfo.targetTitle);
                    mapMenuItemIntent.putExtra("TargetDescription", mapStore.storeName);
                    mapMenuItemIntent.putExtra("SuppressTitleSubtitleText", pageInfo.suppressTitleSubtitleText);
                    mapMenuItemIntent.putExtra("CustomTitleBackgroundImageFN", pageInfo.customTitleBackgroundImageFn);
                    mapMenuItemIntent.putExtra("Latitude", mapStore.latitude);
                    mapMenuItemIntent.putExtra("Longitude", mapStore.longitude);
                    // Same span rule as the intro page. For example, a 1000 m radius gives 1000 ×
                    // 2.2 / 111120 ≈ 0.0198 degrees.
                    mapMenuItemIntent.putExtra("MapSpan", mapStore.mapRadius * 2.2/111120.0); // m -> degrees.
                    mapMenuItemIntent.putExtra("ShowHomePin", true);
                    startActivity(mapMenuItemIntent);
                    overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                }
            });

            cardView.setTag(store);
            cardView.setClickable(true);
            cardView.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // The card is unclickable for 200 ms, so a fast second tap does nothing. The
                    // Handler is created on the main thread, so the re-enable runs there too.
                    v.setClickable(false);
                    Handler handler = new Handler();
                    Runnable enableClick = new Runnable() {
                        public void run() {
                            v.setClickable(true);
                        }
                    };
                    handler.postDelayed(enableClick, 200);

                    // Reads the store from the tag and saves it as active before finishing, the
                    // same as a released touch on the address.
                    Store selectedStore = (Store) v.getTag();
                    Log.i(logTag, "Store selected:" + selectedStore.storeName);
                    SystemSettings.setActiveStore(selectedStore.storeId, selectedStore.isActive);
                    finish();
                }
            });
            // ListView rows need AbsListView layout params; here the card takes the full width and
            // the height of its content.
            cardView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return cardView;
        }


    }

    /**
     * Builds the screen on the base intro-page layout. The back button closes the list, the next
     * button is hidden, and the active store is reset to none before the list loads.
     */
    private void initViews()
    {
        super.updateLayout();

        config = Session.getInstance();

        contentLayout2 = (LinearLayout) findViewById(R.id.textlayout);

        // Pass through the back button so it exits the select list.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Hide the next button.
        nextButton.setVisibility(View.INVISIBLE);
        // Cleared on entry, so only a pick made on this screen leaves a non-zero store id. An id
        // of 0 is what the intro page reads as no store.
        SystemSettings.setActiveStore(0, false);

        contentLayout2.setBackgroundResource(backgroundImageRes);
        // The minimum height is the display height less 115 dip. On a 640 dip display that is 525
        // dip, converted to pixels.
        contentLayout2.setMinimumHeight(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP-115));
        // A layout drawable replaces the resource background. The image drawable is used only when
        // there is no layout drawable.
        if (layoutDrawable != null)
        {
            contentLayout2.setBackground(layoutDrawable);
        }
        else if (imageDrawable != null)
            contentLayout2.setBackground(imageDrawable);
        storeTextColor = Color.parseColor(pageInfo.allFieldsTextColor);
        storeList = new ListView(this);
        storeList.setPadding(0, 0, 0, ScreenDims.dp2px(10));
        storeList.setVerticalScrollBarEnabled(false);
        storeList.setFadingEdgeLength(0);
        storeList.setDivider(getResources().getDrawable(R.drawable.activity_line));
        // A cache colour hint of 0 is transparent, so the background stays visible while the list
        // scrolls.
        storeList.setCacheColorHint(0);
        contentLayout2.addView(storeList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The adapter starts with no ids, so the list is attached empty and then filled with
        // distinct store ids. The assignment must come first because setStoreIds refreshes through
        // storeAdapter.
        storeList.setAdapter(storeAdapter = new StoreListAdapter(null));
        storeAdapter.setStoreIds(StoreQuery.getDistinctStoreIds());
    }

    @Override
    public void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            initViews();
        }
        catch (Exception e) {
            // Any failure during creation is logged and ends only this activity.
            Log.e(logTag, "Failed to set up store list", e);
            finish();
        }
    }
}
