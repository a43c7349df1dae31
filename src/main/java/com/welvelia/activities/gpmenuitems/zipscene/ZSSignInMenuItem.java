package com.welvelia.activities.gpmenuitems.zipscene;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welvelia.activities.common.MiscFormatter;
import com.welvelia.activities.gpmenuitems.TabBarController;
import com.welvelia.activities.intropages.zipscene.ZSSignInIntroPage;
import com.welvelia.model.Session;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.edgellhtf.R;
import com.welvelia.network.request.LocationRequest2;

/**
 * Sign in page opened as a menu item.
 */
public class ZSSignInMenuItem extends ZSSignInIntroPage
{
    /** For logging. */
    private static final String logTag = ZSSignInMenuItem.class.getSimpleName();
    /** This compares the signed on state to the state at the time this menu item was opened. */
    private boolean signedInAtStart;
    /** Holds the title of the previous page. */
    String previousTitle;

    /* ------------------------------------ Private Methods ----------------------------------- */

    /**
     * Sets up the user interface items needed.
     */
    public void setupSignInView()
    {
        // These two calls keep only their side effects; their results are unused.
        Session.getInstance();
        new MiscFormatter();
        nextButton.setVisibility(View.GONE);
        Button button = (Button) findViewById(R.id.ipTourBtn);
        button.setText(R.string.txtDone);
        button.setVisibility(View.INVISIBLE);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();

                // If signed in status has changed, then open it anew.
                if (signedInAtStart != SystemSettings.isUserRegistered())
                {
                    TabBarController.open(ZSSignInMenuItem.this);
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();

                // If signed in status has changed, then open it anew.
                if (signedInAtStart != SystemSettings.isUserRegistered())
                {
                    TabBarController.open(ZSSignInMenuItem.this);
                }
                else
                {
                    // The slide-back animation is applied only when the state is unchanged, since
                    // reopening the tab bar brings its own transition.
                    overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
                }
            }
        });

        // Create the tab bar and load its properties.
        if (isTabWithSingleMenuItem)
        {
            // Only a tab holding a single menu item builds its own tab bar here.
            TabBarController tabInstance =
                    TabBarController.getInstance();
            menuLayout = tabInstance.createTabBar(this, appSettings, false);
            tabInstance.updateTabIcon(this, tabInstance.selectedIndex);
        }
    }

    /* ------------------------------------ Activity Overrides -------------------------------- */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Determine the user's current status before this menu item opens.
        signedInAtStart = SystemSettings.isUserRegistered();
        // Both fields must be set before super.onCreate, which reads them while building the intro
        // page.
        introPageId = getIntent().getExtras().getLong("IntroPageID");
        isEmbedded = true;
        super.onCreate(savedInstanceState);
        // Read after super.onCreate; an intent without extras throws already at the first
        // getExtras call above.
        previousTitle = getIntent().getExtras().getString("PreviousTitle");
        this.setupSignInView();
        // Initiate the location request to get a new location.
        new LocationRequest2().requestLocations(0, null, null, 0);
    }
}
