/*
 * Builds the shared page frame that the app's screens run on: title bar, subtitle area, middle
 * content area and back button, all taken from the base layout during onCreate. Intent extras can
 * change the title display flags, or send the activity straight into movie or audio playback
 * instead of building the page. Gallery launches gather image file names and captions and check
 * for local copies; they start the gallery intent at once or after a download, and galleryIntent
 * and imagePaths carry state between those two steps. Banners are chosen for the screen, placed at
 * the bottom and can refresh every 15 seconds until onDestroy. A Google API client is connected in
 * onCreate; fused location updates start once it connects, stop on pause and restart on resume,
 * and each fix is stored in the session.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.welvelia.assets.BaseImageTarget;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.assets.ImageLoader;
import com.welvelia.assets.ViewBitmapTarget;
import com.welvelia.activities.common.AutoResizeTextView;
import com.welvelia.activities.common.BannerSupport;
import com.welvelia.activities.common.MiscFormatter;
import com.welvelia.activities.common.OnAssetDownloadCompleteListener;
import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.ActionBarTheme;
import com.welvelia.activities.controls.AudioPlaybackController;
import com.welvelia.activities.controls.MoviePlaybackController;
import com.welvelia.activities.mza.ObjectDetailView;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.EventKeys;
import com.welvelia.content.db.Guide;
import com.welvelia.model.PageItem;
import com.welvelia.model.PoiDetails;
import com.welvelia.model.Session;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.DateUtils2;
import com.welvelia.content.db.ObjectDao;
import com.welvelia.content.db.PhotoGalleryQueries;
import com.welvelia.edgellhtf.R;
import com.welvelia.location.LocationHelper;
import com.welvelia.location.PlayServicesHelper;
import com.welvelia.utilities.AnalyticsTracker;
import com.welvelia.utilities.KeyValue;
import com.welvelia.utilities.PermissionHelper;

import java.util.ArrayList;

public class Base extends BaseRefreshActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener, OnAssetDownloadCompleteListener
{
	private static final String LOG_TAG = Base.class.getSimpleName();

	/**
	 * Read in onCreate to set the fullscreen window flag and again when a banner is positioned;
	 * applyOptions can set it, but it only affects the window if set before onCreate reaches that
	 * check.
	 */
	protected boolean hideStatusBar = false;
	/**
	 * Set by applyOptions. In mode 1, onCreate pulls the middle layout up with a negative top
	 * margin and applyTransparentNavBar raises the title bar's elevation.
	 */
	protected int navBarMode = 0; // 0=Normal 1=Transparent 2=Hidden
	/**
	 * Loaded from the "SuppressTitleSubtitleText" extra and handed to MiscFormatter when
	 * formatting both the title and the subtitle.
	 */
	protected boolean suppressTitleSubtitle = false;
	/**
	 * Loaded from the "SuppressSubtitleLine" extra. It decides whether the subtitle area gets a
	 * background or is hidden, and changes the height used for the transparent-nav-bar margin in
	 * onCreate.
	 */
	protected boolean suppressSubtitleLine = false;
	
	/**
	 * When true, onCreate stretches the middle linear layout to MATCH_PARENT height; it must be
	 * set before onCreate runs.
	 */
	protected boolean fullHeightContent;

	/**
	 * Loaded from the "CustomTitleBackgroundImageFN" extra and applied by onCreate; null makes the
	 * background code fall back to settings.fallbackText.
	 */
	public String customTitleBackgroundFile = null;

	RelativeLayout.LayoutParams layoutParams;
	
	protected LinearLayout pageLinearLayout;
	protected FrameLayout pageFrameLayout;

	protected RelativeLayout titleLayout;
	protected AutoResizeTextView titleView;
	protected RelativeLayout middleLayout;
	protected ImageView middleBackgroundImage;
	
	protected RelativeLayout subtitleLayout;
	protected TextView subtitleView;

	protected LinearLayout middleLinearLayout;
	
	protected Button backButton;
	
	/**
	 * Both colors are copied from settings in onCreate and are not changed again in this class.
	 */
	public int backgroundColor;
	public int accentColor;
	
	/**
	 * Reported as the screen name on every resume and passed as the screen name when an object
	 * gallery is opened.
	 */
	protected String pageName;

	protected int pageSize;
	
	/**
	 * Created on first use by showProgressDialog and reused afterwards, so one dialog instance
	 * serves the whole activity.
	 */
	protected ProgressDialog progressDialog;

	/**
	 * May be null after creation in onCreate; every later use checks for null and for a live
	 * connection first.
	 */
	protected GoogleApiClient apiClient;
	
	/**
	 * Parallel lists filled by startGallery, where index i of captions belongs to index i of
	 * imagePaths; imagePaths is read again when a download completes.
	 */
	public ArrayList<String> imagePaths = null;
	public ArrayList<String> captions = null;

	/**
	 * Built by startGallery and launched by onPlaybackStopped, either at once or from
	 * onAssetDownloadComplete after a download.
	 */
	private Intent galleryIntent;

	/**
	 * bannerAllowed and bannerId are the arguments that loadBanner and refreshBanner forward to
	 * the banner selection.
	 */
	protected boolean bannerAllowed = false;
	protected boolean bannerShown = false;
	protected long bannerId = 0;
	/**
	 * currentBanner is the latest banner selected; shownBanner is the one last rendered.
	 * onSourceReady compares the two by reference, so it redraws only when a different object is
	 * selected.
	 */
	protected PageItem currentBanner = null;
	protected PageItem shownBanner = null;
	private RelativeLayout bannerBottomLayout;
	/**
	 * Created lazily by the banner code; onDestroy removes all of its callbacks and messages.
	 */
	private Handler bannerHandler;      // Handler for refreshing my Banner

	/**
	 * closeActivity plays the slide-out animation only while this is true.
	 */
	protected boolean useExitTransition = true;

	/**
	 * Every ViewBitmapTarget created for a background load is added here; onDestroy clears the
	 * list.
	 */
	protected ArrayList<BaseImageTarget> backgroundLoaders = new ArrayList<>();

	/**
	 * When set, its LED background is updated on every location fix.
	 */
	protected ImageView locationImage = null;
	
	/**
	 * Passed negated to the content-height calculation that places the bottom banner.
	 */
	protected boolean showNavBarPadding = false;

	/**
	 * startGallery fires off the main part of the gallery starting with downloading the assets
	 * that are required if necessary.  Once all the assets are in place (or if they were already in place)
	 * the playback of the PhotoGallery (or PhotoPuzzle) will start.
	 *
	 * @param guideItemID Guide ID if called from Guide.
	 * @param title Title to display.
	 * @param subtitle Subtitle to display.
	 * @param customTitleBackground Background file name.
	 * @param suppressTitleSubtitle Whether or not to show title.
	 * @param suppressSubtitleLine Whether or not to show the thin line below subtitle.
	 * @param backgroundImages Which background images to load and display.
	 * @param startSlideShow Whether or not to play the slide show.
	 * @param overrideSlideShowDelay How long to wait between images.
	 * @param usePuzzle Use PhotoPuzzle or regular PhotoGallery when displaying thumbnails w/captions.
	 */
	private void startGallery(long guideItemID, String title, String subtitle, String customTitleBackground, boolean suppressTitleSubtitle,
								boolean suppressSubtitleLine, KeyValue[][] backgroundImages, boolean startSlideShow, boolean onlyAllowFlickThru,
								double overrideSlideShowDelay, boolean usePuzzle, String options, boolean startAtImage, int startAtImageID,
								String screenName)
	{
		// Fresh lists on every call, so a previous gallery's paths and captions are replaced, not
		// appended to.
		imagePaths = new ArrayList<>(10);
		captions = new ArrayList<>(10);

		// The cap comes from a config string; a non-numeric value makes parseInt throw
		// NumberFormatException. The cap counts rows examined, not images kept: with a cap of 3
		// and rows [null file, a, b, c], only a and b are kept.
		int maxAllowed = Integer.parseInt(appState.config.getMaxGalleryImageCount());

		if (backgroundImages != null) {
			for (int i = 0; i < backgroundImages.length && i < maxAllowed; i++) {
				// Column 0 holds the file name and column 1 the caption. A row without a file is
				// skipped whole, while a missing caption is stored as null so both lists stay
				// aligned.
				if (backgroundImages[i][0].value != null) {
					String imageFN = backgroundImages[i][0].value.toString();
					String caption = null;
					if (backgroundImages[i][1].value != null)
						caption = backgroundImages[i][1].value.toString();
					imagePaths.add(imageFN);
					captions.add(caption);
				}
			}
		}
				
		ArrayList<String> localPaths = null;

		ImageAssetLoader assetLoader = new ImageAssetLoader(this);
		
		galleryIntent = new Intent();
		
		// usePuzzle picks the target screen; each branch below adds only the extras that screen
		// reads.
		galleryIntent.setClass(getApplicationContext(), usePuzzle ? PhotoPuzzle.class: PhotoGallery.class);

		galleryIntent.putExtra("Title" , title);
		galleryIntent.putExtra("Subtitle", subtitle);
		galleryIntent.putExtra("CustomTitleBackgroundImageFN", customTitleBackground);
		galleryIntent.putExtra("SuppressTitleSubtitleText", suppressTitleSubtitle);
		galleryIntent.putExtra("SuppressSubtitleLine", suppressSubtitleLine);
		galleryIntent.putExtra("Captions", captions);
		galleryIntent.putExtra("GAScreenName", screenName);

		if (options != null)
			galleryIntent.putExtra("Options", options);

		// Slideshow and start-position extras go only to the regular gallery; the puzzle gets the
		// menu item ID instead.
		if (!usePuzzle) {
			galleryIntent.putExtra("StartSlideShow", startSlideShow);
			galleryIntent.putExtra("OnlyAllowFlickThru", onlyAllowFlickThru);
			galleryIntent.putExtra("OverrideSlideShowDelay", overrideSlideShowDelay);
			galleryIntent.putExtra("StartAtImage", startAtImage);
			galleryIntent.putExtra("ImagePositionToStartAt", startAtImageID);
		} else {
			galleryIntent.putExtra("MenuItemID", guideItemID);
		}
				
		if (imagePaths != null) {
			// A null result sends control to downloadFiles, with this activity as the context and
			// completion listener. The gallery then starts from onAssetDownloadComplete, and the
			// early return keeps it from starting twice.
			localPaths = assetLoader.getFiles(imagePaths, true);

			//-----------------------------------------------------------------------------------------
			// If we don't have all the images, then get the assets and start the gallery afterwards
			//-----------------------------------------------------------------------------------------
			if (localPaths == null) {
				assetLoader.downloadFiles(imagePaths, false, this, this);
				return;
			}
		}

		//-----------------------------------------------------------------------------------------
		// We have all the assets in place so we can start the gallery
		//-----------------------------------------------------------------------------------------
		galleryIntent.putExtra("ImagePaths", localPaths);

		// Reached only when every image was already local; it simply launches galleryIntent.
		onPlaybackStopped();
	}
	
	/**
	 * Each run selects a banner with impact banners enabled and ID 0, shows it through
	 * onSourceReady, and reposts itself 15000 ms later. The loop repeats until onDestroy clears
	 * the handler or showBannerIfAvailable removes it.
	 */
	Runnable bannerRefresher = new Runnable() {
		@Override
		public void run() {
			currentBanner = new BannerSupport().getBannerForCurrentScreen(true, 0);
			onSourceReady();
			if (bannerHandler == null)
				bannerHandler = new Handler();
			bannerHandler.postDelayed(bannerRefresher, 15*1000);
		}		
	};  
	
	/**
	 * Handles three cases: no banner hides the bottom area and reports false to the hook; a banner
	 * object different from shownBanner is positioned, rendered, logged and tracked; the same
	 * object again leaves the screen unchanged.
	 */
	private void onSourceReady()
	{
		Log.i(LOG_TAG, "Show Banner");
		//locate the banner
		bannerBottomLayout = (RelativeLayout) findViewById(R.id.rlBannerBottom);
		//don't show banner if no info
		if(currentBanner == null){
			Log.i(LOG_TAG, "my Banner, set visibility to gone");
			bannerBottomLayout.setVisibility(View.GONE);
			onBannerVisibilityChanged(false);
			bannerShown = false;
		}else if (shownBanner == null || currentBanner != shownBanner) {
			
			// The page content height in pixels becomes the banner's top margin, so the banner
			// sits just below the content area.
			int screenHeight = ScreenDims.getPageContentHeightPX(hideStatusBar,
										navBarMode, suppressSubtitleLine, true, !showNavBarPadding);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bannerBottomLayout.getLayoutParams();
			params.setMargins(0, screenHeight, 0, 0) ; //substitute parameters for left, top, right, bottom

			BannerSupport.showBanner(this, currentBanner, bannerBottomLayout);

			// A view response and an analytics event are recorded each time a different banner
			// object is rendered, including after a refresh that picks a new one.
			CustomerResponseStore
					.saveResponse(EventKeys.BANNER_VIEW_KEY,Long.toString(currentBanner.bannerId));

			AnalyticsTracker.sendEvent(this, settings, "Banner", "View", currentBanner.title, 0L);

			shownBanner = currentBanner;
			
			// The listener reads currentBanner when it is tapped, so a tap opens whatever banner
			// is current at that moment.
			if(currentBanner.hasData()){
				bannerBottomLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BannerSupport.showClickThru(Base.this, settings, currentBanner);
					}
				});
			}

			// After BannerSupport has rendered into the layout, any background is cleared to
			// transparent and the area is made visible.
			bannerBottomLayout = (RelativeLayout) findViewById(R.id.rlBannerBottom);
			bannerBottomLayout.setBackground(null);
			bannerBottomLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			bannerBottomLayout.setVisibility(View.VISIBLE);
			onBannerVisibilityChanged(true);
			bannerShown = true;
		}
	}

	protected void setTitleLines(int n){
		titleView.setLines(n); 
	}
	
	/**
	 * Set the title text to be shown in the title bar
	 */
	public void setTitleText(String title) {
		// A null title is ignored, which keeps the previous text and activityName. resetTextSize
		// lets the auto-resizing view size itself again for the new text.
		if (title != null) {
			activityName = title;
			titleView.setText(title);
			titleView.resetTextSize();
		}
	}
	
	/**
	 * Set the title text to be shown in the title bar
	 * @param textSize - Original text size
	 */
	protected AutoResizeTextView setTitle4(String title, int textSize) {
		// Same as setTitle3 limited to one line.
		return setTitle3(title, textSize, 1);
	}

	/**
	 * Same as setTitle4 with a text size of 0.
	 */
	protected AutoResizeTextView setTitle2(String title) {
		return setTitle3(title, 0, 1);
	}
	
	/**
	 * Set title text to displayed with options to set font size and maximum lines
	 */
	protected AutoResizeTextView setTitle3(String title, int textSize, int maxlines) {
		Log.e(LOG_TAG, "Show Title:" + title);
		// Unlike setTitleText, activityName is updated here even when the title is null.
		activityName = title;
	
		titleView = (AutoResizeTextView)findViewById(R.id.baseTitleARTV);

		new MiscFormatter().formatTitle(titleView, title, suppressTitleSubtitle, textSize, maxlines, settings.activeFlow);

		return titleView;
	}

	/**
	 * A null file falls back to settings.fallbackText as the file name, and only when that is also
	 * null are plain bgColor fills used. Each loader is kept in backgroundLoaders.
	 */
	protected void setTitleAndSubtitleBackground(String backgroundImageFile,
			RelativeLayout titleAndSubtitleLayout, RelativeLayout titleLayout,
			boolean suppressSubtitleLine) {
		
		if (backgroundImageFile == null)
			backgroundImageFile =  settings.fallbackText;

		if (backgroundImageFile != null) {
			ViewBitmapTarget loader = new ViewBitmapTarget(this, titleAndSubtitleLayout);
			backgroundLoaders.add(loader);
			ImageLoader.loadBackground(this, backgroundImageFile, settings, loader);

			// The second layout gets the same image only while the suppressSubtitleLine field is
			// false; when it is true, that layout is hidden instead.
			if (!this.suppressSubtitleLine) {
				loader = new ViewBitmapTarget(this, titleLayout);
				backgroundLoaders.add(loader);
				ImageLoader.loadBackgroundOrHide(this, backgroundImageFile, settings, this.suppressSubtitleLine, loader);
			}

			if (this.suppressSubtitleLine)
				titleLayout.setVisibility(View.GONE);
		} else {
			titleAndSubtitleLayout.setBackgroundColor(settings.bgColor);
			if (!this.suppressSubtitleLine) {
				titleLayout.setBackgroundColor(settings.bgColor);
			}
		}
	}

	/**
	 * Set background image for main layout and subtitle (if applicable)
	 * @param backgroundImageFile file name of background image to be set
	 */
	public void setBackgroundImage(String backgroundImageFile) {
		// The title bar is passed as the first layout and the subtitle area as the second, so the
		// subtitle area shares the image or is hidden, depending on suppressSubtitleLine.
		setTitleAndSubtitleBackground(backgroundImageFile, titleLayout, subtitleLayout, suppressSubtitleLine);
	}

	/**
	 * Set background image for given layout or set to default if not applied
	 */
	protected void setLayoutBackground(String backgroundImageFile, RelativeLayout layout) {
		
		// Uses the same fallback order as the title background: the given file, then
		// settings.fallbackText, then a bgColor fill.
		if (backgroundImageFile == null)
			backgroundImageFile =  settings.fallbackText;

		if (backgroundImageFile != null) {
			ViewBitmapTarget loader = new ViewBitmapTarget(this, layout, true);
			backgroundLoaders.add(loader);
			ImageLoader.loadIntoBackground(this, backgroundImageFile, loader);
		} else {
			layout.setBackgroundColor(settings.bgColor);
		}
	}

	/**
	 * Set the subtitle text to be shown in the subtitle area
	 */
	public TextView setSubtitle(String subtitle) {
		// Whether the subtitle is shown follows suppressTitleSubtitle, which is checked inside
		// MiscFormatter.
		new MiscFormatter().formatSubtitle(subtitleView, subtitle, suppressTitleSubtitle, settings.activeFlow);
		return subtitleView;
	}

	protected TextView setShortSubtitle(String subtitle){
		// Subtitles longer than 35 characters are cut to their first 11 plus "..", so a
		// 40-character text becomes 13 characters, while one of 12 to 35 characters is kept whole.
		// A null subtitle throws here.
		if(subtitle.length()>35)
			subtitle = subtitle.substring(0, 11)+"..";
		return setSubtitle(subtitle);
	}
	
	protected TextView hideSubtitle() {
		// Hides only the text; hideSubtitleLayout below hides the whole subtitle area.
		subtitleView.setVisibility(View.GONE);
		return subtitleView;
	}

	protected RelativeLayout hideSubtitleLayout() {
		subtitleLayout.setVisibility(View.GONE);
		return subtitleLayout;
	}
	
	/**
	 * Adjusts the title bar for the transparent NavBar option
	 */
	protected void applyTransparentNavBar() {
		// Only in mode 1, where onCreate has pulled the middle layout under the title bar, is the
		// title bar raised so it is drawn above that content.
		if (navBarMode == 1)
			ViewCompat.setElevation(titleLayout, 1.0f);
	}
	
	/**
	 * Opens the video player with the movie provided by movieID
	 * @param movieID id of movie to play
	 */
	public void openMovie(long movieID) {
		new MoviePlaybackController(this, movieID, false).startPlayback();
	}

	/**
	 * Opens the audio player with the audio provided by audioID
	 * @param audioID id of audio to play
	 * @param backgroundImageFN backgroundImageFN to display during audio playback
	 */
	public void openAudio(long audioID, String backgroundImageFN) {
		new AudioPlaybackController(this, audioID, backgroundImageFN, false).startNativePlayback();
	}
	
	/**
	 * Looks up the menu item's images and opens the puzzle variant with that menu item ID; the
	 * slideshow and start-position arguments are fixed because the puzzle branch ignores them.
	 */
	public void openMediaGallery (long guideItemID, String title, String subtitle, String customTitleBackground, 
			boolean suppressTitleSubtitle, boolean suppressSubtitleLine, String options, String screenName) {
		final KeyValue[][] backgroundImages  = PhotoGalleryQueries.getMenuItemImages(guideItemID);
		startGallery(guideItemID, title, subtitle, customTitleBackground, suppressTitleSubtitle, 
				suppressSubtitleLine, backgroundImages, false, false, 0.0, true, options, false, 0, screenName);
	}

	/**
	 * The menu item ID is used only to look up images; openGallery then starts the regular gallery
	 * with an ID of 0.
	 */
	public void openGalleryWithOptions (long guideItemID, String title, String subtitle, String customTitleBackground, 
			boolean suppressTitleSubtitle, boolean suppressSubtitleLine, 
			boolean startSlideShow, boolean onlyAllowFlickThru, double overrideSlideShowDelay, String screenName) {
		final KeyValue[][] backgroundImages  = PhotoGalleryQueries.getMenuItemImages(guideItemID);
		openGallery(title, subtitle, customTitleBackground, suppressTitleSubtitle, 
				suppressSubtitleLine, backgroundImages, startSlideShow, onlyAllowFlickThru, overrideSlideShowDelay, screenName);
	}

	public void openGallery(String title, String subtitle, String customTitleBackgroundImageFN, 
			boolean suppressTitleSubtitle, boolean suppressSubtitleLine, KeyValue[][] backgroundImages, 
			boolean startSlideShow, boolean onlyAllowFlickThru, double overrideSlideShowDelay, String screenName) {
		// Regular gallery with no options, starting at the first image.
		startGallery(0, title, subtitle, customTitleBackgroundImageFN, suppressTitleSubtitle, 
				suppressSubtitleLine, backgroundImages, startSlideShow, onlyAllowFlickThru, overrideSlideShowDelay, false, null, false, 0, screenName);
	}
	
	protected boolean showBannerForScreen(boolean impactBannerEnabled, long impactBannerId) {
		// Only selects a banner and stores it in currentBanner as a side effect; nothing is shown.
		// Returns true when a banner was found.
		currentBanner = (new BannerSupport()).getBannerForCurrentScreen(impactBannerEnabled, impactBannerId);
		return (currentBanner != null) ? true : false;  
	}
	
	/**
	 * Opens the detail view with the default transition
	 */
	public void openObjectDetailDefault(long objectID) {
		openObjectDetail(objectID, false);
	}
	
	/**
	 * Opens the detail view
	 * 
	 * @param clearBackStack If true, no slide transition is applied.
	 */
	public void openObjectDetail(long objectId, boolean clearBackStack) {
		Intent intent;
		
		// The flag only decides whether the slide animation runs; the intent carries just
		// ObjectID.
		intent = new Intent(this, ObjectDetailView.class);
		intent.putExtra("ObjectID", objectId);
		
		startActivity(intent);
		if(!clearBackStack)
			overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	/**
	 * Opens the object image gallery
	 */
	public void openObjectGallery(long objectId, boolean startAtImageID, int startAtId) {

		final KeyValue[][] backgroundRows = PhotoGalleryQueries.getObjectImages(objectId);
		// An objectId of 0 after loading means no gallery opens. Object galleries always suppress
		// the subtitle line and use pageName as the screen name.
		final PoiDetails obj = new ObjectDao(objectId);
		
		if (obj.objectId != 0) {
			startGallery(0, obj.targetTitle, obj.subtitle, obj.customTitleBackgroundImageFn, obj.suppressPageTitleText, true, backgroundRows,
					obj.startSlideShow, obj.onlyAllowFlickThru, obj.overrideSlideShowDelay,
					false, null, startAtImageID, startAtId, pageName);
		}
	}

	/**
	 * Opens the photo gallery for the guide section that matches the id
	 *
	 * @param guideId Id from the Guide table.
	 * @param overlayCaption Custom title background image file name for the gallery.
	 * @param suppressTitleSubtitle Whether or not to show title.
	 * @param suppressSubtitleLine Whether or not to show the thin line below subtitle.
	 */
	public void openPhotoGalleryById(long guideId, String overlayCaption,
									boolean suppressTitleSubtitle, boolean suppressSubtitleLine,
									String screenName)
	{
		KeyValue[][] backgroundRows = PhotoGalleryQueries.getGuideImages(guideId);
		// A guideId of 0 after loading means nothing opens. The guide's title and description
		// become the gallery's title and subtitle, and overlayCaption is passed as the custom
		// title background file.
		Guide guideSection = new Guide(guideId);

		if (guideSection.guideId != 0) {
			openGallery(guideSection.targetTitle, guideSection.targetDescription, overlayCaption,
					suppressTitleSubtitle, suppressSubtitleLine,
					backgroundRows, guideSection.startSlideShow, guideSection.onlyAllowFlickThru,
					guideSection.overrideSlideShowDelay, screenName);
		}
	}

	public void showMessageDialog(final Activity ctx, final String title, final String message) {

        // The thread only posts back to ctx's UI thread, so the dialog is built there, with this
        // activity as its context rather than ctx; its single OK button dismisses it.
        Thread t1 = new Thread() {
            @Override
            public void run() {
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	AlertDialog ad = new AlertDialog.Builder(Base.this).create();

						ad.setTitle(title);
						ad.setMessage(message);

						ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.Ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										ad.dismiss();
									}
								});

						ad.setIcon(R.drawable.android_app_icon);
						ad.show();
                    }
                });
            }
        };
        t1.start();
    }

	public void showErrorDialog(final Activity ctx, final String title, final String message) {

        Thread t1 = new Thread() {
            @Override
            public void run() {
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	AlertDialog ad = new AlertDialog.Builder(Base.this).create();

						// Same as showMessageDialog except that " Error" is appended to the title,
						// so "Upload" becomes "Upload Error".
						ad.setTitle(title + " Error");
						ad.setMessage(message);

						ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.Ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										ad.dismiss();
									}
								});

						ad.setIcon(R.drawable.android_app_icon);
						ad.show();
                    }
                });
            }
        };
        t1.start();
    }
	
	/**
	 * Returns true only when a non-blank banner is selected and onSourceReady leaves bannerShown
	 * true. If the same banner object is selected again, the earlier bannerShown value is
	 * returned. A blank banner hides nothing and returns false.
	 */
	protected boolean showBannerIfAvailable(boolean myShowBanner, long myBannerID) {

		Log.d(LOG_TAG, "myShowBanner:" + myShowBanner + " myBannerID:" + myBannerID);
		
		showBannerForScreen(myShowBanner, myBannerID);
		
        if(currentBanner == null){
          Log.d(LOG_TAG, "No banners to show");
        } else if(currentBanner.blank){
        	Log.d(LOG_TAG, "Banner Blank, do not show");
        }else {
        	onSourceReady();
        	
        	// Auto-refresh runs only when banners are enabled with no fixed ID; removing pending
        	// callbacks first keeps repeated calls from stacking several refresh loops.
        	if(myShowBanner == true && myBannerID == 0){
        		if (bannerHandler == null)
        			bannerHandler = new Handler();
        		bannerHandler.removeCallbacks(bannerRefresher);
        		bannerHandler.postDelayed(bannerRefresher, 15*1000);
        	}
        	        	
        	return bannerShown;
        }
        return false;
	}
	
	protected void applyOptions(Options options) {
		
		// Null options leave every flag unchanged. Otherwise navBarMode restarts at 0,
		// SuppressNavBar gives 2, and a NavBar text of "Hide" or "Transparent" (any case)
		// overrides that. For example, SuppressNavBar true with NavBar "Transparent" ends at 1,
		// while any other NavBar text keeps the earlier result.
		if (options != null) {
			hideStatusBar = options.getBooleanValue("HideStatusBar");
			
			navBarMode = 0; //0=Normal 1=Transparent 2=Hidden
			
			if (options.getBooleanValue("SuppressNavBar"))
				navBarMode = 2;
			
			String navBar = options.getStringValue("NavBar");
			
			if (navBar != null) {
				if (navBar.equalsIgnoreCase("Hide"))
					navBarMode = 2;
				
				else if (navBar.equalsIgnoreCase("Transparent"))
					navBarMode = 1;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Close this page if the activity cannot be created
		try {super.onCreate(savedInstanceState);} catch (Exception e) {e.printStackTrace(); finish(); return;}

		
		if (hideStatusBar)
			getWindow().setFlags(

			WindowManager.LayoutParams.FLAG_FULLSCREEN,

			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		apiClient = PlayServicesHelper.createApiClient(this, this, this);

		if (apiClient != null) {
			apiClient.connect();
		}

		// Only keys that are present override the fields, so values set before onCreate survive
		// when an extra is missing.
		Bundle params = getIntent().getExtras();
		String playMedia = null;

		if(params != null){

			if(params.containsKey("SuppressTitleSubtitleText")) {
				suppressTitleSubtitle = params.getBoolean("SuppressTitleSubtitleText");
			}

			if(params.containsKey("SuppressSubtitleLine")) {
				suppressSubtitleLine = params.getBoolean("SuppressSubtitleLine");
			}

			if(params.containsKey("CustomTitleBackgroundImageFN")) {
				customTitleBackgroundFile = params.getString("CustomTitleBackgroundImageFN");
			}

			playMedia = params.getString("PlayMedia");
		}

		Log.e(LOG_TAG, "**************** Timing Tag - Start Base " + DateUtils2.nowIso() + " *************************");
		
		setContentView(R.layout.base);		
		
		pageFrameLayout = (FrameLayout)findViewById(R.id.basePageFrameLayout);
		pageLinearLayout = (LinearLayout)findViewById(R.id.basePageLinearLayout);

		titleLayout = (RelativeLayout)findViewById(R.id.baseTitleRL);
		middleBackgroundImage = (ImageView)findViewById(R.id.baseMiddleBackgroundIV);
		subtitleLayout = (RelativeLayout)findViewById(R.id.baseSubtitleRL);
		middleLayout = (RelativeLayout)findViewById(R.id.baseMiddleRL);
		middleLinearLayout = (LinearLayout)findViewById(R.id.baseMiddleLL);
		
		// Clears any children the layout already holds, so the page fills the middle area from
		// empty.
		if (middleLinearLayout.getChildCount() != 0) {
			middleLinearLayout.removeAllViews();
		}

		if(fullHeightContent){
			middleLinearLayout.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
		}
		
		titleView = (AutoResizeTextView)findViewById(R.id.baseTitleARTV);
		subtitleView = (TextView)findViewById(R.id.baseSubtitleTV);

		backgroundColor = settings.bgColor;
		accentColor = settings.accentColor;

		// Play the requested media directly
		if (playMedia != null) {
			
			if (playMedia.equalsIgnoreCase("movie")) {
				// The extras are known to be non-null here because playMedia was read from them.
				long movieID = getIntent().getExtras().getLong("MovieID");
				MoviePlaybackController moviePlayer = new MoviePlaybackController(this, movieID, true);
				moviePlayer.startPlayback();
				return;
			}
			
			if (playMedia.equalsIgnoreCase("audio")) {
				long audioID = getIntent().getExtras().getLong("AudioID");
				String backgroundImageFN = getIntent().getExtras().getString("AudioBGIFN");
				AudioPlaybackController audioPlayer = new AudioPlaybackController(this, audioID, backgroundImageFN, true);
				audioPlayer.startNativePlayback();
				return;
			}
		}
		
		setBackgroundImage(customTitleBackgroundFile);
		
		if (navBarMode == 1) {
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)middleLayout.getLayoutParams();
			
			// 80 dp with the subtitle line, or 44 dp without it, converted to pixels and negated
			// to pull the middle content up.
			int dpHeight = (suppressSubtitleLine ? 0 : 36) + 44;
			
			params1.topMargin = ScreenDims.dp2px(dpHeight) * -1;
			
		}		

		backButton = (Button)findViewById(R.id.baseBackBtn);
		backButton.setBackgroundResource(ActionBarTheme.getBackIconResId());
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				closeActivity();
			}
		});

	}

	@Override
	protected void onDestroy()
	{
		
		//screen destroyed, kill handler
		if(bannerHandler!=null){
			// Passing null removes every pending refresh run, which ends the banner loop started
			// by showBannerIfAvailable.
			bannerHandler.removeCallbacksAndMessages (null);
		}

		backgroundLoaders.clear();

		if(apiClient!=null && apiClient.isConnected()){
			apiClient.disconnect();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		// Resume restarts the updates only if the client is already connected; otherwise
		// onConnected starts them.
		stopLocationUpdates();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		Log.i(LOG_TAG, "Resume:" + pageName + " ClassName:" + this.getLocalClassName());

		AnalyticsTracker.sendScreenView(this, settings, pageName);    

		if (apiClient != null && apiClient.isConnected()) {
			startLocationUpdates();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(LOG_TAG, "GoogleApiClient connected");
		// Updates start here only when the permission check returns 1.
		if(PermissionHelper.checkPermission(this, 3) == 1)
		{
			startLocationUpdates();
		}
	}

	/**
	 * Does nothing unless location is enabled in settings and the client is connected. A
	 * SecurityException from the request is logged rather than thrown.
	 */
	protected void startLocationUpdates() {
		if (settings.locationEnabled == true) {
			Log.i(LOG_TAG, "Start Location Updates");
			
			if (apiClient != null && apiClient.isConnected()) {

				try {
	            	LocationRequest locationRequest = LocationHelper.createBalancedRequest();
					LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
				} catch (SecurityException e) {
					Log.e(LOG_TAG, "Security Exception (Location Permissions:" + e.getLocalizedMessage());
				}
	        }
		}
	}
	
	protected void stopLocationUpdates() {
		if (apiClient != null && apiClient.isConnected())
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(LOG_TAG, "GoogleApiClient connection has been suspend");
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(LOG_TAG, "GoogleApiClient connection has failed");
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		Log.i(LOG_TAG, "On location changed:" + location.getLatitude() + "," + location.getLongitude());
		
		// Latitude is stored as BaseX and longitude as BaseY, then the geofence state is refreshed
		// from the settings.
		Session.getInstance().setBaseX(location.getLatitude());
		Session.getInstance().setBaseY(location.getLongitude());
		
		LocationHelper.updateGeofenceState(settings);
		
		if (locationImage != null) {
			LocationHelper.setLedBackground(locationImage);
		}
	}
	
	/*
	 * Closes the activity, hiding the soft keyboard first
	 */
	protected void closeActivity(){
		
		// The global back flag is set before finishing. The keyboard is hidden through the focused
		// view's window token, which is available only while a view has focus.
		DeviceInfo.backPressed = true;
		View currentFocused = getCurrentFocus();
		if (currentFocused != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(currentFocused.getWindowToken(), 0);
		}
		finish();
		if(useExitTransition)
			overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
	}
	
	public ProgressDialog getProgressDialog(){
		return progressDialog;
	}
	
	public void dismissProgressDialog(){
		if(progressDialog!=null)
			progressDialog.dismiss();
	}
	
	public void showProgressDialog(String msg){
		// Any dialog that is showing is dismissed and the same instance is reused. A given message
		// is padded with a space on each side; null shows the loading string. The back key can
		// cancel it.
		if(progressDialog!=null)
			progressDialog.dismiss();
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this,
					R.style.ProgressDialog);
		}
		if(msg!=null)
			progressDialog.setMessage(" " + msg + " ");
		else
			progressDialog.setMessage(getResources().getString(R.string.strLoading));
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	public void showProgress(int resourceId){
		showProgressDialog(getResources().getString(resourceId));
	}
	
	// On completion of download of items from background gallery, we now play the gallery
	// with the assets we just downloaded.
	@Override
	public void onAssetDownloadComplete(int attemptCount, String assetFilePaths) {
		// The local files are checked again after the download. The gallery is launched in either
		// case, and when the check still returns null the intent carries no ImagePaths extra.
		ImageAssetLoader assetLoader = new ImageAssetLoader(this);
		ArrayList<String> localPaths = assetLoader.getFiles(imagePaths, true);

		if(localPaths != null)
			galleryIntent.putExtra("ImagePaths", localPaths);

		onPlaybackStopped();
	}
	
	/**
	 * Requires startGallery to have built galleryIntent first.
	 */
	private void onPlaybackStopped() {
		startActivity(galleryIntent);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	public void hideBackButton(){
		// Both back-button methods need onCreate to have set up the normal page, not one of the
		// direct playback paths.
		backButton.setVisibility(View.GONE);
	}

	public void showBackButton(){
		backButton.setVisibility(View.VISIBLE);
	}
	
	protected void hideBanners(){
		//locate the banner
		RelativeLayout myBannerTopLayoutK = (RelativeLayout) findViewById(R.id.rlBannerTop);
		RelativeLayout myBannerBottomLayoutK = (RelativeLayout) findViewById(R.id.rlBannerBottom);
		// Hides both banner areas without changing bannerShown or calling
		// onBannerVisibilityChanged.
		myBannerTopLayoutK.setVisibility(View.GONE);
		myBannerBottomLayoutK.setVisibility(View.GONE);
		
	}

	protected boolean loadBanner(){
		// loadBanner only selects a banner, while refreshBanner selects and shows it, using the
		// banner settings stored in the fields.
		return showBannerForScreen(bannerAllowed, bannerId);
	}
	
	protected boolean refreshBanner(){
		return showBannerIfAvailable(bannerAllowed, bannerId);
	}

	/**
	 * Called by onSourceReady with the banner's new visibility; empty here.
	 */
	protected void onBannerVisibilityChanged(boolean visible) {
	}

	/**
	 * Shows the middle content area; the other names below are the forms the subclasses call.
	 */
	protected void setupMiddleLayout() {
		middleLayout.setVisibility(View.VISIBLE);
		middleLinearLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * These five methods all do exactly what setupMiddleLayout does.
	 */
	protected void showMiddleLayout() { setupMiddleLayout(); }

	protected void initBaseLayout() { setupMiddleLayout(); }

	protected void setupBaseLayout() { setupMiddleLayout(); }

	protected void prepareLayout() { setupMiddleLayout(); }

	protected void setupContent() { setupMiddleLayout(); }

	protected void setupTopBar() { titleLayout.setVisibility(View.VISIBLE); }

	/** Keeps the bottom of the middle area clear for a tool bar that the page adds itself. */
	protected void setupBottomBar() { middleLinearLayout.setPadding(0, 0, 0, ScreenDims.TOOLBAR_HEIGHT_PX); }

	/** Hook called after a content layout is inflated; nothing by default. */
	protected void onContentInflated() {
	}

	/**
	 * Each of these title and subtitle methods forwards unchanged to the setTitle or setSubtitle
	 * method it calls.
	 */
	protected AutoResizeTextView setHeaderTitle(String title) { return setTitle2(title); }

	protected AutoResizeTextView setHeaderTitle(String title, int textSize) { return setTitle4(title, textSize); }

	protected AutoResizeTextView setScreenTitle(String title, int textSize) { return setTitle4(title, textSize); }

	protected TextView setHeaderSubtitle(String subtitle) { return setSubtitle(subtitle); }

	protected TextView setScreenSubtitle(String subtitle) { return setSubtitle(subtitle); }

	protected void exitView() { closeActivity(); }

	public void showObjectPhotoGallery(long objectId, boolean startAtImageID, int startAtId) {
		// Same as openObjectGallery with the same arguments.
		openObjectGallery(objectId, startAtImageID, startAtId);
	}
}
