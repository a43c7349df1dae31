/*
 * Opens a store-search intro page from a menu item. The static launch resolves an intro page id
 * and starts this activity with it. onCreate hands that id to the inherited intro-page setup, then
 * loadConfigXml changes the Next and Back buttons for use from a menu.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.welvelia.activities.common.IntroPageNavigationManager;
import com.welvelia.activities.intropages.SearchForStoreIntroPage;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.content.db.IntroPage;

public class SearchForStoreMenuItem extends SearchForStoreIntroPage {

    // data elements
    String previousTitle;

    /**
     * this method decides if the view can be displayed for the given menu item & calls it if needed
     *
     * @return true if view has been opened, false otherwise
     */
    public static boolean launch(Activity activity, TransactionItem menuItem, String previousTitle) {
        boolean result = false;
        long introPageId = menuItem.introPageId;
        // no intro page on the menu item: look one up by type
        if (introPageId == 0) {
            // Type 11 is the fallback lookup. A result of 0 still means there is no page, which
            // sends control to the toast branch and a false return.
            introPageId = IntroPage.findIdByType(11);
        }
        if (introPageId != 0) {
            // Resets the shared static page index so navigation starts again at index 0, not
            // wherever an earlier intro page left it.
            IntroPageNavigationManager.currentPageIndex = 0;
            Intent listIntent = new Intent(activity, SearchForStoreMenuItem.class);
            listIntent.putExtra("MenuItemID", menuItem.gpMenuItemId);
            listIntent.putExtra("PreviousTitle", previousTitle);
            // onCreate reads these extras back. IntroPageID carries the resolved id, which may
            // come from the type lookup rather than menuItem.introPageId.
            listIntent.putExtra("IntroPageID", introPageId);
            activity.startActivity(listIntent);
            activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
            result = true;
        } else {
            Toast toast = Toast.makeText(activity.getBaseContext(),
                    activity.getResources().getString(R.string.strNoContent),
                    Toast.LENGTH_SHORT);
            toast.show();
        }
        return result;
    } // launch

    public void loadConfigXml() {

        Session appConfig = Session.getInstance();
        nextButton.setVisibility(View.INVISIBLE);	// hide 'Next' button
        // Back is replaced: it finishes this activity, then opens the tab bar controller with a
        // bottom transition.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
                TabBarController.openFromBottom(SearchForStoreMenuItem.this);
                return;
            }
        });


    } // loadConfigXml

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the inherited introPageId already holds the launched page
        // id while the parent's setup runs. getExtras() must not be null here; launch always
        // supplies these extras.
        introPageId = getIntent().getExtras().getLong("IntroPageID");

        super.onCreate(savedInstanceState);

        previousTitle = getIntent().getExtras().getString("PreviousTitle");

        loadConfigXml();
    } // onCreate

}
