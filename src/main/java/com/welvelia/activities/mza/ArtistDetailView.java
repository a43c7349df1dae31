/*
 * Activity showing one artist's page. It loads the artist by the ArtistID extra into the shared
 * Session list, then builds a title row with a guide button when the artist has a guide. When the
 * static navigatingToArtist flag is set, it also adds a tour button that opens the list of that
 * artist's objects. A background thread finds the artist's picture path and builds the image
 * column, then posts populateDetails to the UI thread. populateDetails adds the labelled detail
 * rows and an HTML biography in a WebView. onResume reports a view event to analytics.
 */
package com.welvelia.activities.mza;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.ShowGuide;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.model.Artist;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Session;
import com.welvelia.database.tables.ArtistTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.AnalyticsTracker;
import com.welvelia.utilities.KeyValue;

import java.util.ArrayList;

public class ArtistDetailView extends BaseMenuItem {

	/**
	 * Image rows for the artist from CM_IMAGE, filled on the loading thread.
	 */
	KeyValue[][] imageData;

	/**
	 * Created on the loading thread and completed by populateDetails, which places the image
	 * column and the detail column side by side.
	 */
	LinearLayout infoLayout;
	LinearLayout imageLayout;

	ImageButton guideButton;
	Button tourButton;

	/**
	 * Rebuilt each time the tour button is tapped.
	 */
	private ArrayList<Integer> objectIds;

	Artist artist;

	private Session appState=Session.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The intent must carry extras; a missing ArtistID key gives 0.
		long artistId = this.getIntent().getExtras().getLong("ArtistID");

		// load the artist from the database
		String sql = "select * from CMMZA_ARTIST where OrganizationID="+
		appState.organization.getOrganizationId()+" and ArtistID="+artistId;

		new ArtistTable().initArtistList().queryCursor(TableGateway.queryCursor(sql));

		// The first entry of the shared artists list is taken as this artist, so an empty list
		// throws IndexOutOfBoundsException.
		artist = appState.artists.get(0);

		pageLinearLayout.setBackgroundColor(Color.WHITE);

		String pageTitle = artist.artistPageCustomTitle;
		if (pageTitle!=null){
			// A stored title that is the literal text "null" is replaced by the default Artist
			// label. A real null is passed on unchanged.
			if (pageTitle.equalsIgnoreCase("null")){
				pageTitle = getResources().getString(R.string.strArtist);	
			}
		}

		// The static flag is consumed here, so only the first artist page opened after it is set
		// shows the tour button.
		if (Session.navigatingToArtist) {
			Session.navigatingToArtist= false; //reset to inactive

			super.setTitle4(pageTitle, ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 125)); //made title smaller to allocate more room for desc
			tourButton= (Button) findViewById(R.id.baseTourBtn);
			tourButton.setVisibility(View.VISIBLE);
			tourButton.setPadding(0,0,ScreenDims.dp2px(5),0);
			tourButton.setText( R.string.txtTour );
			tourButton.setTextColor(Color.WHITE);
			tourButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					KeyValue[][] rowSet;
					// Fetches the ids of every object by this artist in the current organization.
					rowSet = TableGateway.queryRows("select ObjectId " +
							" from CMMZA_OBJECT where OrganizationID="+appState.organization.getOrganizationId() +
							" and ArtistID=" + artist.artistId );
					objectIds = new ArrayList<Integer>();
					for(int i=0;i<rowSet.length;i++){

						// Ids are parsed as int and then widened to long for the array extra.
						int objId = Integer.parseInt(rowSet[i][0].value.toString());
						objectIds.add(objId);

					}// end for

					long[] objectIdArray = new long[objectIds.size()];
					for(int i=0;i<objectIdArray.length;i++) objectIdArray[i] = objectIds.get(i);
					// The list screen receives the ids as a long[] named ObjectIDArray and the
					// artist name as its title.
					Intent artistObjectListViewIntent = new Intent(getApplicationContext(),ObjectListByObjectIDArray.class);
					artistObjectListViewIntent.putExtra("ObjectIDArray",objectIdArray);
					artistObjectListViewIntent.putExtra("Title", artist.artistName);
					startActivity(artistObjectListViewIntent);
					overridePendingTransition(R.anim.slide_left,
							R.anim.slide_right);

				}
			});//end tourButton onClickListener handler
		}

		super.hideSubtitleLayout();

		LinearLayout titleLayout = new LinearLayout(this);
		titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,ScreenDims.dp2px(44)));
		titleLayout.setGravity(Gravity.CENTER);

		TextView t = new TextView(this);
		t.setTextColor(Color.BLACK);
		t.setTypeface(null, Typeface.BOLD);
		t.setGravity(Gravity.CENTER);
		
		String s = artist.artistName;
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 100), LinearLayout.LayoutParams.WRAP_CONTENT);
		titleLayout.addView(t, titleParams);
		// Font size shrinks as the name grows. For example, a name of length 5 gives 20, length 12
		// gives 18, length 20 gives 16, and 25 or more gives 13.
		if (s.length()>=25) t.setTextSize(13);
		else if (s.length()>=22) t.setTextSize(16);
		else if (s.length()>=18) t.setTextSize(16);
		else if (s.length()>=14) t.setTextSize(18);
		else if (s.length()>=10) t.setTextSize(18);
		else if (s.length()<10) t.setTextSize(20);
		t.setText(s);

		// A guideId of 0 means there is no guide, so no button is added.
		if ( artist.guideId != 0){
			//init the guide button
			LinearLayout guideLayout = new LinearLayout(this);
			guideLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			guideButton = new ImageButton(this);
			guideButton.setBackgroundResource(R.drawable.button_guide);
			guideButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

			//display link to the guide, perform action when clicked
			guideButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent ivObjectGuide = new Intent(ArtistDetailView.this,ShowGuide.class);
					ivObjectGuide.putExtra("GuideID",artist.guideId);
					startActivity(ivObjectGuide);
					overridePendingTransition(R.anim.slide_left,
							R.anim.slide_right);

				}
			});
			guideLayout.addView(guideButton);
			titleLayout.addView(guideLayout);
		}

		middleLinearLayout.setBackgroundColor(Color.WHITE);
		middleLinearLayout.addView(titleLayout);

		// The dialog stays up until the loading thread dismisses it.
		progressDialog2 = ProgressDialog.show(ArtistDetailView.this,    
				"", getResources().getString(R.string.txtLoadingImages), true);


		// Spawn a thread to do the loading process
		Thread progressThread = new Thread() {
			@Override
			public void run() {
				imageData = TableGateway.queryRows("SELECT " +
						"LocalImageData FROM CM_IMAGE WHERE ORGANIZATIONID ="  + appState.organization.getOrganizationId() + 
						" and ImageID=" + artist.imageId);

				// If there isn't a local image, try again
				if ( imageData == null ) {
					// A null result is retried once with the same query before falling back to the
					// image file.
					imageData = TableGateway.queryRows("SELECT LocalImageData FROM CM_IMAGE WHERE ORGANIZATIONID ="  + appState.organization.getOrganizationId() + 
							" and ImageID=" + artist.imageId);				
				}
				// The feed names the artist's picture by its image file (IFN), taken from the image
				// cache or downloaded into it.
				String imagePath = imageData != null ? imageData[0][0].value.toString()
						: new ImageAssetLoader(ArtistDetailView.this).getFile(artist.thumbnailImageFN);

				infoLayout= new LinearLayout(ArtistDetailView.this);
				infoLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				infoLayout.setOrientation(LinearLayout.HORIZONTAL);


				//set the layout for the picture
				imageLayout= new LinearLayout(ArtistDetailView.this);
				imageLayout.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.dp2px(100),
						LinearLayout.LayoutParams.WRAP_CONTENT));
				imageLayout.setPadding(ScreenDims.dp2px(4),ScreenDims.dp2px(10),0,0);


				// With no path, the image column is left out and infoLayout holds only the
				// details.
				if (imagePath!=null) {
					Drawable d = BitmapDrawable.createFromPath(imagePath);

					ImageView image = new ImageView(ArtistDetailView.this);
					image.setImageDrawable(d);

					imageLayout.addView(image);
					infoLayout.addView(imageLayout);
				}
				
				progressDialog2.dismiss();
				// populateDetails adds to infoLayout, so it is posted only after infoLayout has
				// been created.
				runOnUiThread( populateDetails );								
			} //end thread
		};
		progressThread.start();


	}

	/**
	 *  Executed on the UI thread once the image has been loaded;
	 *  displays the artist details and biography
	 */
	Runnable populateDetails = new Runnable() {
		@Override
		public void run() {
		//populate the detail layout
			LinearLayout detailLayout= new LinearLayout(ArtistDetailView.this);
			detailLayout.setOrientation(LinearLayout.VERTICAL);
			detailLayout.setPadding(5,5,0,0);
			String[] labels={getResources().getString(R.string.strBorn),
					getResources().getString(R.string.strOrgin),getResources().getString(R.string.strCountry),
					getResources().getString(R.string.strDied)};

			// Values pair with labels by index: born, origin, country and died.
			String[] rowData={artist.birthDate,artist.hometown,artist.country,artist.diedDate};

			for (int i=0;i<labels.length;++i){

				// Fields stored as the text "null" are skipped. Each value must be non-null,
				// because equalsIgnoreCase is called on it.
				if (!rowData[i].equalsIgnoreCase("null")){
					LinearLayout rowLayout = new LinearLayout(ArtistDetailView.this);
					rowLayout.setOrientation(LinearLayout.HORIZONTAL);
					rowLayout.setGravity(Gravity.LEFT);
					detailLayout.addView(rowLayout);

					// optionally show the row labels
					if (!artist.suppressDefaultLabels) {
						TextView labelText = new TextView(ArtistDetailView.this);
						labelText.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.dp2px(60), LinearLayout.LayoutParams.WRAP_CONTENT));
						labelText.setText(labels[i]+ ": ");
						labelText.setTextSize(14);
						labelText.setTextColor(Color.BLACK);
						labelText.setGravity(Gravity.LEFT);
						rowLayout.addView(labelText);
					}

					TextView valueText = new TextView(ArtistDetailView.this);
					valueText.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.dp2px(140), LinearLayout.LayoutParams.WRAP_CONTENT));
					valueText.setPadding(ScreenDims.dp2px(5), 0, 0, 0);
					valueText.setTextSize(14);
					valueText.setTextColor(Color.BLACK);
					valueText.setGravity(Gravity.LEFT);
					valueText.setText(rowData[i]);
					rowLayout.addView(valueText);


				} //end if

			} //end for


			//add the details in the info layout
			infoLayout.addView(detailLayout);	

			//add the infoLayout to the linearLayout id:middleLayout
			middleLinearLayout.addView(infoLayout);

			String txtFile = null;
			// Any read failure is ignored and txtFile stays null.
			try { txtFile =  HtmlPage.readFileAsString(artist.otherInfo); } catch (Exception e) {};
			
			WebView webView = new WebView(ArtistDetailView.this);
			webView.setBackgroundColor(Color.TRANSPARENT);
			// The base URL lets relative links in the HTML resolve against the contents folder on
			// the SD card.
			webView.loadDataWithBaseURL ("file:///sdcard/contents/", txtFile, "text/html", "utf-8","");

			middleLinearLayout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			//Add some buffer to the size
			TextView textView = new TextView(ArtistDetailView.this);
			textView.setHeight(ScreenDims.dp2px(100));
			middleLinearLayout.addView(textView);
		}
	};

	@Override
	public void onResume() {
		super.onResume();		
		
		// Track the event
		AnalyticsTracker.sendEvent(this, settings, "Artist", "View", artist.googleAnalyticsEventLabel, 0);
		
	}

}
