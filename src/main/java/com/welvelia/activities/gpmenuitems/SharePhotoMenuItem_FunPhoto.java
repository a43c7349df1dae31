/*
 * Shows a photo from a file path passed in the intent and lets the user place overlay images on
 * it, drag and pinch them, and share the merged result as a JPEG. onCreate parses up to five
 * overlay categories from the menu item's options, starts a worker thread that decodes and crops
 * the photo to the display area, and builds the bottom toolbar. The menu button opens a tab strip
 * and a scrollable picker for one category. Tapping a picker cell activates that overlay, and
 * touch gestures then edit the single shared overlayMatrix. Sharing needs a permission check, then
 * copies the photo to a mutable bitmap, draws every enabled overlay onto it, and hands the saved
 * file to other apps.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.ShareContentUsingOtherApps;
import com.welvelia.assets.BitmapHelper;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.utilities.PermissionHelper;
import com.welvelia.utilities.ToastHelper;
import com.welvelia.utilities.TouchEventBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SharePhotoMenuItem_FunPhoto extends BaseMenuItem
    implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnTouchListener {

  private static final String TAG = SharePhotoMenuItem_FunPhoto.class.getSimpleName();

  private Button menuButton;
  private Button clearButton;
  private ImageButton shareButton;
  private RelativeLayout toolbar;
  private RelativeLayout selectionStrip;
  private ScrollView selectionScroll;
  /**
   * Resource id given to the toolbar in onPlaybackStopped; showCategoryStrip uses it to place the
   * tab strip above the toolbar, so the toolbar must be built first.
   */
  private int toolbarId;
  /**
   * Read once, when the share button is built, to set whether it is enabled.
   */
  private boolean shareEnabled = true;
  private RelativeLayout imageContainer;
  /**
   * Cropped and scaled photo, written on the loader thread and read on the UI thread; it is the
   * source that applyAndShare copies before merging.
   */
  private Bitmap baseBitmap;
  /**
   * Mutable copy of baseBitmap that overlays are drawn onto; it is recycled and rebuilt on every
   * share.
   */
  private Bitmap mergedBitmap;
  private ImageView baseImageView;
  /**
   * Picker image of the category currently shown in the scroll view; it is recycled before a new
   * one is decoded.
   */
  private Bitmap selectionBitmap;
  private TransactionItem menuItemData;

  private Session session = Session.getInstance();
  private Options options;
  private String imagePath = null;
  private String menuButtonTitle;
  private String clearButtonTitle;
  /**
   * Size of the displayed photo, taken from baseBitmap once loading ends; imageHeight starts as
   * displayHeight and sets the height of each overlay view.
   */
  private int imageWidth;
  private int imageHeight;
  /**
   * Target area in dip; the loader decodes and crops the photo to fill exactly this size.
   */
  private int displayWidth;
  private int displayHeight;
  /**
   * Grows by 5 on each denied share tap, capped at 20, and is passed to the toast as its duration
   * argument.
   */
  private int permissionAttempts;

  /**
   * Option keys looked up in order; only the keys that are present become entries in categories.
   */
  private String[] categoryNames = new String[]{"Category1", "Category2", "Category3", "Category4", "Category5"};
  /**
   * One parsed spec per option key found, in key order. List indices match categoryViews, the tab
   * view ids and selectedCategory.
   */
  private ArrayList<OverlaySpec> categories;

  /**
   * Overlay most recently activated; onTouch copies each gesture's matrix into it so that
   * mergeOverlays can place it.
   */
  private Overlay activeOverlay;
  private int selectedCategory;

  /**
   * One tab view slot for each possible category key.
   */
  private TextView categoryViews[] = {null, null, null, null, null};
  private boolean restrictionChecked = false;

  /**
   * 44 or 80 dip depending on the subtitle line; it stays 0 when no menu item is loaded, which
   * makes the display area taller.
   */
  private int topBarHeight;

  /**
   * Single matrix shared by all overlays. Activation resets it, and gestures change it only for
   * the overlay that has the touch listener.
   */
  Matrix overlayMatrix = new Matrix();
  /**
   * Snapshot taken at gesture start. Each move event reapplies the total offset or scale to this
   * snapshot, so changes do not pile up from event to event.
   */
  Matrix savedMatrix = new Matrix();

  // 0 = none, 1 = drag, 2 = zoom
  int touchMode = 0;

  // Remember some things for zooming
  PointF lastTouch = new PointF();
  /**
   * Pivot for pinch scaling and finger spacing when the second pointer went down; the zoom ratio
   * is the current spacing divided by baseDistance.
   */
  PointF startMidPoint = new PointF();
  float baseDistance = 1f;

  /**
   * Runs on the thread started in onCreate. Decoding happens off the UI thread, and every view
   * change is posted back with runOnUiThread.
   */
  private Runnable loadRunnable = new Runnable() {
    public void run() {
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
      // The progress dialog is a view operation, so it is posted to the UI thread from the worker.
      runOnUiThread(new Runnable() {
        public void run() {
          showProgress(R.string.txtOneMomemtPlease);
        }
      });
      try {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The bounds are read first, and the file is decoded at the largest power-of-two reduction
        // that still covers the display. The crop below works on the decoded size.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opts);
        // Worked case: a 4000x3000 file with a 400x600 area. Sample 2 gives 2000x1500 and sample 4
        // gives 1000x750, both still covering the area. Sample 8 gives 375 rows, fewer than 600,
        // so the loop stops at 4.
        opts.inSampleSize = 1;
        while (opts.outWidth / (opts.inSampleSize * 2) >= displayWidth && opts.outHeight / (opts.inSampleSize * 2) >= displayHeight) {
          opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inTempStorage = new byte[16 * 1024];
        Bitmap tmpBitmap = BitmapFactory.decodeFile(imagePath, opts);
        int offsetY = 0;
        int offsetX = 0;
        // h and v are the scales that make the width or the height fill the area. The larger one
        // is used, so both sides cover the area and the extra on the other side is cropped.
        float h = (float) displayWidth / (float) tmpBitmap.getWidth();
        float v = (float) displayHeight / (float) tmpBitmap.getHeight();
        Matrix mtx = new Matrix();
        // Continuing the case, 1000x750 gives h=0.4 and v=0.8, so v is used. offsetX = 1000 - 500
        // = 500, so 500x750 pixels starting at x=250 are kept and scaled by 0.8 to 400x600.
        if (h > v) {
          mtx.postScale(h, h);
          offsetY = tmpBitmap.getHeight() - (int) (displayHeight / h);
        } else {
          mtx.postScale(v, v);
          offsetX = tmpBitmap.getWidth() - (int) (displayWidth / v);
        }
        // Halving each offset centres the crop, taking equal amounts from both sides.
        baseBitmap = Bitmap.createBitmap(tmpBitmap, offsetX / 2, offsetY / 2, tmpBitmap.getWidth() - offsetX, tmpBitmap.getHeight() - offsetY, mtx, true);
      } catch (Exception e) {
        // If decoding fails, baseBitmap keeps its previous value. The UI step below still runs and
        // skips the view setup when it is null.
        Log.e(TAG, "Failure loading image:" + e.getLocalizedMessage());
      }
      runOnUiThread(new Runnable() {
        public void run() {
          dismissProgressDialog();
          // Decoding failed or no image was produced, so the image view is never added.
          if (baseBitmap == null) {
            return;
          }
          baseImageView.refreshDrawableState();
          baseImageView.setImageBitmap(baseBitmap);
          baseImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
          imageWidth = baseBitmap.getWidth();
          imageHeight = baseBitmap.getHeight();
          // The bitmap's pixel size equals the area in dip, so converting it to px makes the view
          // cover the display area on any density.
          LayoutParams params = new LayoutParams(ScreenDims.dp2px(imageWidth), ScreenDims.dp2px(imageHeight));
          params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          imageContainer.addView(baseImageView, params);
        }
      });
    }
  };

  /**
   * Closes the activity when run.
   */
  Runnable refreshRunnable = new Runnable() {
    public void run() {
      closeActivity();
    }
  };

  /**
   * Show category list scrollable
   */
  private void showCategoryStrip() {
    // The strip goes above the toolbar by id, so it requires onPlaybackStopped to have run.
    selectionStrip = new RelativeLayout(this);
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ABOVE, toolbarId);
    middleLayout.addView(selectionStrip, params);

    LinearLayout tabs = new LinearLayout(this);
    selectionStrip.addView(tabs, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, ScreenDims.dp2px(40)));
    tabs.setPadding(0, ScreenDims.dp2px(8), 0, ScreenDims.dp2px(2));
    tabs.setBackgroundColor(Color.rgb(57, 57, 57));
    tabs.setGravity(Gravity.CENTER);

    // Tab width in dip, from the device width less 20, split across the categories, minus 5 each.
    // A 360 dip screen with 4 categories gives 340/4 - 5 = 80.
    int widthDP = (ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 20) / categories.size() - 5;

    for (int i = 0; i < categories.size(); i++) {
      categoryViews[i] = new TextView(this);
      // Every tab first gets the hover background, and only the selected tab is then switched to
      // the plain one.
      styleCategoryTabHover(i);
      if (i == selectedCategory) {
        styleCategoryTab(i);
      }
      categoryViews[i].setText(categories.get(i).frameId);
      categoryViews[i].setTextSize(16f);
      categoryViews[i].setTextColor(Color.WHITE);
      categoryViews[i].setTypeface(Typeface.DEFAULT);
      categoryViews[i].setGravity(Gravity.CENTER);
      // The view id is the category index, and the click handler reads it back as the new
      // selection.
      categoryViews[i].setId(i);
      tabs.addView(categoryViews[i], new ViewGroup.LayoutParams(ScreenDims.dp2px(widthDP), ScreenDims.dp2px(40)));
      categoryViews[i].setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          selectedCategory = v.getId();
          for (int i = 0; i < categories.size(); i++) {
            styleCategoryTabHover(i);
          }
          // The picker is rebuilt for the newly chosen category rather than updated in place.
          styleCategoryTab(selectedCategory);
          hideCategoryScroll();
          showCategoryScroll(selectedCategory);
        }
      });
    }
  }

  /**
   * Remove the category scroll content
   */
  private void hideCategoryScroll() {
    // The null check makes repeated calls harmless, and clearing the field lets the toolbar
    // handlers see that the picker is closed.
    if (selectionScroll != null) {
      if (selectionScroll.getChildCount() != 0)
        selectionScroll.removeAllViews();
      middleLayout.removeView(selectionScroll);
      selectionScroll = null;
    }
  }

  /**
   * clear all overlays
   */
  private void clearOverlays() {
    // Walks every overlay in every category. Enabled overlays lose their listener, view and
    // bitmap, and every overlay ends up disabled.
    for (int index = 0; index < categories.size(); index++) {
      for (int j = 0; j < categories.get(index).overlayCount; j++) {
        Overlay overlay = categories.get(index).overlays.get(j);
        if (overlay.enabled) {
          overlay.imageView.setOnTouchListener(null);
          middleLayout.removeView(overlay.imageView);
          overlay.imageView.setImageBitmap(null);
          overlay.imageView = null;
          BitmapHelper.recycle(overlay.bitmap);
        }
        overlay.enabled = false;
      }
    }
  }

  /**
   * Merge all overlays into the mutable bitmap
   */
  private void mergeOverlays() {
    // mergedBitmap must be a mutable bitmap, because the Canvas draws straight into its pixels.
    Canvas canvas = new Canvas(mergedBitmap);
    for (int i = 0; i < categories.size(); i++) {
      for (int j = 0; j < categories.get(i).overlayCount; j++) {
        Overlay overlay = categories.get(i).overlays.get(j);
        if (overlay.enabled) {
          Log.i(TAG, "Merge image:" + categories.get(i).frameId + " matrix:" + overlay.matrix.toShortString());
          // The copy leaves the stored matrix unchanged, so sharing again starts from the same
          // placement.
          Matrix matrix = new Matrix(overlay.matrix);
          // Overlay matrices are in screen pixels, scaled up by px per dp at activation, while the
          // photo bitmap is sized in dip. Dividing by the density maps them back. At density 2, an
          // activation scale of 2 becomes 1 and a 100 px drag becomes 50 bitmap pixels.
          matrix.postScale(1 / (float) ScreenDims.doubleDP2DoublePX(1.0), 1 / (float) ScreenDims.doubleDP2DoublePX(1.0));
          canvas.drawBitmap(overlay.bitmap, matrix, null);
        }
      }
    }
    canvas.save();
  }

  /**
   * Call the builtin share dialog
   */
  private void shareMergedImage() {
    // Stays null when copyToMutable failed, in which case nothing is saved or shared.
    if (mergedBitmap != null) {
      // Also inserts the image into the device media store under the title FunPhoto, separately
      // from the file written below.
      MediaStore.Images.Media.insertImage(getContentResolver(), mergedBitmap, "FunPhoto", null);
      try {
        File imageFile = createImageFile();
        // The JPEG is written at quality 75, and only its absolute path is handed to the share
        // helper. Any I/O error is printed and sharing is skipped.
        FileOutputStream stream = new FileOutputStream(imageFile);
        mergedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
        stream.flush();
        stream.close();
        ShareContentUsingOtherApps.shareImage(this, imageFile.getAbsolutePath(), null, null);
      } catch (FileNotFoundException e) {
        e.printStackTrace();

      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * createTempFile adds its own unique part to the time-stamped prefix, so two shares within the
   * same second still get different files in the app's pictures directory.
   */
  private File createImageFile() throws IOException {
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = "DemoFunPhoto_" + timeStamp;
    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    File file = File.createTempFile(imageFileName, ".jpg", storageDir);
    Log.i(TAG, "Photo Path:" + file.getAbsolutePath());
    return file;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // A user who was already registered when the screen opened is not sent away on resume.
    restrictionChecked = SystemSettings.isUserRegistered();

    // Allows disk and network work on the main thread without StrictMode penalties, which matters
    // for the file writes done from share taps.
    if (Build.VERSION.SDK_INT > 9) {
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);
    }
    Bundle extras = getIntent().getExtras();
    // The extras bundle must be present; a missing id reads as 0L.
    long id = extras.getLong("MenuItemID");
    menuItemData = new GpMenuItem(id);

    // A menu item id of 0 skips loading, leaving topBarHeight at 0.
    if ((menuItemData != null) && (menuItemData.gpMenuItemId != 0L)) {
      super.loadMenuItemData(menuItemData);
      topBarHeight = menuItemData.suppressSubtitleLine ? 44 : 80;
      syncEnabled = false;
    }
    // loadMenuItemData runs before the base onCreate, and the option parsing below needs the base
    // onCreate to have succeeded.
    try {
      // Any failure in the base onCreate is logged and closes this page.
      super.onCreate(savedInstanceState);
    } catch (Exception e) {
      Log.e(TAG, "Failed to create page", e);
      finish();
      return;
    }

    // Missing keys are skipped, so indices shift. If only Category1 and Category3 are set, they
    // become indices 0 and 1.
    options = new Options(menuItemData.options, "[|]");
    categories = new ArrayList<OverlaySpec>();
    for (int i = 0; i < categoryNames.length; i++) {
      if (options.getStringValue(categoryNames[i]) != null) {
        categories.add(OverlaySpec.parse(options.getStringValue(categoryNames[i])));
      }
    }
    menuButtonTitle = options.getStringValue("MenuButtonTitle");
    if (menuButtonTitle == null) {
      menuButtonTitle = getResources().getString(R.string.strMenuButtonTitle);
    }
    clearButtonTitle = options.getStringValue("ClearButtonTitle");
    if (clearButtonTitle == null) {
      clearButtonTitle = getResources().getString(R.string.strClearButtonTitle);
    }
    // A null path means no loader thread is started and only the black container is shown.
    imagePath = getIntent().getExtras().getString("ImageFilePath");

    middleLayout.setBackgroundColor(Color.WHITE);
    super.setTitle4(menuItemData.targetTitle, 0);
    super.setSubtitle(menuItemData.targetDescription);

    // As soon as we load the menu item we need to make the next button vanish
    ImageButton nextIBtn = (ImageButton) findViewById(R.id.baseNextIBtn);
    nextIBtn.setVisibility(View.INVISIBLE);
    if (menuItemData.options != null)
      Session.currentOptions = menuItemData.options.toString();
    else
      Session.currentOptions = null;

    // The container fills the middle layout down to the toolbar, and both the photo and the
    // overlays are added to it aligned to the bottom.
    baseImageView = new ImageView(this);
    imageContainer = new RelativeLayout(this);
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    params.setMargins(0, 0, 0, ScreenDims.TOOLBAR_HEIGHT_PX);
    imageContainer.setBackgroundColor(Color.BLACK);
    middleLayout.addView(imageContainer, params);
    // Worked case: a 640 dip screen with a 24 dip status bar and an 80 dip top bar gives 640 - 24
    // - 80 - 55 = 481 dip.
    displayHeight = ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - ScreenDims.STATUS_BAR_HEIGHT_DIP - topBarHeight - 55;
    displayWidth = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;
    imageHeight = displayHeight;
    if (imagePath != null) {
      BitmapHelper.recycle(baseBitmap);
      Thread displayThread = new Thread(loadRunnable);
      displayThread.start();
    }
    // Builds the toolbar after the container, so the toolbar is added later and sits in front of
    // it.
    onPlaybackStopped();
  }


  /**
   * Build the bottom toolbar with the menu, clear and share buttons.
   */
  private void onPlaybackStopped() {
    // Looked up by name; if no such resource exists, the id is 0.
    toolbarId = getResources().getIdentifier("phototoolbar", "id", getPackageName());
    toolbar = new RelativeLayout(this);
    toolbar.setId(toolbarId);
    LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenDims.TOOLBAR_HEIGHT_PX);
    param1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    toolbar.setPadding(0, ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5));
    middleLayout.addView(toolbar, param1);
    toolbar.setBackgroundColor(Color.rgb(57, 57, 57));

    // Menu button
    menuButton = new Button(this);
    menuButton.setBackgroundColor(Color.TRANSPARENT);
    menuButton.setText(menuButtonTitle);
    menuButton.setTextColor(Color.WHITE);
    menuButton.setTextSize(18f);
    // Reuses an inherited layoutParams field, which is reassigned for each toolbar button.
    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    layoutParams.setMargins(ScreenDims.dp2px(10), 0, 0, 0);
    toolbar.addView(menuButton, layoutParams);
    menuButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Log.i(TAG, "Fun button pressed");
        // The button toggles the picker. If the strip is open it closes the strip and any scroll
        // view; otherwise it opens both at category 0.
        if (selectionStrip != null) {
          Log.i(TAG, "Remove selection strip");
          if (selectionScroll != null)
            hideCategoryScroll();
          hideCategoryStrip();
        } else {
          Log.i(TAG, "add selection strip");
          selectedCategory = 0;
          showCategoryStrip();
          showCategoryScroll(selectedCategory);
        }
      }
    });

    // Clear button
    clearButton = new Button(this);
    clearButton.setBackgroundColor(Color.TRANSPARENT);
    clearButton.setText(clearButtonTitle);
    clearButton.setTextColor(Color.WHITE);
    clearButton.setTextSize(18f);
    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    toolbar.addView(clearButton, layoutParams);
    clearButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Removes every placed overlay and closes any open picker.
        clearOverlays();
        if (selectionScroll != null) {
          hideCategoryScroll();
        }
        hideCategoryStrip();
      }
    });

    // Share button
    shareButton = new ImageButton(this);
    shareButton.setImageResource(R.drawable.ic_action_share);
    shareButton.setEnabled(shareEnabled);
    shareButton.setBackgroundColor(Color.TRANSPARENT);
    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(0, 0, ScreenDims.dp2px(10), 0);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    toolbar.addView(shareButton, layoutParams);
    shareButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Request code 7 matches the case handled in onRequestPermissionsResult, and a result of 1
        // means the share can go ahead at once.
        int permission = PermissionHelper.checkPermission(SharePhotoMenuItem_FunPhoto.this, 7);
        if (permission == 1) {
          applyAndShare();
        } else {
          // A -1 result shows the toast only from the second tap on. Taps one to four pass 0, 5,
          // 10 and 15, and later taps pass 20.
          if ((permissionAttempts > 0) && (permission == -1))
            ToastHelper.showToastWithDuration(SharePhotoMenuItem_FunPhoto.this, getResources().getString(R.string.txtPhotoStoragePermissionsFailure), 150, permissionAttempts);
          permissionAttempts += 5;
          if (permissionAttempts > 20)
            permissionAttempts = 20;
        }
      }
    });
  }

  /**
   * Actual activation of a selected overlay
   */
  private void activateOverlay(int categoryId, int itemIndex) {
    // Does nothing if the overlay is already placed. Otherwise the picker closes before the asset
    // is resolved, even when the asset is not found.
    Overlay overlay = categories.get(categoryId).overlays.get(itemIndex);
    if (!overlay.enabled) {
      if (selectionScroll != null)
        hideCategoryScroll();
      hideCategoryStrip();
      String path = overlay.path;
      // Earlier overlays stop listening for touches, so the newly added overlay is the only one
      // that gestures move; the others keep their last position.
      for (int i = 0; i < categories.size(); i++) {
        for (int j = 0; j < categories.get(i).overlayCount; j++) {
          if (categories.get(i).overlays.get(j).enabled) {
            categories.get(i).overlays.get(j).imageView.setOnTouchListener(null);
          }
        }
      }
      ImageAssetLoader loader = new ImageAssetLoader(this);
      String assetPath = loader.getFile(path);
      // When the asset cannot be found, the overlay stays disabled and no view is added.
      if (assetPath != null) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565; // 50% memory.
        overlay.bitmap = BitmapFactory.decodeFile(assetPath, options);

        overlay.imageView = new ImageView(this);
        overlay.imageView.setImageBitmap(overlay.bitmap);
        overlay.imageView.setScaleType(ImageView.ScaleType.MATRIX);
        overlay.imageView.setOnTouchListener(this);
        overlay.enabled = true;

        // Resets the shared matrix for the new overlay: a 1 px offset, then a scale by px per dp
        // so bitmap pixels are drawn as dip, matching the photo.
        overlayMatrix.setTranslate(1f, 1f);
        overlayMatrix.postScale((float) ScreenDims.doubleDP2DoublePX(1.0), (float) ScreenDims.doubleDP2DoublePX(1.0));
        overlay.imageView.setImageMatrix(overlayMatrix);
        // Full width and the photo's height, aligned to the bottom like the photo, so matrix
        // coordinates share the photo view's origin.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(imageHeight));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageContainer.addView(overlay.imageView, params);
        activeOverlay = overlay;
        Log.i(TAG, "Added overlay");
      }
    }
  }

  /**
   * Remove the category strip
   */
  private void hideCategoryStrip() {
    // Same pattern as hideCategoryScroll: safe to call when the strip is already closed, and it
    // clears the field that the menu button checks.
    if (selectionStrip != null) {
      if (selectionStrip.getChildCount() != 0)
        selectionStrip.removeAllViews();
      middleLayout.removeView(selectionStrip);
      selectionStrip = null;
    }
  }

  /**
   * styling of TextView in a category bar
   */
  private void styleCategoryTab(int index) {
    // Index 0 gets the left shape, the last index the right shape, and the rest the middle shape;
    // a single category gets the left shape.
    if (index == 0) {
      categoryViews[index].setBackgroundResource(R.drawable.left_sc_bg);
    } else if (index >= categories.size() - 1) {
      categoryViews[index].setBackgroundResource(R.drawable.right_sc_bg);
    } else {
      categoryViews[index].setBackgroundResource(R.drawable.middle_sc_bg);
    }
  }

  /**
   * Unselected variant, using the same first, last and middle split as styleCategoryTab.
   */
  private void styleCategoryTabHover(int index) {
    if (index == 0) {
      categoryViews[index].setBackgroundResource(R.drawable.left_sc_bg_hover);
    } else if (index >= categories.size() - 1) {
      categoryViews[index].setBackgroundResource(R.drawable.right_sc_bg_hover);
    } else {
      categoryViews[index].setBackgroundResource(R.drawable.middle_sc_bg_hover);
    }
  }

  /**
   * make sure all active overlays are properly merged and shared
   */
  private void applyAndShare() {
    // Each share rebuilds the merged bitmap from the untouched photo, so overlays are never drawn
    // twice.
    BitmapHelper.recycle(mergedBitmap);
    mergedBitmap = copyToMutable(baseBitmap);
    mergeOverlays();
    shareMergedImage();
  }

  /**
   * Copies the pixels through a memory-mapped temp file in the cache directory into a new bitmap
   * of the same size and config. A bitmap from createBitmap(width, height, config) is mutable, and
   * I/O failures return null.
   */
  private Bitmap copyToMutable(Bitmap original) {
    Bitmap destination = null;
    try {
      File temp = File.createTempFile("demoFunPhoto", "txt", getCacheDir());
      RandomAccessFile accessFile = new RandomAccessFile(temp, "rw");
      Bitmap.Config bpConfig = original.getConfig();
      int width = original.getWidth();
      int height = original.getHeight();
      // Is a 8888
      int sample = bpConfig == Bitmap.Config.ARGB_8888 ? 4 : 2;
      FileChannel channel = accessFile.getChannel();
      MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, width * height * sample);
      original.copyPixelsToBuffer(map);
      destination = Bitmap.createBitmap(width, height, bpConfig);
      // copyPixelsToBuffer moves the buffer position to the end, so it is rewound before reading
      // back.
      map.position(0);
      destination.copyPixelsFromBuffer(map);
      channel.close();
      accessFile.close();
      temp.delete();
    } catch (FileNotFoundException e) {
      Log.i(TAG, "Convert to mutable exception:" + Log.getStackTraceString(e));
    } catch (IOException e) {
      Log.i(TAG, "Convert to mutable exception:" + Log.getStackTraceString(e));
    }
    return destination;
  }

  /**
   * Display the overlays of a category in a scroll view
   */
  private void showCategoryScroll(int categortyIndex) {
    // The category's frame image is a vertical strip of overlayCount equal cells. Each cell gets a
    // transparent button, and enabled overlays get a green dot.
    selectionScroll = new ScrollView(this);
    String imageName = categories.get(categortyIndex).frameName;
    int numEntries = categories.get(categortyIndex).overlayCount;
    ImageAssetLoader loader = new ImageAssetLoader(this);
    String assetPath = loader.getFile(imageName);
    if (assetPath != null) {
      BitmapHelper.recycle(selectionBitmap);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      selectionBitmap = null;
      selectionBitmap = BitmapFactory.decodeFile(assetPath, options);
      RelativeLayout content = new RelativeLayout(this);
      content.setBackground(new BitmapDrawable(getResources(), selectionBitmap));
      // Integer division. A 600 px strip with 5 entries gives 120, so button i starts at 120*i,
      // and any leftover rows below the last cell have no button.
      int heightCell = selectionBitmap.getHeight() / numEntries;
      selectionScroll.addView(content, ScreenDims.dp2px(selectionBitmap.getWidth()), ScreenDims.dp2px(selectionBitmap.getHeight()));
      for (int i = 0; i < numEntries; i++) {
        if (categories.get(categortyIndex).overlays.get(i).enabled) {
          ImageView imageView = new ImageView(this);
          imageView.setImageResource(R.drawable.map_green_dot);
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          // The dot sits 10 dip inside the top-left corner of its cell.
          params.setMargins(ScreenDims.dp2px(10), ScreenDims.dp2px(heightCell * i + 10), 0, 0);
          content.addView(imageView, params);
        }
        Button itemView = new Button(this);
        // The button id is the overlay index, and the click reads selectedCategory at click time.
        itemView.setId(i);
        itemView.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenDims.dp2px((selectionBitmap.getWidth())), ScreenDims.dp2px(heightCell));
        params.setMargins(0, ScreenDims.dp2px(heightCell * i), 0, 0);
        content.addView(itemView, params);
        itemView.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            Log.i(TAG, "Button pressed with index:" + v.getId());
            activateOverlay(selectedCategory, v.getId());
            clearButton.setEnabled(true);
          }
        });
      }
      // Same formula as displayHeight less another 40, the height given to the tab row in
      // showCategoryStrip.
      int heightVP = ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - ScreenDims.STATUS_BAR_HEIGHT_DIP - topBarHeight - 55 - 40;
      Log.i(TAG, "Overlay height:" + heightVP + " h:" + ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP + " S:" + ScreenDims.STATUS_BAR_HEIGHT_PX + " T:" + ScreenDims.TITLE_HEIGHT_PX);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenDims.dp2px(selectionBitmap.getWidth()), ScreenDims.dp2px(heightVP));
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      // The scroll view is added to the layout only when the frame asset was found.
      middleLayout.addView(selectionScroll, params);
    }
  }

  /**
   * Frees both photo bitmaps and every overlay's bitmap and view after the base class has
   * finished.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    BitmapHelper.recycle(baseBitmap);
    BitmapHelper.recycle(mergedBitmap);
    clearOverlays();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 7:
        // Request code 7 comes from the share button, and a granted first result runs the share
        // directly.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applyAndShare();
        }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Closes only when the user registered while this screen was open.
    if (restrictionChecked == false) {
      if (SystemSettings.isUserRegistered()) {
        finish();
        TabBarController.finishTransition(this);
      }
    }
  }

  /**
   * Drag and pinch state machine for the touched overlay. Each event rebuilds overlayMatrix from
   * the snapshot taken at gesture start, shows it on the view and stores it in activeOverlay.
   */
  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    Log.i(TAG, "On touch");
    TouchEventBase event = TouchEventBase.obtain(motionEvent);
    ImageView view1 = (ImageView) view;
    onPointersChanged(event);
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        // One finger starts a drag, measured from this point.
        savedMatrix.set(overlayMatrix);
        lastTouch.set(event.getX(), event.getY());
        touchMode = 1;
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        // Zoom starts only when the fingers are more than 10 px apart, which keeps the scale ratio
        // from dividing by a tiny distance.
        baseDistance = computeSpacing(event);
        if (baseDistance > 10f) {
          savedMatrix.set(overlayMatrix);
          computeMidpoint(startMidPoint, event);
          touchMode = 2;
        }
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        // Lifting any finger ends the gesture; the next ACTION_DOWN takes a fresh snapshot.
        touchMode = 0;
        break;
      case MotionEvent.ACTION_MOVE:
        if (touchMode == 1) {
          overlayMatrix.set(savedMatrix);
          // Offset from the down point, applied to the snapshot; a finger 30 px right of where it
          // landed moves the overlay 30 px right.
          overlayMatrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
        } else if (touchMode == 2) {
          float spacing = computeSpacing(event);
          if (spacing > 10f) {
            overlayMatrix.set(savedMatrix);
            // Worked case: fingers 100 px apart at start and 150 px now give a scale of 1.5 about
            // the starting midpoint.
            float scale = spacing / baseDistance;
            overlayMatrix.postScale(scale, scale, startMidPoint.x, startMidPoint.y);
          }
        }
        break;
    }
    view1.setImageMatrix(overlayMatrix);
    // Keeps the overlay's own matrix in step, so the placement survives after overlayMatrix is
    // reset for another overlay.
    activeOverlay.matrix.set(overlayMatrix);
    return true; // indicate event was handled
  }

  /**
   * Empty; it is called for every touch event before the action switch.
   */
  private void onPointersChanged(TouchEventBase event) {
  }

  /**
   * Determine the space between the first two fingers
   */
  private float computeSpacing(TouchEventBase event) {
    // Straight-line distance between pointers 0 and 1, so at least two pointers must be down.
    // Offsets of 3 and 4 give 5.
    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return (float) Math.sqrt(x * x + y * y);
  }

  /**
   * Calculate the mid point of the first two fingers
   */
  private void computeMidpoint(PointF point, TouchEventBase event) {
    // Average of the two pointer positions, written into the point that is passed in.
    float x = event.getX(0) + event.getX(1);
    float y = event.getY(0) + event.getY(1);
    point.set(x / 2, y / 2);
  }
}
