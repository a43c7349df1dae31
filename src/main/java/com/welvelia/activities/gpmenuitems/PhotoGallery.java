/*
 * Shows a grid of image thumbnails passed in through the intent and opens PhotoGallerySlideShow
 * for a tapped image, for the play button, or on its own when the screen first appears. onCreate
 * reads the extras, refills the static photos list from the paths and captions, and wires up the
 * grid and the play button; PhotoGalleryAdapter then draws each thumbnail from that list. onResume
 * uses firstResume and slideShowStarted to launch the viewer once at start and, for a single image
 * or a preset start image, to close this screen when the viewer returns. Every launch passes the
 * same four extras: start index, share flag, auto-play flag and delay.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.ActionBarTheme;
import com.welvelia.model.Session;

import java.util.ArrayList;

public class PhotoGallery extends BaseMenuItem {
    /**
     * Static, so one list is held for the whole process; onCreate clears it before loading, so
     * only the most recently created gallery's photos remain in it.
     */
    public static ArrayList<PhotoGalleryPage> photos = new ArrayList<PhotoGalleryPage>();
    private ArrayList<String> imagePaths2;
    // The gallery shows no right-hand title button.
    private boolean showRightButton;
    // Kiosk restrictions of the device; nothing in this app locks a device down or disables sharing.
    private final TerminalSettings terminalSettings = new TerminalSettings();

    /**
     * Both members are constant here: isLockedDown returns false and shareDisabled is never
     * changed, so the disableShare extra sent with every launch evaluates to false.
     */
    private static class TerminalSettings {
        boolean shareDisabled = false;

        boolean isLockedDown() {
            return false;
        }
    }
    private ArrayList<String> captions2;
    private GridView gridView;
    private boolean startSlideShow;
    private boolean onlyFlickThrough;
    private boolean slideShowStarted;
    private boolean startAtImage;
    private int startPosition;
    private int slideDelayMs;
    private ImageButton nextButton;
    private int thumbnailSize;

    private static final String logTag = PhotoGallery.class.getSimpleName();

    // Singleton
    private Session appContext = Session.getInstance();

    /**
     * Tells the resume that follows onCreate apart from later resumes, such as coming back from
     * the slide show.
     */
    private boolean firstResume = true;

    public PhotoGallery() {
        slideDelayMs = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retrieve data from intent
        Bundle extras = getIntent().getExtras();

        // Calc the computed size in pixels
        thumbnailSize = ScreenDims.dp2px(90);

        String title = extras.getString("Title");
        String subtitle = extras.getString("Subtitle");
        customTitleBackgroundFile = extras.getString("CustomTitleBackgroundImageFN");
        imagePaths2 = extras.getStringArrayList("ImagePaths");
        captions2 = extras.getStringArrayList("Captions");
        startSlideShow = extras.getBoolean("StartSlideShow");
        onlyFlickThrough = extras.getBoolean("OnlyAllowFlickThru");
        Log.i(logTag, "Start slide show:" + startSlideShow);
        // getDouble gives 0.0 when the extra is absent, leaving the delay at 0 ms; a value of 2.5
        // seconds becomes 2500 ms, and the int cast drops any fraction of a millisecond.
        double delay = extras.getDouble("OverrideSlideShowDelay");
        slideDelayMs = (int) (delay * 1000);
        suppressTitleSubtitle = extras.getBoolean("SuppressTitleSubtitleText");
        suppressSubtitleLine = extras.getBoolean("SuppressSubtitleLine");
        startAtImage = extras.getBoolean("StartAtImage");
        startPosition = extras.getInt("ImagePositionToStartAt");
        pageName = extras.getString("GAScreenName");
        Log.e(logTag, "Start at image:" + startAtImage + "Image position to start at:" + startPosition);
        showRightButton = false;

        // Initialize useful stuff
        try {
            // If base setup throws, the activity finishes and returns before the photo list, grid
            // or buttons are set up.
            super.onCreate(savedInstanceState);
        } catch (Exception ex) {
            // can't continue because init failed
            Log.e(logTag, "Failed to create page", ex);
            finish();
            return;
        }

        // Get image paths and captions
        imagePaths2 = getIntent().getExtras().getStringArrayList("ImagePaths");
        captions2 = getIntent().getExtras().getStringArrayList("Captions");

        // Clear photos and then load
        photos.clear();
        // Captions are paired with paths by index, so caption i belongs to image i; with no paths
        // the list stays empty and the grid shows nothing.
        if (imagePaths2 != null ) {
            for (int i = 0; i < imagePaths2.size(); i++) {
                String path = imagePaths2.get(i);
                PhotoGalleryPage photo = new PhotoGalleryPage();
                photo.imagePath = path;
                Log.e(logTag, "index:" + i + " path:" + photo.imagePath);
                photo.caption = captions2.get(i);
                photos.add(photo);
            }
        }

        pageLinearLayout.setMinimumHeight(ScreenDims.DEVICE_DISPLAY_HEIGHT_PX);
        pageLinearLayout.setBackgroundColor(Color.BLACK);

        // Set the title text for this screen
        super.setTitle4(title, 0);
        super.setSubtitle(subtitle);

        // The base layout's next button becomes a play button that always opens the viewer at the
        // first image with auto-play on.
        nextButton = (ImageButton) findViewById(com.welvelia.edgellhtf.R.id.baseNextIBtn);
        nextButton.setImageResource(ActionBarTheme.getPlayIconResId());
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent gridIntent = new Intent(PhotoGallery.this, PhotoGallerySlideShow.class);
                gridIntent.putExtra("imageIndex", 0);

                // Is this terminal locked down?
                gridIntent.putExtra("disableShare", (terminalSettings.isLockedDown() || terminalSettings.shareDisabled));
                gridIntent.putExtra("startSlideShow", 1);
                gridIntent.putExtra("delayBetweenImagesInMS", slideDelayMs);
                startActivity(gridIntent);
            }
        });

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        gridView = (GridView) inflater.inflate(com.welvelia.edgellhtf.R.layout.photogallerygrid, null);
        gridView.setAdapter(new PhotoGalleryAdapter(this));
        middleLinearLayout.addView(gridView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pageLinearLayout.setBackgroundColor(Color.BLACK);

        // Define on item click listener
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter only hands out ImageViews, so the cast holds; the thumbnail's size
                // and crop are reapplied before the viewer opens at the tapped position with
                // auto-play off.
                ImageView thumb = ((ImageView) v);
                thumb.setLayoutParams(new GridView.LayoutParams(thumbnailSize, thumbnailSize));
                thumb.setScaleType(ScaleType.CENTER_CROP);
                Intent intent = new Intent(PhotoGallery.this, PhotoGallerySlideShow.class);
                intent.putExtra("imageIndex", position);
                intent.putExtra("disableShare", (terminalSettings.isLockedDown() || terminalSettings.shareDisabled));
                intent.putExtra("startSlideShow", 0);
                intent.putExtra("delayBetweenImagesInMS", slideDelayMs);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            // Runs only on the first resume: the viewer opens by itself when auto-play or
            // flick-only mode is requested, when there is exactly one image, or when a start image
            // is preset. For one image or a preset start, auto-play is turned off so the viewer
            // just shows that image.
            if (imagePaths2 != null && (startSlideShow || onlyFlickThrough || imagePaths2.size() == 1 || startAtImage)) {
                if (imagePaths2.size() == 1 || startAtImage) {
                    startSlideShow = false;
                }
                // Start the slide show after a short delay
                Runnable runnable = new Runnable() {
                    public void run() {
                        if (imagePaths2 != null && imagePaths2.size() > 0) {
                            slideShowStarted = true;
                            Intent gridIntent = new Intent(PhotoGallery.this, PhotoGallerySlideShow.class);
                            // With StartAtImage the viewer opens at ImagePositionToStartAt,
                            // otherwise at the first image.
                            gridIntent.putExtra("imageIndex", startAtImage ? startPosition : 0);
                            // Is this terminal locked down?
                            gridIntent.putExtra("disableShare", (terminalSettings.isLockedDown() || terminalSettings.shareDisabled));
                            gridIntent.putExtra("startSlideShow", startSlideShow ? 1 : 0);
                            gridIntent.putExtra("delayBetweenImagesInMS", slideDelayMs);
                            startActivity(gridIntent);
                        }
                    }
                };
                // Auto-play waits 1000 ms before launching, every other case 10 ms; posting runs
                // the launch after onResume has returned. Example: one image with StartSlideShow
                // true gives startSlideShow false, so the viewer opens at index 0 after 10 ms with
                // auto-play 0.
                new Handler().postDelayed(runnable, startSlideShow ? 1000 : 10);
            }
        } else if (slideShowStarted) {
            slideShowStarted = false;
            if (imagePaths2.size() == 1 || startAtImage) {
                finish();
            }
        }
    }

    class PhotoGalleryAdapter extends BaseAdapter {
        private Context context;

        public PhotoGalleryAdapter(Context context) {
            this.context = context;
        }

        /**
         * Counts the static photos list, so the grid reflects whatever onCreate last loaded into
         * it.
         */
        public int getCount() {
            return photos.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new ImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(thumbnailSize, thumbnailSize));
                imageView.setScaleType(ScaleType.CENTER_CROP);
            } else {
                imageView = (ImageView) convertView;
            }

            // Each call decodes the whole image file from its path, even for a recycled view; only
            // the ImageView is reused, not the decoded bitmap.
            Drawable thumb = (Drawable) BitmapDrawable.createFromPath(photos.get(position).imagePath);
            imageView.setImageDrawable(thumb);

            return imageView;
        }
    }
}
