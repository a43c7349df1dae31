/*
 * Lists the current organization's artists by name under one-letter section headers, and a tap
 * opens ArtistDetailView for that artist. All the work happens in onCreate: it sets the title and
 * subtitle from the menu item, runs the artist query through ArtistTable, then walks Session's
 * artists list. For each artist it adds a header when needed, a row, and a divider straight into
 * middleLinearLayout, followed by a spacer at the bottom.
 */
package com.welvelia.activities.mza;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.model.Artist;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.database.tables.ArtistTable;
import com.welvelia.edgellhtf.R;

public class TourByArtist extends BaseMenuItem {
	
	private Session appState14 = Session.getInstance();
    public static final Typeface boldTypeface = null;
    TextView artistView, sectionHeader;
    ImageView dividerView, arrowView;
    Artist currentArtist;
   
    TransactionItem menuItem;
   
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        pageLinearLayout.setBackgroundColor(Color.WHITE);
        
        menuItem = new GpMenuItem(getIntent().getExtras().getLong("MenuItemID"));

       getIntent().getExtras().getString("PreviousTitle");
      
       super.setTitle2(menuItem.targetTitle);
       
       super.setSubtitle(menuItem.targetDescription);
       
        // Ordering by ArtistName keeps each initial letter together, so each header appears once.
        String sql = "select * from CMMZA_ARTIST where OrganizationID=" + 
        appState14.organization.getId() + " order by ArtistName";
       
        new ArtistTable().initArtistList().queryCursor(com.welvelia.database.tables.TableGateway.queryCursor(sql));
       String currentSectionTitle = "";
        for (int i = 0; i < appState14.artists.size(); i++) {
        	currentArtist = appState14.artists.get(i);
        	String sectionTitle = currentArtist.artistName;
            // A header is added when the first character sorts after the previous header.
            // substring(0, 1) requires every artist name to be non-empty.
            if (currentSectionTitle.compareTo(sectionTitle.substring(0, 1)) < 0) {
	            LinearLayout spacer6 = new LinearLayout(this);
	            spacer6.setBackgroundColor(backgroundColor);
	            spacer6.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, ScreenDims.dp2px(30)));
	            middleLinearLayout.addView(spacer6);
	            
	            sectionHeader = new TextView(this);
	            sectionHeader.setTextSize(21f);
	            sectionHeader.setTextColor(Color.WHITE);
	            sectionHeader.setTypeface(boldTypeface, Typeface.BOLD);
	            sectionHeader.setText(sectionTitle.substring(0, 1));
	            sectionHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
	            spacer6.addView(sectionHeader, new LayoutParams(LayoutParams.FILL_PARENT, ScreenDims.dp2px(30)));
	            
	            currentSectionTitle = sectionTitle.substring(0, 1);
            }

            LinearLayout spacer7 = new LinearLayout(this);
            spacer7.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            spacer7.setOrientation(LinearLayout.HORIZONTAL);
            spacer7.setGravity(Gravity.CENTER_VERTICAL);
            // The row id is the artist id cast to int, and the name view uses id+100. The touch
            // handler uses the touched row and its first child and passes the row id as the artist ID.
            spacer7.setId((int)currentArtist.artistId);
            
            artistView = new TextView(this);
            artistView.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(5), 0, 0);
            artistView.setTypeface(boldTypeface, Typeface.BOLD);
            artistView.setTextColor(0xFF000000);
            artistView.setTextSize(20.0f);
            artistView.setId((int)currentArtist.artistId+100);
            
            // Names longer than 25 characters are cut to 25 and end in "..": a 30-character name
            // shows its first 25.
            if (sectionTitle.length()>25 ) artistView.setText(sectionTitle.substring(0, 25) + "..");
            else artistView.setText(sectionTitle);
            spacer7.addView(artistView,new LayoutParams(ScreenDims.dp2px(270), ScreenDims.dp2px(40)));
	      
            arrowView = new ImageView(this);
            arrowView.setBackgroundResource(R.drawable.gt);
            arrowView.setPadding(0, ScreenDims.dp2px(50), 0, 0);
	        spacer7.addView(arrowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // On press the row turns grey with white text. Release restores the colours and opens
            // the detail view, and cancel only restores them. Returning true consumes every event,
            // so the release reaches this listener.
            spacer7.setOnTouchListener(new View.OnTouchListener() {
        	    public boolean onTouch(View v, MotionEvent event) {
        	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	        	((LinearLayout) v).setBackgroundColor(0xFF888888);
        	        	((TextView) ((LinearLayout) v).getChildAt(0)).setTextColor(Color.WHITE);
        	        }
        	            
        	        if (event.getAction() == MotionEvent.ACTION_UP) {
        	            ((LinearLayout) v).setBackgroundColor(0);
        	            ((TextView) ((LinearLayout) v).getChildAt(0)).setTextColor(Color.BLACK);
        	            
        	            // Sets the static session flag before the detail activity starts.
        	            Session.navigatingToArtist = true; 
        	            Intent i = new Intent(TourByArtist.this,ArtistDetailView.class);
        	            i.putExtra("ArtistID",(long) v.getId());  
        	            startActivity(i);
        	            overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
        	        }
        	        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
        	        	((LinearLayout) v).setBackgroundColor(0);
        	        	((TextView) ((LinearLayout) v).getChildAt(0)).setTextColor(Color.BLACK);
        	        }
        	        return true;
        	    }
        	});
            
            middleLinearLayout.addView(spacer7, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
          
          // A divider image follows each artist row.
          dividerView = new ImageView(this);
          dividerView.setBackgroundResource(R.drawable.line);
          middleLinearLayout.addView(dividerView,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // A 100 dp blank view at the end of the list.
        TextView spacer = new TextView(this);
        spacer.setHeight(ScreenDims.dp2px(100));
        middleLinearLayout.addView(spacer);
    }
}
