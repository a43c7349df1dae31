/*
 * Shows a single guide screen that reads its options from the launch Intent, loads the guide
 * record and its HTML page, and renders that page in a WebView once the activity has resumed.
 * Audio, movie and photo-gallery buttons appear only when queries find such media for the guide.
 * Audio plays inline in a player control swapped into the subtitle row, while movies, galleries,
 * tours and web pages open other activities. The page calls back through xcoHTMLCommandExecute,
 * which routes named commands into the same playback, navigation and in-app-purchase paths.
 * activeAudioId is the shared state linking these paths: zero means no track is chosen.
 */
package com.welvelia.activities.controls;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.welvelia.activities.common.Macro;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.html.WebViewSupport;
import com.welvelia.activities.common.html.XCOHTMLCommand;
import com.welvelia.activities.common.html.XCOHTMLCommandConsumer;
import com.welvelia.activities.common.html.XCOHTMLPageURLRequestHandler;
import com.welvelia.activities.common.html.XCOJavascript;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.activities.mza.ObjectListByTourID;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.errors.common.IABConfig;
import com.welvelia.errors.common.IABHelper;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.GuideAudioQuery;
import com.welvelia.content.db.GuideMovieQuery;
import com.welvelia.content.db.Guide;
import com.welvelia.content.db.PhotoGalleryQueries;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.content.db.TourObjectQuery;
import com.welvelia.model.Choice;
import com.welvelia.model.ChoiceSummary;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Section;
import com.welvelia.model.Session;
import com.welvelia.model.TourSettings;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.WayfindLauncher;

import java.util.Vector;

public class ShowGuide extends BaseMenuItem implements XCOHTMLCommandConsumer, PlayerCallbacks {
	private static final String logTag = ShowGuide.class.getSimpleName();

	/**
	 * Id of the track being loaded or played, or 0 when none. The playAudio command and the audio
	 * popup's dismiss listener both test for 0, and hideAudioPlayer resets it.
	 */
	private long activeAudioId = 0;
	private Section guideInfo = null;
	private HtmlPage guideContent = null;
	private PopupWindow loadingPopup = null;
	/**
	 * Set by taps on the audio or movie controls and by the automatic movie start. The delayed
	 * check in onResume skips loading the page when it is true and may close the screen instead.
	 */
	private boolean userInteracted = false;
	protected AudioPlayer audioController = null;
	private PlayerControlView audioPlayer = null;
	private Button audioButton = null;
	private Button movieButton = null;
	/**
	 * Launch flags from the Intent. playAudioOnStart also makes the screen close when playback
	 * stops, and playMovieOnStart makes it close when it resumes after the user has interacted.
	 */
	private boolean playAudioOnStart = false;
	private boolean playMovieOnStart = false;
	private long guideId = 0;
	private String guideTitle = null;
	private String guideSubtitle = null;
	private String gaScreenName;
	private String gaGalleryScreenName;
	protected long tourId = 0;
	private PopupWindow optionsPopup;
	private Vector<Choice> audioTracks;
	private Vector<ChoiceSummary> movies;
	private Drawable backgroundDrawable;
	/**
	 * Created in onCreate and started at most once, from onResume. It fetches the background image
	 * off the UI thread and then posts renderTask.
	 */
	private Thread loaderThread;
	// Session manager instance
	private Session appSettings = Session.getInstance();
	private IABHelper iabHelper;
	private WebView webView;
	private boolean noExitTransition;

	

    /**
     * Only scheduled when playMovieOnStart is set, and it assumes at least one movie. Setting
     * userInteracted makes the next onResume close the screen rather than load the page.
     */
    Runnable movieStartTask = new Runnable() {
		@Override
		public void run() {
			userInteracted = true;
			openMovie(movies.elementAt(0).movieId);
		}
	};
	/**
	 * Callers must set activeAudioId before running this. It frees the subtitle row and starts
	 * native playback of that track, using the player control built in onCreate.
	 */
	Runnable audioStartTask = new Runnable() {
		@Override
		public void run() {
			resetControls();
			AudioPlaybackController loadStreamTask = new AudioPlaybackController(
					ShowGuide.this, activeAudioId, null, audioController);
			loadStreamTask.startNativePlayback();
		}
	};


	/**
	 * Does nothing unless tourId is non-zero. Otherwise it opens the tour object list, passing the
	 * tour's title, background and style settings as extras, and moveToFirst adds the
	 * MoveToFirstTourObject flag.
	 */
	protected void startTour(boolean moveToFirst)
	{
		if(tourId!=0)
		{
			// Audio is stopped before leaving so that it does not keep playing under the tour
			// screen.
			if (audioController.getState() != 0)
				audioController.stop();
			Intent i = new Intent(getApplicationContext(), ObjectListByTourID.class);
			i.putExtra("TourID", tourId);
			// Update tour specific values
			TourSettings tour = new TourObjectQuery(tourId);
			if(tour!= null)
				i.putExtra("Title", tour.targetTitle);
			i.putExtra("CustomTitleBackgroundImageFN", tour.customTitleBackgroundImageFn);
			i.putExtra("SuppressTitleSubtitleText", tour.suppressTitleSubtitleText);
			i.putExtra("SuppressSubtitleLine", tour.suppressSubtitleLine);
			i.putExtra("MenuItemStyleString", tour.menuItemStyle);
			i.putExtra("BackgroundImageFN", tour.backgroundImageFn);
			// Suppress location sections for this specific app
			if(Session.getInstance().currentApp.getId() == 1375202L)
			{
				i.putExtra("SuppressLocationSections", true);
			}
			
			if(moveToFirst)
			{
				Log.e(logTag, "Move to first tour activity");
				i.putExtra("MoveToFirstTourObject", true);
			}
			
			
			startActivity(i);
			overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
		}
	}

    /**
     * Clears the subtitle row so it can show "Loading..." or the player. movieButton is null when
     * the guide has no movies, hence the check.
     */
    private void resetControls()
    {
    	audioButton.setVisibility(View.GONE);
		subtitleView.setText("");

    	if(movieButton!=null)
    		movieButton.setVisibility(View.GONE);

    }
	/**
	 * Undoes resetControls and removes the player. Clearing activeAudioId lets the next audio
	 * request through.
	 */
	private void hideAudioPlayer()
	{
		audioButton.setVisibility(View.VISIBLE);
		subtitleView.setText(guideSubtitle);
		
		if(movieButton!=null)
			movieButton.setVisibility(View.VISIBLE);

		audioPlayer.setVisibility(View.GONE);
		subtitleLayout.removeView(audioPlayer);
		subtitleLayout.setVisibility(suppressSubtitleLine ? View.GONE : View.VISIBLE);
		activeAudioId = 0;
	}
	/**
	 * Player callback: resizes the control and puts it in the subtitle row. If play() fails, the
	 * row is restored at once.
	 */
	@Override
	public void onSourceReady() {
		Log.e(logTag, "Audio PLayer Ready to go");
		audioPlayer.resetWidth();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( ScreenDims.dp2px(audioPlayer.widthDp),
				ScreenDims.dp2px(audioPlayer.controlHeight));
		lp.setMargins(0, 0, 0, 0);
		// Removing first keeps addView from failing when the player is already attached from an
		// earlier track, since a view can have only one parent.
		subtitleLayout.removeView(audioPlayer);
		subtitleLayout.addView(audioPlayer, lp);

		subtitleView.setText("");
		audioPlayer.setVisibility(View.VISIBLE);
		audioPlayer.layoutControls();
		subtitleLayout.setVisibility(View.VISIBLE);

		if(!audioController.play())
			hideAudioPlayer();

	}

	@Override
	public void onPlaybackStopped() {
		// When the screen was opened only to play audio, it closes when playback ends, except for
		// the one app id that also keeps location sections off in startTour.
		hideAudioPlayer();
		if(Session.getInstance().currentApp.getId() != 1375202L)
		{
			if(playAudioOnStart)
			{
				closeActivity();
			}
		}
	}
	/**
	 * The tour is started 100 ms later through a Handler rather than inline.
	 */
	public void startTourIfMacroActive()
    {
    	if(Macro.getInstance().isMacroActive())
    	{
    		Handler tourCheckHandler = new Handler();
        	tourCheckHandler.postDelayed(new Runnable(){
        	    public void run(){
        	    	startTour(false);
        	    }
        	}, 100);
    	}
    }
	

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(logTag, "onActivityResult("+requestCode+","+resultCode+","+data);
        // The billing helper gets the first chance at the result, and anything it does not handle
        // goes to the base class.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
        	Log.d(logTag, "onActivityResult handled by IABUtil.");
        }
    }
	/**
	 * Most fields here come from Intent extras. Title, subtitle and background fall back to the
	 * guide record, and the media buttons are wired from database queries.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		fullHeightContent = true;
		playAudioOnStart = getIntent().getExtras().getBoolean("PlayFirstAudioOnStart");
		playMovieOnStart = getIntent().getExtras().getBoolean("PlayFirstMovieOnStart");
		if(getIntent().getExtras().get("SuppressTitleSubtitleText")!=null)
			suppressTitleSubtitle = getIntent().getExtras().getBoolean("SuppressTitleSubtitleText");
		if(getIntent().getExtras().get("SuppressSubtitleLine")!=null)
			suppressSubtitleLine = getIntent().getExtras().getBoolean("SuppressSubtitleLine");
		Log.e(logTag, "VVVVV Suppress subtitle Line:" + suppressSubtitleLine);

		customTitleBackgroundFile = getIntent().getExtras().getString("CustomTitleBackgroundImageFN");
		guideId = getIntent().getExtras().getLong("GuideID");
		
		if(guideId!=0) guideInfo = new Guide(guideId);
		guideTitle = getIntent().getExtras().getString("GuideTitle");
		guideSubtitle = getIntent().getExtras().getString("GuideSubtitle");
		gaScreenName = getIntent().getExtras().getString("GAScreenName");
		if(gaScreenName!=null)
			gaGalleryScreenName = gaScreenName + " PhotoGallery";

		// A custom title background on the guide record overrides the one from the Intent. Its
		// suppressTitleText can only switch suppression on, never off.
		if(guideInfo.customTitleBackgroundImageFn!=null)
		{
			customTitleBackgroundFile = guideInfo.customTitleBackgroundImageFn;
			if(guideInfo.suppressTitleText) suppressTitleSubtitle = guideInfo.suppressTitleText;
		}
		showNavBarPadding = getIntent().getExtras().getBoolean("SuppressTabBar");
		noExitTransition = getIntent().getExtras().getBoolean("NoExitTransition");
		if(noExitTransition)
			useExitTransition = false;
		this.backgroundType = 5;
		super.onCreate(icicle);

		
		// Handle if passed values are null, we can recover from guide
		if(guideTitle==null||guideTitle.length()==0)
			guideTitle = guideInfo.targetTitle;
		if(guideSubtitle==null||guideSubtitle.length()==0)
			guideSubtitle = guideInfo.targetDescription;

		// Set Subtitle visibility
		if(guideSubtitle==null||guideSubtitle.length()==0)
		{
			suppressSubtitleLine = true;
		}

		guideContent = new ContentRecord(guideInfo.htmlPageId);
				
		// Billing is only set up when settings.mode2 is non-null. Otherwise iabHelper stays null
		// and the purchase commands below are ignored.
		if(settings.mode2!=null) {
        	// Create in-app billing handler
 	        IABConfig iabConfig = new IABConfig(settings.iabProvider, settings.iabPublicKey,
 	        		settings.getIabProducts(), settings.iabMode);
 	        iabHelper = new IABHelper(this, iabConfig, 0, settings.getIabOptions());
		}

		audioPlayer = new PlayerControlView(this, true);
		audioController = new AudioPlayer(this, this, this, audioPlayer);

		// The image fetch runs on this thread. renderTask is posted back with runOnUiThread
		// because it creates and attaches views.
		loaderThread = new Thread() {
			@Override
			public void run() {
				// Try to get it local
				if(guideContent!=null && guideContent.backgroundImageFn!=null)
				{
					ImageAssetLoader imageLd =
							new ImageAssetLoader(ShowGuide.this);
					imageLd.getFile(guideContent.backgroundImageFn);
				}

				// Run the rendering on the UI thread
				runOnUiThread(renderTask); 
			}
		};
		
		

		// Set Screen Title
		super.setScreenTitle(guideTitle, 0);
		super.setScreenSubtitle(guideSubtitle);


		// See if this guide has movies
		movies = GuideMovieQuery.getGuideMovies(guideId);
		if(movies.size()>0) {
			movieButton =(Button) findViewById(R.id.movico);
			movieButton.setVisibility(View.VISIBLE);
			movieButton.setPadding(ScreenDims.dp2px(20),0,0,0);
			movieButton.setBackgroundResource(R.drawable.btnvideo);
			movieButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					userInteracted = true;
					// One movie opens directly. Several movies get a bottom popup with one button
					// per movie plus Cancel.
					if(movies.size()==1)
					{
						openMovie(movies.elementAt(0).movieId);
					} else {
						LayoutInflater layoutInflater = (LayoutInflater) getLayoutInflater();
						final LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.popup,
								(ViewGroup) findViewById(R.id.Linearlayout));
						optionsPopup = new PopupWindow(layout, ScreenDims.DEVICE_DISPLAY_WIDTH_DIP, ViewGroup.LayoutParams.WRAP_CONTENT, true);
						optionsPopup.setAnimationStyle(android.R.style.Animation_Dialog);
						optionsPopup.showAtLocation(layout, Gravity.BOTTOM, ScreenDims.dp2px(10), 0);
						// Adding buttons 
						for(int i = 0 ; i<movies.size() ; i++) {
							LinearLayout ll = new LinearLayout(ShowGuide.this);

							Button b = new Button(ShowGuide.this);
							b.setBackgroundResource(R.drawable.popupbutton);
							b.setText(movies.get(i).targetTitle);
							b.setGravity(Gravity.CENTER);
							b.setTextColor(Color.WHITE);
							// The view id stores index + 1, and the click handler subtracts 1. For
							// example, the third movie (i = 2) gets id 3, which maps back to
							// element 2.
							b.setId(i+1);
							ll.addView(b);

							layout.addView(
									ll,
									new LinearLayout.LayoutParams(
											ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 80),
											LinearLayout.LayoutParams.WRAP_CONTENT));
							b.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									int tag = v.getId() - 1;

									optionsPopup.dismiss();
									openMovie(movies.elementAt(tag).movieId);
								}
							});
						}
						Button b = new Button(ShowGuide.this);
						b.setBackgroundResource(R.drawable.popupbutton);
						b.setText(R.string.txtCancel);
						b.setGravity(Gravity.CENTER);
						b.setTextColor(Color.WHITE);
						layout.addView(
								b,
								new LinearLayout.LayoutParams(
										ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 80),
										LinearLayout.LayoutParams.WRAP_CONTENT));
						b.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								optionsPopup.dismiss();
							}
						});
					}
				}
			});			
		}

		// See if this guide has Audio
		audioTracks = GuideAudioQuery.getGuideAudios(guideId);
		if(audioTracks.size()>0) {
			audioButton = (Button)findViewById(R.id.audico);
			audioButton.setVisibility(View.VISIBLE);
			audioButton.setPadding(ScreenDims.dp2px(5),0,0,0);
			audioButton.setBackgroundResource(R.drawable.btnaudio);
			audioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					userInteracted = true;
					resetControls();
					// This text stays until onSourceReady clears it, or until hideAudioPlayer
					// restores the subtitle.
					subtitleView.setText("Loading...");
			      	if(audioTracks.size()==1)
			    	{
			      		activeAudioId = audioTracks.get(0).audioId;
			      		// A single track starts after 250 ms instead of showing a chooser.
			      		new Handler().postDelayed(audioStartTask, 250);
			    	} else {
			    		LayoutInflater layoutInflater = (LayoutInflater) getLayoutInflater();
			    		final LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.popup,
			    				(ViewGroup) findViewById(R.id.Linearlayout));
			    		optionsPopup = new PopupWindow(layout, ScreenDims.DEVICE_DISPLAY_WIDTH_DIP, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			    		optionsPopup.setAnimationStyle(android.R.style.Animation_Dialog);
			    		optionsPopup.showAtLocation(layout, Gravity.BOTTOM, ScreenDims.dp2px(10), 0);
			    		// Adding buttons 
			    		optionsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			    			@Override
			    			public void onDismiss() {
			    				if(activeAudioId==0)
			    					hideAudioPlayer();
			    			}
			    		});
			    		for(int i = 0 ; i<audioTracks.size() ; i++) {
			    			LinearLayout ll = new LinearLayout(ShowGuide.this);

			    			Button b = new Button(ShowGuide.this);
			    			b.setBackgroundResource(R.drawable.popupbutton);
			    			b.setText(audioTracks.get(i).targetTitle);
			    			b.setGravity(Gravity.CENTER);
			    			b.setTextColor(Color.WHITE);
			    			b.setId(i+1);
			    			ll.addView(b);

			    			layout.addView(
			    					ll,
			    					new LinearLayout.LayoutParams(
			    							ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 80),
			    							LinearLayout.LayoutParams.WRAP_CONTENT));
			    			b.setOnClickListener(new View.OnClickListener() {
			    				public void onClick(View v) {
			    					int tag = v.getId() - 1;

			    					// The id is set before dismiss() so that the dismiss listener
			    					// sees a non-zero id and leaves the controls hidden.
			    					activeAudioId = audioTracks.get(tag).audioId;
			    					optionsPopup.dismiss();
			    					resetControls();
			    					// A chosen track starts immediately, without the 250 ms delay
			    					// used for a single track.
			    					audioStartTask.run();
			    				}
			    			});
			    		}
			    		Button b = new Button(ShowGuide.this);
			    		b.setBackgroundResource(R.drawable.popupbutton);
			    		b.setText(R.string.txtCancel);
			    		b.setGravity(Gravity.CENTER);
			    		b.setTextColor(Color.WHITE);
			    		layout.addView(
			    				b,
			    				new LinearLayout.LayoutParams(
			    						ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 80),
			    						LinearLayout.LayoutParams.WRAP_CONTENT));
			    		b.setOnClickListener(new View.OnClickListener() {
			    			public void onClick(View v) {
			    				optionsPopup.dismiss();
			    			}
			    		});
						}
				}
			});
		}	


		// Automatic start always picks the first track and needs at least one. Audio waits 250 ms,
		// and if not set, a requested movie waits 500 ms.
		if(playAudioOnStart) {
			// Schedule automatic playback to continue rendering
			Handler startupHandler = new Handler();
			Log.i(logTag, "Start audio handler");
			activeAudioId = audioTracks.get(0).audioId;
			startupHandler.postDelayed(audioStartTask, 250);
		} else if(playMovieOnStart) {
			// Schedule automatic playback to continue rendering
			Handler startupHandler = new Handler();
			Log.i(logTag, "Start movie handler");
			startupHandler.postDelayed(movieStartTask, 500);
		}

		// See if this guide has photos
		if(PhotoGalleryQueries.hasPhotosForGuide(guideId)) {
			Button photoGallery = (Button)findViewById(R.id.photoco);
			photoGallery.setVisibility(View.VISIBLE);
			photoGallery.setPadding(ScreenDims.dp2px(5),0,0,0);
			photoGallery.setBackgroundResource(R.drawable.btnphotogallery);
			photoGallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPhotoGalleryById(guideId, customTitleBackgroundFile, suppressTitleSubtitle, 
							suppressSubtitleLine, gaGalleryScreenName);
				}
			});
		}

		// Setup Background
		if(guideContent!=null && guideContent.backgroundImageFn!=null)
		{
			backgroundDrawable = 
					GuideImageLoader.scaledFitDrawable(
							imageBitmap, 
							guideContent.backgroundImageFn,
							this);
		}
		if((guideContent!=null && guideContent.backgroundImageFn ==null) || backgroundDrawable == null)
		{
			backgroundDrawable = loadMenuItemDrawable(settings);
		}
		if(backgroundDrawable != null)
			middleLinearLayout.setBackground(backgroundDrawable);
		
		// Hide Guide panel if no subtitle, audio, video or photos
		if((guideSubtitle==null||guideSubtitle.length()==0)&&audioTracks.size()==0&&movies.size()==0&&(!PhotoGalleryQueries.hasPhotosForGuide(guideId)))
		{
			subtitleLayout.setVisibility(View.GONE);
		}
		
		if(tourId!=0 && Macro.getInstance().isMacroActive())
			startTourIfMacroActive();
	}

	@Override
	public void onDestroy() {
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
		// Interrupting only matters while the loader is still fetching the image. A finished
		// thread is left alone.
		if (loaderThread != null && loaderThread.isAlive())
			loaderThread.interrupt();
		super.onDestroy();

	}

	@Override
	public void onPause() {
		// Any non-zero player state is treated as active and stopped. onStop and startTour apply
		// the same check.
		if (audioController.getState() != 0)
			audioController.stop();
		super.onPause();
	}

	/**
	 * Loading is deferred 100 ms. If the user has tapped something by then, the page is not
	 * loaded, so taps made during an automatic movie start lead to closeActivity when the screen
	 * returns.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// postpone 100ms and if user didn't interact, start loading the content
		Runnable postResumeAction = new Runnable() {
			public void run() {
				if (userInteracted==false) {
					try {
						// The state check means only the first resume starts the loader, so the
						// page renders once. Calling start() again would throw
						// IllegalThreadStateException.
						if (loaderThread.getState() == Thread.State.NEW)
							loaderThread.start();
					} catch (Exception e) {
						if (loadingPopup != null) loadingPopup.dismiss();
						Log.e(logTag, "Resume:"+e.toString() );
					}

				} else {
					if(playMovieOnStart)
						closeActivity();
				}
			}
		};
		// Schedule automatic playback to continue rendering
		Handler autoPowerHandler = new Handler();   
		autoPowerHandler.postDelayed(postResumeAction, 100);
	}

	@Override
	public void onStop() {
		
		if (audioController.getState() != 0)
			audioController.stop();

		super.onStop();
	}

	/**
	 * Command names match case-insensitively. intValue indexes the audio or movie list, and
	 * strValue carries a URL or product id. Every branch except an empty showGuideURL ends in a
	 * direct onResume() call, which repeats the delayed loader check.
	 */
	@Override
	public void xcoHTMLCommandExecute(XCOHTMLCommand command) {
		Log.i(logTag, "Execute HTML command:" + command.command);
		if(command.command.equalsIgnoreCase("playAudio"))
		{
			//Go play appropriate audio indexed in command.intValue
			if(audioTracks.size()> command.intValue && activeAudioId==0)
			{
				activeAudioId = audioTracks.get(command.intValue).audioId;
				Log.i(logTag, "Play audioID:" + activeAudioId);
				// Use post delay to let the page load
		      		new Handler().postDelayed(audioStartTask, 250);
			}
		} else if(command.command.equalsIgnoreCase("playMovie"))
		{
			//Go play appropriate movie indexed in command.intValue
			if(movies.size()> command.intValue)
			{
				openMovie(movies.elementAt(command.intValue).movieId);
			}
		} else if(command.command.equalsIgnoreCase("showPhotoGallery"))
		{
			//Go show photo gallery for this guide
			if(PhotoGalleryQueries.hasPhotosForGuide(guideId)) {
				openPhotoGalleryById(guideId, customTitleBackgroundFile, suppressTitleSubtitle, 
						suppressSubtitleLine, gaGalleryScreenName);
			}
		} else if(command.command.equalsIgnoreCase("beginTour"))
		{
			// An intValue of 1 asks the tour list to jump to its first object.
			startTour(command.intValue==1);
		} else if(command.command.equalsIgnoreCase("showTourWayfindMap"))
		{
			// Launch Wayfind map with this tour 
			WayfindLauncher.launchWayfind(this, 0L, tourId, 0L, guideTitle, null);
		} else if(command.command.equalsIgnoreCase("showGuideURL"))
		{
			// Show guide URL
			if(guideInfo.showUrl == null) return;
			// The guide record decides between the in-app ShowWebView screen and an external
			// ACTION_VIEW intent. The same choice applies to showWebPage.
			if(guideInfo.useEmbeddedBrowser)
			{
				// In App Browser
				Intent i = new Intent(this, ShowWebView.class);
				i.putExtra("WebContent", guideInfo.showUrl);
				i.putExtra("NoAnimationOnExit", true);
				startActivity(i);
			} else {
				// External Browser
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(guideInfo.showUrl)));
			}
		} else if(command.command.equalsIgnoreCase("showWebPage"))
		{
			// Show invoked WebPage
			if(command.strValue != null)
			{
				if(guideInfo.useEmbeddedBrowser)
				{
					// In App Browser
					Intent i = new Intent(this, ShowWebView.class);
					i.putExtra("WebContent", command.strValue);
					i.putExtra("NoAnimationOnExit", true);
					startActivity(i);
				} else {
					// External Browser
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(command.strValue)));
				}
			}
		} else if (command.command.equalsIgnoreCase("performInAppPurchase")) {
			Log.i(logTag, "Perform IAP: setup successful:"+(iabHelper != null && iabHelper.setupDone));
			// Purchases are only started once the billing helper exists and has finished setup.
			// The page's WebView is passed along with the product id.
			if (command.strValue != null && iabHelper != null &&
					iabHelper.setupDone) {
				iabHelper.startPurchase(command.strValue, webView);
			}
		} else if (command.command.equalsIgnoreCase("restorePreviousInAppPurchase")) {
			Log.i(logTag, "Restore Previous IAB: setup successful:"+(iabHelper != null && iabHelper.setupDone));
			if (command.strValue != null && iabHelper != null &&
					iabHelper.setupDone) {
				iabHelper.restorePurchase(command.strValue, webView);
			}
		} else if (command.command.equalsIgnoreCase("restorePreviousInAppPurchaseFromiCloud")) {
			Log.i(logTag, "Restore Previous IAB From Cloud: setup successful:"+(iabHelper != null && iabHelper.setupDone));
			if (command.strValue != null && iabHelper != null &&
					iabHelper.setupDone) {
				iabHelper.restorePurchase(command.strValue, webView);
			}
		} else if (command.command.equalsIgnoreCase("iapRestart")) {
			// Re-selects the tab that is already selected.
			syncManager.selectTab(syncManager.selectedIndex);
		} else if (command.command.equalsIgnoreCase("resetInAppPurchase")) {
			// Both reset and force-manual only touch the option expiry when one exists, writing
			// false or true respectively.
			if (SystemSettings.hasOptionExpiry()) {
				SystemSettings.setOptionExpiry(false, null);
			}
			syncManager.selectTab(syncManager.selectedIndex);
		} else if (command.command.equalsIgnoreCase("forceManualInAppPurchase")) {
			if (SystemSettings.hasOptionExpiry())
				SystemSettings.setOptionExpiry(true, null);
			syncManager.selectTab(syncManager.selectedIndex);
		} 
		onResume();
	}
	/**
	 * Runs on the UI thread after the loader. It sizes the middle layout, builds a WebView whose
	 * URL handler sends page commands to this activity, writes the JavaScript include files and
	 * then loads the prepared HTML.
	 */
	Runnable renderTask = new Runnable()  { 
		public void run() 
		{
			webView = null;
			// Render the results!
			try {
				int pageCssWidth;
				
				// Pages not marked for full-page rendering get a fixed 320 CSS pixel width. For
				// example, on a 411 dp wide device the WebView is 320 dp wide and centred by the
				// gravity set below.
				if(guideInfo.androidRenderInFullPage == false)
				{
					pageCssWidth = 320;
				} else {
					pageCssWidth = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP; 
				}
				
				int pageCssHeight = ScreenDims.getPageContentHeightDIP(suppressSubtitleLine, false, true);
			    Log.i(logTag, "HeightDP:" + pageCssHeight);
			    RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)middleLinearLayout.getLayoutParams();	
				relativeParams.height = ScreenDims.dp2px(pageCssHeight);
				// Create a WebView
				webView = new WebViewSupport().getConfiguredWebView(ShowGuide.this, false, true);
				
				XCOHTMLPageURLRequestHandler wvtk = new XCOHTMLPageURLRequestHandler(ShowGuide.this, ShowGuide.this);
				webView.setWebViewClient(wvtk);

				if(guideContent != null)
				{
					String htmlPath = guideContent.prepareHtml(ShowGuide.this, Session.getInstance().getProgramId());
					Session s = Session.getInstance();
					XCOJavascript jsFiles = new XCOJavascript();
						// The include files are written before loadUrl so that the page can read
						// the size, title, option and geofence values when it loads.
						jsFiles.createJavascriptGeneralIncludeFile(ShowGuide.this, guideContent, settings, 
								pageCssHeight, pageCssWidth, 
								guideTitle, guideSubtitle, SystemSettings.isOptionSelected(), s.geofenceState);
					
					// Get IAP values out to Javascript
					jsFiles.createJavascriptIAPValuesIncludeFile(guideContent, settings, s.geofenceState);
					
					webView.loadUrl("file://"+htmlPath);
				}
								
				middleLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				middleLinearLayout.addView(webView,new LinearLayout.LayoutParams(ScreenDims.dp2px(pageCssWidth), LinearLayout.LayoutParams.MATCH_PARENT));
				
				
			} catch (Exception e) {
				// Errors are only logged. The loading popup is dismissed whether or not rendering
				// succeeded.
				Log.e(logTag, "Rendering HTML content exception:"+e.getMessage() );
				e.printStackTrace();
			}
			// Hide the modal style screen dimmer/loading notification
			if (loadingPopup != null) loadingPopup.dismiss();
		} 
	}; 
}
