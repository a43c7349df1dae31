package com.welvelia.activities.gpmenuitems;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.AudioPlaybackController;
import com.welvelia.activities.controls.AudioPlayer;
import com.welvelia.activities.controls.PlayerCallbacks;
import com.welvelia.activities.controls.PlayerControlView;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.database.tables.NoisemakerTable;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.SegmentInfo;
import com.welvelia.model.TransactionItem;

import java.io.File;
import java.util.ArrayList;

/**
 * NoiseMakerMenuItem class display a sound and pic that cause something to happen when it is
 * touched or when the phone is shaken
 */
public class NoiseMakerMenuItem extends BaseMenuItem implements PlayerCallbacks {
    
    /** To identify this class in log entries */
    private static final String TAG = NoiseMakerMenuItem.class.getSimpleName();
    
    /** The current menu item id. */
    private long menuItemId = 0;
    
    /** Database row for this menu item. */
    private TransactionItem menuItemRecord;
    
    /** List of sounds available. */
    private ArrayList<NoiseItem> noiseItems;
    
    /**
     * The gallery that shows one noise maker per item view; the selected view's id is its index in
     * noiseItems.
     */
    private Gallery gallery;
    /**
     * Index of the item clicked once and waiting for a second click; -1 when nothing is pending.
     */
    private int pendingIndex = -1;
    private long lastClickTime = 0;
    
    private SensorManager sensorManager;
    /**
     * Accelerometer magnitudes from the last two sensor events, in m/s²; both start at standard
     * gravity so the first event gives a delta near zero.
     */
    private float currentMagnitude;
    private float previousMagnitude;
    /**
     * Decaying sum of magnitude changes; a shake fires once this passes shakeThreshold.
     */
    private float shakeLevel;
    private int shakeThreshold = 10;
    private AudioPlayer controlsPanel;
    private PlayerControlView shakeControlView;
    private NoiseItem lastNoiseItem;
    private long lastLaunchId;
    
    /**
     * The item views carry their gallery position as their view id, so this returns an index into
     * noiseItems, or -1 when no view is selected.
     */
    private int getSelectedPosition() {
        View itemView = gallery.getSelectedView();
        return itemView != null ? itemView.getId() : -1;
    }
    
    /**
     * The player releases itself on completion, so the caller must not reuse or release it
     * afterwards.
     */
    private void prepareAndPlay(MediaPlayer mp) {
        mp.setOnCompletionListener(new OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        // MediaPlayer.create() already returns a prepared player, so start() is called directly.
        mp.start();
    }
    
    /**
     * Load the noisemaker items for this menuItem
     * 
     * @param md The menuItem information
     * @return ArrayList of noise items
     */
    private ArrayList<NoiseItem> loadNoiseItems(TransactionItem md) {
        ArrayList<NoiseItem> list = new ArrayList<NoiseItem>();
        boolean includeDefaults = md.includeDefaultSounds;
        // Rows come back in TargetSequence order, which sets the gallery order; the id is the
        // loaded record's, not the md argument's.
        String sql = "select audioID, imageFN, name  from CM_NOISEMAKER where gpMenuItemID ="
                + menuItemRecord.gpMenuItemId + " ORDER BY TargetSequence"; 
        NoisemakerTable nt = new NoisemakerTable();
        for (SegmentInfo nmi : nt.resetEntries().loadByQuery(sql).getEntries()) {
            if (nmi.imageFn != null) {
                ImageAssetLoader ia = new ImageAssetLoader(this);
                String imagePath = ia.getImagePath(nmi.imageFn);
                Log.i(TAG, "ImageTools:" + nmi.imageFn + " ImageTools path:" + imagePath);
                File imageFile = new File(imagePath);
                // A row whose image file is not on disk is skipped, so its sound never appears.
                if (imageFile.isFile()) {
                    lastNoiseItem = new NoiseItem(imagePath, nmi.audioId);
                    list.add(lastNoiseItem);
                }
            }
        }
        // The bundled noise makers are added when requested or when nothing else was found
        if (includeDefaults || list.size() == 0) {
            list.add(new NoiseItem(R.drawable.noisemaker_airhorn, R.raw.noisemaker_airhorn,
                    "Air Horn"));
            list.add(new NoiseItem(R.drawable.noisemaker_vuvuzela, R.raw.noisemaker_vuvuzela,
                    "Vuvuzela"));
            list.add(new NoiseItem(R.drawable.noisemaker_soccerrattle,
                    R.raw.noisemaker_soccerrattle, "Soccer Rattle"));
        }
        return list;
    }
    
    /**
     * Stop any current playback and start playing the given audio item
     * 
     * @param audioId The id of the audio item to play
     */
    private void launchMenuItem(long audioId) {
        
        lastLaunchId = audioId;
        // A state of 0 is treated as idle; any other state is stopped before a new source is
        // started.
        if (controlsPanel.getState() != 0) {
            controlsPanel.stop();
        }
        // Playback goes through the shared controlsPanel; onSourceReady() later shows the controls
        // and calls play().
        AudioPlaybackController audioAction = new AudioPlaybackController(this, audioId, null,
                controlsPanel);
        audioAction.startNativePlayback();
    }
    
    /**
     * Play the selected resource integer
     * 
     * @param id The resource id (R.raw.sound_name) to play
     */
    private void playResource(int id) {
        // create() returns null when the resource cannot be loaded, and then nothing plays.
        MediaPlayer mp = MediaPlayer.create(this, id);
        if (mp != null) {
            prepareAndPlay(mp);
        }
    }
    
    /**
     * Create a gallery to show and ability to interact with noise makers
     * 
     * @return The new gallery
     */
    private Gallery createGallery() {
        Gallery gallery = new Gallery(this);
        gallery.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        gallery.setAdapter(new NoiseAdapter(this));
        
        // A second click on the same item within 500 ms plays it
        gallery.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView parent, View itemView, int position, long id) {
                // The first tap only selects an item and the second plays it, so swiping the
                // gallery does not set off sounds; a tap on another item or after 500 ms starts a
                // new pending tap.
                if (pendingIndex == position
                        && System.currentTimeMillis() - lastClickTime < 500) {
                    noiseItems.get(position).play(NoiseMakerMenuItem.this);
                    // Resetting the pending index means a third quick tap needs one more tap
                    // before it plays again.
                    pendingIndex = -1;
                } else {
                    pendingIndex = position;
                    lastClickTime = System.currentTimeMillis();
                }
            }
        });
        return gallery;
    }
    
    /**
     * Perform shake events in response to user actions
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        
        /**
         * When a shake is detected, play the associated sound of the current selected item
         */
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[SensorManager.DATA_X];
            float y = event.values[SensorManager.DATA_Y];
            float z = event.values[SensorManager.DATA_Z];
            previousMagnitude = currentMagnitude;
            // Magnitude of the acceleration vector; at rest this is about 9.8 whatever the phone's
            // orientation, so the gravity part cancels in the delta.
            currentMagnitude = (float) Math.sqrt((double) (x * x + y * y + z * z));
            float delta = currentMagnitude - previousMagnitude;
            // Each new change is added to 90% of the old level, so a single jolt fades out.
            // Example: deltas of 6, 6 give 6 then 11.4, which is past the threshold of 10.
            shakeLevel = delta + shakeLevel * 0.9f;
            
            // The level is reset after a shake so one shake plays only once.
            if (shakeLevel > shakeThreshold) {
                shakeLevel = 0;
                int pos = getSelectedPosition();
                if (pos != -1) {
                    noiseItems.get(pos).play(NoiseMakerMenuItem.this);
                }
            }
        }
    };
    
    /**
     * Initialize sensors
     */
    private void initSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The same listener is registered again in onResume(); it is removed only in onStop().
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        shakeLevel = 0;
        currentMagnitude = 9.80665f;
        previousMagnitude = 9.80665f;
    }
    
    private class NoiseItem {
        String filePath;
        /**
         * For bundled items this holds the drawable resource id, and -1 marks an item loaded from
         * a file.
         */
        int isBundled;
        int rawResourceId;
        long audioId;
        String label;
        
        /**
         * Bundled item: ri is the drawable id and audioId is the raw sound resource id, not a
         * database audio id.
         */
        public NoiseItem(int ri, int audioId, String name) {
            isBundled = ri;
            rawResourceId = audioId;
            label = name;
            filePath = null;
        }
        
        /**
         * File item: the image is read from path and the sound is played through the audio id.
         */
        public NoiseItem(String path, long audioId) {
            isBundled = -1;
            filePath = path;
            this.audioId = audioId;
            label = "";
        }
        
        /*
         * To determine if a noise maker is a bundled item, compare the ResourceId
         */
        private Boolean isBundled() {
            return isBundled != -1 ? true : false;
        }
        
        /**
         * Depending on if it is a bundled item make a file or resource based call to load the image
         * 
         * @param imageView The imageView control to attach the image to
         */
        public void showImage(ImageView imageView) {
            if (isBundled()) {
                imageView.setImageResource(isBundled);
            } else {
                imageView.setImageDrawable(Drawable.createFromPath(filePath));
            }
        }
        
        public void play(NoiseMakerMenuItem caller) {
            if (isBundled()) {
                try {
                    // Bundled sounds play straight from raw resources, outside the shared player
                    // controls.
                    playResource(rawResourceId);
                } catch (Exception ex) {
                }
            } else {
                // File items go through the caller so the shared player stops any current sound
                // first.
                caller.launchMenuItem(audioId);
            }
        }
    }
    
    public class NoiseAdapter extends BaseAdapter {
        private Context context;
        
        /**
         * The Adapter that drives the noise makers control on this page
         * 
         * @param context The context used to create the item views
         */
        public NoiseAdapter(Context context) {
            this.context = context;
        }
        
        public int getCount() {
            return noiseItems.size();
        }
        
        public Object getItem(int position) {
            // The position stands in for both the item and its id, so the click listener indexes
            // noiseItems directly.
            return position;
        }
        
        public long getItemId(int position) {
            
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are built once and reused as they are; a recycled view keeps its id and arrows
            // from the position it was built for.
            if (convertView == null) {
                NoiseItem mni = noiseItems.get(position);
                
                Boolean firstItem = false;
                Boolean lastItem = false;
                
                if (position == 0) {
                    firstItem = true;
                }
                
                if (position == noiseItems.size() - 1) {
                    lastItem = true;
                }
                
                // Create the image view
                RelativeLayout linearLayout1 = new RelativeLayout(context);
                linearLayout1.setGravity(Gravity.CENTER_HORIZONTAL);
                ImageView imageView = new ImageView(context);
                mni.showImage(imageView);
                
                // The Width and Height of the image
                int imageWidth = 260;
                int imageHeight = 260;
                
                // The width of the placeholders used instead of the arrows
                int arrowWidth = 21;
                
                // The top is different depending on the height of the page
                int imageTop = (ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 64) / 6;
                // The top of the left and right arrows, level with the middle of the image
                int arrowTop = imageTop + imageHeight / 2;
                // Set the imageView Params
                imageView.setLayoutParams(new Gallery.LayoutParams(ScreenDims.dp2px(imageWidth),
                        ScreenDims.dp2px(imageHeight)));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setPadding(0, ScreenDims.dp2px(imageTop), 0, ScreenDims.dp2px(4));
                linearLayout1.addView(imageView);
                linearLayout1.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
                
                // Create the Layout to hold the items on the screen (left arrow, image and right
                // arrow)
                LinearLayout linearLayout2 = new LinearLayout(context);
                convertView = linearLayout2;
                linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout2.setLayoutParams(new Gallery.LayoutParams(
                        ScreenDims.DEVICE_DISPLAY_WIDTH_PX, LayoutParams.FILL_PARENT));
                linearLayout2.setPadding(0, 0, 0, 0);
                linearLayout2.setGravity(Gravity.CENTER_HORIZONTAL);
                LinearLayout linearLayout3;
                
                // Create the arrow pointing a the left
                if (!firstItem) {
                    ImageView arrowLeft = new ImageView(context);
                    arrowLeft.setImageResource(R.drawable.arrow_left_small);
                    arrowLeft.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(arrowTop), 0, 0);
                    
                    linearLayout2.addView(arrowLeft);
                } else {
                    linearLayout3 = new LinearLayout(context);
                    linearLayout3.setLayoutParams(new Gallery.LayoutParams(
                            ScreenDims.dp2px(arrowWidth), LayoutParams.FILL_PARENT));
                    linearLayout3.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(arrowTop), 0, 0);
                    linearLayout2.addView(linearLayout3);
                }
                
                // Add the actual Full Image
                linearLayout2.addView(linearLayout1);
                
                // Create the arrow pointing a the right
                if (!lastItem) {
                    ImageView arrowRight = new ImageView(context);
                    arrowRight.setImageResource(R.drawable.arrow_right_small);
                    arrowRight.setPadding(0, ScreenDims.dp2px(arrowTop), ScreenDims.dp2px(10), 0);
                    linearLayout2.addView(arrowRight);
                } else {
                    linearLayout3 = new LinearLayout(context);
                    linearLayout3.setLayoutParams(new Gallery.LayoutParams(
                            ScreenDims.dp2px(arrowWidth), LayoutParams.FILL_PARENT));
                    linearLayout3.setPadding(0, ScreenDims.dp2px(arrowTop), ScreenDims.dp2px(10), 0);
                    linearLayout2.addView(linearLayout3);
                }
                
                linearLayout2.setPadding(0, ScreenDims.dp2px(25), 0, 0);
                // getSelectedPosition() reads this id back to find the item for a shake.
                convertView.setId(position);
            }
            return convertView;
        }
    }
    
    @Override
    public void onSourceReady() {
        shakeControlView.resetWidth();
        // params is built but never applied to the view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ScreenDims.dp2px(shakeControlView.widthDp), ScreenDims
                        .dp2px(shakeControlView.controlHeight));
        params.setMargins(0, 0, 0, 0);
        shakeControlView.setVisibility(View.VISIBLE);
        shakeControlView.layoutControls();
        controlsPanel.play();
    }
    
    @Override
    public void onPlaybackStopped() {
    }
    
    /**
     * Called when the NoisePage is first loaded
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        try {
            // A missing extra or a failed base onCreate is logged and closes this page.
            menuItemId = getIntent().getExtras().getLong("MenuItemID");
            menuItemRecord = new GpMenuItem(menuItemId);
            if (menuItemRecord != null && menuItemRecord.gpMenuItemId != 0) {
                super.loadMenuItemData(menuItemRecord);
            }
            super.backgroundImagePath = menuItemRecord.backgroundImageFn;
            super.backgroundType = 6;
            super.fullHeightContent = true;
            super.onCreate(savedInstanceState);
        } catch (Exception err) {
            Log.e(TAG, "Failed to create page", err);
            finish();
            return;
        }
        super.setTitle4(menuItemRecord.targetTitle, 0);
        super.setSubtitle(menuItemRecord.targetDescription);
        
        // The sensor listener may fire before noiseItems and gallery exist; it reads both.
        initSensors();
        shakeControlView = new PlayerControlView(this, true);
        controlsPanel = new AudioPlayer(this, this, this, shakeControlView);
        
        noiseItems = loadNoiseItems(menuItemRecord);
        gallery = createGallery();
        middleLinearLayout.addView(gallery, new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
    }
    
    /**
     * Called when the page is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Called when this view is reloaded (when the user navigates back)
     */
    @Override
    public void onResume() {
        super.onResume();
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    /**
     * Called when this view is stopped
     */
    @Override
    public void onStop() {
        // Playback is stopped and the shake listener removed so no sound plays while the page is
        // not shown.
        if (controlsPanel.getState() != 0) {
            controlsPanel.stop();
        }
        sensorManager.unregisterListener(sensorListener);
        super.onStop();
    }
}
