/*
 * Runs a camera capture screen. The photo or video is taken through the system camera intents,
 * either at once in onCreate or when the HTML page loaded into the WebView sends a command.
 * takePhoto and takeMovie set photoPath and moviePath. onActivityResult, the delayed save tasks,
 * loadPreviewImage and submitComment all read those paths later, so a new capture replaces the
 * files that the next steps use. Depending on captureSettings, a result is copied into the media
 * store, deleted and captured again in continuous mode, or shown with a comment box. Sending a
 * comment writes a capture record and may open the gallery screen. When the user comes back from
 * the gallery, onResume starts the next capture of the same kind.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera.CameraInfo;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.XCOEditTextBackEvent;
import com.welvelia.activities.common.html.WebViewSupport;
import com.welvelia.activities.common.html.XCOHTMLCommand;
import com.welvelia.activities.common.html.XCOHTMLCommandConsumer;
import com.welvelia.activities.common.html.XCOHTMLPageURLRequestHandler;
import com.welvelia.activities.common.html.XCOJavascript;
import com.welvelia.activities.controls.GuideImageLoader;
import com.welvelia.activities.controls.RegistrationDialog;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.MediaRecord2;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.DateUtils2;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.LivePhotoMovieCaptureTable;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.AndroidVersion;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.IdGenerator;
import com.welvelia.utilities.PermissionHelper;
import com.welvelia.utilities.ToastHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Menu item screen that captures photos or movies with the device camera and lets the user
 * add a comment before the capture is stored.
 */
public class CortinaCamMenuItem extends BaseMenuItem implements ActivityCompat.OnRequestPermissionsResultCallback,XCOHTMLCommandConsumer {

    /**
     * Static, so it is shared by all instances. onCreate sets it from the "PreviousTitle" extra,
     * and it is passed on to every gallery intent.
     */
    public static String previousTitle2;
    private static final String logTag = CortinaCamMenuItem.class.getSimpleName();
    /**
     * The Session singleton, taken when the object is built. It supplies the user id for records
     * and the geofence state for the page script.
     */
    private Session appConfig = Session.getInstance();

    /**
     * Set only by the page's "setValueString" command and stored as the record's userValueString.
     * It stays null if the page never sends that command.
     */
    private String userValue;
    /**
     * For photos this is the full-size JPEG the camera writes. For movies it is the JPEG thumbnail
     * that onActivityResult creates. In both cases it is the record's thumbnail and the preview
     * source.
     */
    private String photoPath;
    private String moviePath;
    private String pendingPath = null;
    /**
     * Set in onActivityResult from the request code. It decides which path the record's main file
     * points to and which capture onResume restarts.
     */
    private boolean isMovie;
    private Bitmap cachedBitmap;
    private Drawable backgroundDrawable;
    /**
     * Half-size decode used only inside savePhotoTask, recycled before and after each use.
     */
    private Bitmap decodedBitmap;
    /**
     * The preview bitmap, replaced on each loadPreviewImage call and recycled in onDestroy. It may
     * be null if the photo could not be decoded.
     */
    private Bitmap scaledBitmap = null;

    private TransactionItem menuItemData2;
    private HtmlPage menuConfig;
    /**
     * Built in onCreate from the menu item's list. Every capture, task and click handler reads it,
     * so it must exist before any of them run.
     */
    private CaptureOptions captureSettings = null;
    /**
     * Stays null when the menu item has no HTML page, which is why fadeWebView and
     * showCommentScreen check it first.
     */
    private WebView webView = null;
    private ImageView previewImage;
    private Thread loadThread;

    /**
     * Registration state captured in onCreate. onResume compares it with the current state to
     * detect a registration made while this screen was open.
     */
    private boolean isFeatureEnabled = false;
    /**
     * Set when the Send button opens the gallery in continuous mode without finishing this screen.
     * onResume clears it and starts the next capture.
     */
    private boolean returnedFromGallery;

    /**
     * Grows by 5 for each failed permission check and is capped at 20: 0, 5, 10, 15, 20, 20. It is
     * passed to the toast as its last argument. Because the toast needs a value above zero, the
     * first failure never shows it.
     */
    private int permissionRetries = 0;
    /**
     * Remembers which capture asked for permission, so that onRequestPermissionsResult repeats the
     * same kind once access is granted.
     */
    private boolean isCapturingMovie = false;

    public static boolean cameraActive=false;


    /**
     * Posted to the UI thread by loadThread after the background image has been fetched. Any
     * exception while building the page is swallowed, and the spacer, background and registration
     * check below still run.
     */
    Runnable showWebViewTask = new Runnable() {
        @Override
        public void run() {
            try {
                /**
                 * NOTE: WebView can only be created on the UI thread
                 */
                webView = new WebViewSupport().getConfiguredWebView(CortinaCamMenuItem.this, false, true);
                // Passing this screen as the command consumer routes the page's commands to
                // xcoHTMLCommandExecute.
                webView.setWebViewClient(new XCOHTMLPageURLRequestHandler(CortinaCamMenuItem.this, CortinaCamMenuItem.this));
                String pathX = menuConfig.prepareHtml(CortinaCamMenuItem.this, Session.getInstance().selectedProgramId);
                XCOJavascript sj = new XCOJavascript();
                // The shared script include is written before loadUrl, so the page can read the
                // title, subtitle, width and geofence state when it loads.
                sj.createJavascriptGeneralIncludeFile(CortinaCamMenuItem.this, menuConfig, settings, 0,ScreenDims.DEVICE_DISPLAY_WIDTH_DIP, menuItemData2.targetTitle,
                        menuItemData2.subtitle,  SystemSettings.isOptionSelected(), appConfig.geofenceState);
                webView.loadUrl("file://" + pathX);
                middleLinearLayout.setGravity(Gravity.CENTER);
                middleLinearLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } catch (Exception ex)  {
            }
            // An 80-pixel empty TextView placed under the WebView as a spacer.
            TextView t = new TextView(CortinaCamMenuItem.this);
            t.setHeight(80);
            middleLinearLayout.addView(t);
            // Applies the page's background image to the layout.
            onPlaybackStopped();
            // Shows the registration dialog when the capture options require it, using the
            // options' registration text. The dialog's return value does not change anything that
            // follows.
            if (captureSettings.requiresRegistration() ) {
                if (!new RegistrationDialog().checkRegistrationOrShowDialog(CortinaCamMenuItem.this, menuItemData2.targetTitle, true, captureSettings.getRegText())) {
                }
            }
        }
    };
    /**
     * Posted 500 ms after a successful photo result when the capture is meant to be saved. It
     * decodes the photo at half size in RGB_565 and inserts it into the media store, using the
     * item title as the title and the current time as the description.
     */
    Runnable savePhotoTask = new Runnable() {
        @Override
        public void run() {
            try {
                System.gc();
                com.welvelia.assets.BitmapHelper.recycle(decodedBitmap);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = false;
                opts.inDither = false;  // Disable Dithering mode
                opts.inPreferredConfig = Bitmap.Config.RGB_565;   // Decodes the picture with less memory than ARGB_8888
                // A sample size of 2 halves each dimension, and RGB_565 uses 2 bytes per pixel. A
                // 4000x3000 photo therefore decodes to 2000x1500, which is 6,000,000 bytes.
                opts.inSampleSize = 2;
                opts.inTempStorage = new byte[32 * 1024];
                decodedBitmap = BitmapFactory.decodeFile(photoPath, opts);
                MediaStore.Images.Media.insertImage(getContentResolver(), decodedBitmap, menuItemData2.targetTitle, new Date().toString());
                com.welvelia.assets.BitmapHelper.recycle(decodedBitmap);
            } catch (Exception ex) {
                Log.e(logTag, "Exception saving photo image to media store:" + ex.getMessage());
            }
            // In upload mode 1 the cache file is removed once it has been copied. Continuous
            // capture then opens the camera again at once, so no comment screen appears.
            if (captureSettings.uploadMode == 1) {
                    new File(photoPath).delete();
                    if (captureSettings.isContinuousCapture()) takePhoto();
            }
        }
    };
    /**
     * Posted 500 ms after a movie result when the capture is meant to be saved. It inserts a new
     * video row that carries only its MIME type, streams the cached file into it in 4 KB chunks,
     * and then asks the media scanner to index the new URI. Any exception is only logged, and the
     * cleanup below still runs.
     */
    Runnable saveMovieTask = new Runnable() {
        @Override
        public void run() {
            try {
                File movieFile = new File(moviePath);
                ContentValues values = new ContentValues(2);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                InputStream in = new FileInputStream(movieFile);
                OutputStream out = getContentResolver().openOutputStream(uri);
                byte buf[] = new byte[4096];
                int len;
                while((len = in.read(buf)) != -1){
                    out.write(buf, 0, len);
                }
                out.flush();
                in.close();
                out.close();
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

            } catch (Exception ex) {
                Log.e(logTag, "Exception saving movie to media store:" + ex.getMessage());
            }
            // Upload mode 1 keeps no local copy: both the movie and its thumbnail are deleted, and
            // continuous capture records again.
            if (captureSettings.uploadMode == 1) {
                new File(photoPath).delete();
                new File(moviePath).delete();
                if (captureSettings.isContinuousCapture()) takeMovie();
            }
        }
    };

    Runnable refreshCommentsTask = new Runnable() {
        @Override
        public void run() {
            closeActivity();
        }
    };


    /**
     * The comment bar and its widgets are created in showCommentScreen. The Send handler removes
     * them again in continuous mode.
     */
    private RelativeLayout commentBar;
    private XCOEditTextBackEvent commentEdit;
    private Button clearCommentButton;
    private Button sendButton;

    /**
     * Called only at the end of onActivityResult. It swaps the WebView for a preview of photoPath,
     * which for a movie is its thumbnail, and overlays a comment editor near the top and a bar
     * with Clear and Send at the bottom.
     */
    private void showCommentScreen() {
        /**
         * comment input box
         */
        Log.i(logTag, "Get comments");

        if (webView != null) {middleLinearLayout.removeView(webView);}
        previewImage = new ImageView(this);
        // loadPreviewImage replaces scaledBitmap, so it must run before the bitmap is set. If the
        // file cannot be decoded, scaledBitmap is null and the view stays empty.
        loadPreviewImage();
        previewImage.setImageBitmap(scaledBitmap);
        previewImage.setPadding(0, ScreenDims.dp2px(80), 0, 0);
        middleLinearLayout.addView(previewImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        commentEdit = new XCOEditTextBackEvent(this);
        commentEdit.setTextSize(20);
        commentEdit.setTypeface(null, Typeface.BOLD);
        commentEdit.setTextColor(Color.WHITE);
        commentEdit.setBackgroundColor(Color.BLACK);
        commentEdit.setHint(R.string.strAddComment);
        commentEdit.setGravity(Gravity.TOP);
        commentEdit.setInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentEdit.setHorizontallyScrolling(false);
        commentEdit.setLines(8);
        // The width is the display width less 40 dp, which together with the 20 dp left margin
        // leaves 20 dp on each side. On a 360 dp display the box is 320 dp wide and 160 dp tall.
        RelativeLayout.LayoutParams ep = new RelativeLayout.LayoutParams(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 40), ScreenDims.dp2px(160));
        ep.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ep.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ep.leftMargin = ScreenDims.dp2px(20);
        ep.topMargin = ScreenDims.dp2px(20);
        // The editor goes into middleLayout rather than the linear layout, so it sits on top of
        // the preview instead of below it.
        middleLayout.addView(commentEdit, ep);
        commentEdit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the normal focus and keyboard handling still run after the
                // cursor is shown.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((EditText) v).setCursorVisible(true);
                }
                return false;
            }
        });
        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, or IME_NULL from an Enter key, reveals the Clear button. Returning false
                // lets the editor's default action still run.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    clearCommentButton.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });


        commentBar = new RelativeLayout(this);
        // The bar is 50 dp tall and pinned to the bottom, with 5 dp padding above and below. Its
        // background is black at alpha 180 of 255, about 70% opaque.
        RelativeLayout.LayoutParams cbp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,ScreenDims.dp2px(50));
        cbp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        commentBar.setPadding(0,ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5));
        middleLayout.addView(commentBar, cbp);
        commentBar.setBackgroundColor(Color.argb(180, 0, 0, 0));


        /**
         * clear comment button
         */
        clearCommentButton = new Button(this);
        clearCommentButton.setBackgroundResource(R.drawable.button_generic);
        clearCommentButton.setText(R.string.strCortinaCamClearComment);
        clearCommentButton.setTextColor(Color.WHITE);
        clearCommentButton.setTextSize(14);
        // Clear stays hidden until the user presses Done in the editor, and it hides itself again
        // after wiping the text.
        clearCommentButton.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams clearButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,ScreenDims.dp2px(40));
        clearButtonParams.setMargins(0,0,0,0);
        commentBar.addView(clearCommentButton,  clearButtonParams);
        clearCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentEdit.setText("");
                clearCommentButton.setVisibility(View.INVISIBLE);
            }
        });


        /**
         * send button
         */
        sendButton  = new Button(this);
        sendButton.setBackgroundResource(R.drawable.button_generic);
        sendButton.setText(R.string.strCortinaCamSend);
        sendButton.setTextColor(Color.WHITE);
        sendButton.setTextSize(14);
        RelativeLayout.LayoutParams sendButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The left margin is the display width less 100 dp, which puts Send near the right edge.
        // On a 360 dp display the margin is 260 dp.
        sendButtonParams.setMargins(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 100),0,0,0);
        commentBar.addView(sendButton,  sendButtonParams );
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In upload mode 1 Send does nothing. In mode 0 the record is saved and the screen
                // stays. Any other mode saves the record and then opens the gallery.
                if (captureSettings.uploadMode != 1) {
                        /**
                         * Save comment
                         */
                        submitComment();
                        if (captureSettings.uploadMode != 0) {
                            // Outside continuous mode the screen finishes as the gallery opens. In
                            // continuous mode the comment views are removed and
                            // returnedFromGallery is set, so onResume starts the next capture.
                            if (!captureSettings.isContinuousCapture()) {
                                finish(); // We are not returning from gallery, so finish while we open it
                            } else {
                                // Remove views from the parent body
                                middleLayout.removeView(commentEdit);
                                middleLinearLayout.removeView(previewImage);
                                middleLayout.removeView(commentBar);
                                returnedFromGallery = true;
                            }

                            Intent intent = new Intent(CortinaCamMenuItem.this, CortinaCamGallery.class);
                            intent.putExtra("MenuItemID", menuItemData2.gpMenuItemId);
                            intent.putExtra("PreviousTitle", previousTitle2);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                        }
                }
            }
        });

    }

    /**
     * Inserts one capture row that is marked neither uploaded nor processed. The main path follows
     * isMovie, while the thumbnail is always photoPath. An empty comment is stored as null. The
     * size is the byte length of the main file, and File.length gives 0 when the file is missing.
     */
    private void submitComment() {
        MediaRecord2 rec = new MediaRecord2();
        rec.livePhotoMovieCaptureId = IdGenerator.nextLivePhotoCaptureId();
        rec.userId = appConfig.userProfile.getUserId();
        rec.name = menuItemData2.targetTitle;
        rec.category = captureSettings.getCategory();
        rec.savedDateTime = DateUtils2.nowIso();
        rec.uploaded = false;
        rec.isMovie = isMovie;
        rec.photoOrMoviePath = isMovie ? moviePath : photoPath;
        rec.thumbnailImagePath = photoPath;
        rec.userValueString = userValue;
        rec.photoGalleryMenuItemId = menuItemData2.gpMenuItemId;
        rec.comments = commentEdit.getText().toString().length()>0 ? commentEdit.getText().toString() : null;
        rec.processed = false;
        rec.photoOrMovieSize = new File(isMovie ? moviePath : photoPath).length();
        LivePhotoMovieCaptureTable t = new LivePhotoMovieCaptureTable();
        t.insertLivePhotoMovieCapture(rec);

    }

    /**
     * Dims the page to 50% over 250 ms when a capture result arrives. setFillAfter keeps it dimmed
     * after the animation ends.
     */
    private void fadeWebView() {
        if (webView != null) {
            AlphaAnimation a2 = new AlphaAnimation(1f, 0.5f);
            a2.setDuration(250);
            a2.setFillAfter(true);
            webView.startAnimation(a2);
        }
    }


    /**
     * Builds the preview in three steps: a bounds-only decode reads the size, a power-of-two
     * subsampled decode limits memory, and the result is scaled to fit 320 px by the screen height
     * less 147, rotated by its EXIF tag and cropped by 8 px.
     */
    private void loadPreviewImage() {
        com.welvelia.assets.BitmapHelper.recycle(scaledBitmap);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
        // outHeight.
        opts.inJustDecodeBounds = true;
        opts.inDither = false;  // Disable Dithering mode
        opts.inPreferredConfig = Bitmap.Config.RGB_565;   // Set default decode color format
        opts.inSampleSize = 2;
        opts.inTempStorage = new byte[32 * 1024];
        BitmapFactory.decodeFile(photoPath, opts);
        // determine size of bitmap previewImage... set to max width
        int sampleSize = 1;
        int imgWidth = opts.outWidth;
        int imgHeight = opts.outHeight;
        int maxWidth = 320;
        int maxHeight = 480;
        // The loop halves while both halves still reach 320 and 480. For a 3264x2448 image:
        // 1632x1224 with sample size 2, then 816x612 with sample size 4, then it stops because 306
        // is below 480.
        while (((imgWidth / 2) >= maxWidth) && ((imgHeight / 2) >= maxHeight)) {
            imgWidth = imgWidth / 2;
            imgHeight = imgHeight / 2;
            sampleSize = sampleSize * 2;
        }
        // New options with only the sample size set, so this decode produces real pixels in the
        // default ARGB_8888 format.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        com.welvelia.assets.BitmapHelper.recycle(scaledBitmap);
        scaledBitmap = BitmapFactory.decodeFile(photoPath, options);
        if (scaledBitmap != null) {
            Log.i(logTag, "ImageTools scale:" + sampleSize + " size:" + (scaledBitmap.getRowBytes() * scaledBitmap.getHeight()));
        }
        if (scaledBitmap == null) return;
        int origHeight = scaledBitmap.getHeight();
        int origWidth = scaledBitmap.getWidth();

        // The height limit is the display height less 147. A 640 dp display gives 493.
        float maxImageHeight = ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 163 + 16;
        ExifInterface ei;
        try {
            // If EXIF cannot be read, ei stays null and the image is shown without rotation.
            ei = new ExifInterface(photoPath);
        } catch (IOException e1) {
            e1.printStackTrace();
            ei = null;
        }
        int orientation = 0;
        // true when the image is rotated by 90 or 270 degrees, so width and height trade places
        boolean needComponentSwap = false;
        Matrix matrix = new Matrix();
        if (ei != null) {
            // Reads the orientation tag as an integer. Any value other than 90, 180 or 270
            // leaves the identity matrix.
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    needComponentSwap = true;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    needComponentSwap = true;
                    break;
                default:
                    break;
            }
        }

        // The fit is worked out on the dimensions as they will appear. For a 90 or 270 rotation
        // the stored width and height are swapped first.
        int imgWDIP = origHeight;
        int imgHDIP = origWidth;
        if (!needComponentSwap) {
            imgWDIP = origWidth;
            imgHDIP = origHeight;
        }

        int displayWidth = 320;
        float maxBWDIP = displayWidth;
        float maxBHDIP = maxImageHeight;
        float newScaleValueW = (float)maxBWDIP / (float)imgWDIP;
        float newScaleValueH = (float)maxBHDIP / (float)imgHDIP;
        // The smaller ratio wins, so both sides fit. An 816x612 image tagged 90 appears as
        // 612x816. The ratios are 320/612 = 0.523 and 493/816 = 0.604, so 0.523 is used, giving
        // 320x426.
        float newScaleValue = newScaleValueW> newScaleValueH ? newScaleValueH : newScaleValueW;
        int scaleToFitImageDimW = (int)(imgWDIP * newScaleValue);
        int scaleToFitImageDimH = (int)(imgHDIP * newScaleValue);
        // Scaling is applied to the unrotated bitmap, so the fitted size is swapped back. In the
        // example, 320x426 becomes 426x320, and the rotation later turns it upright again.
        if (needComponentSwap) {
            int xt = scaleToFitImageDimW;
            scaleToFitImageDimW = scaleToFitImageDimH;
            scaleToFitImageDimH = xt;
        }
        Bitmap scaledBmp;

        try {
            // Continuing the example, the scaled 426x320 bitmap is cropped to 418x320 and rotated
            // to 320x418. The 8 px come off the unrotated left edge, so after a 90 or 270 rotation
            // they fall on the top or bottom.
            scaledBmp = Bitmap.createScaledBitmap(scaledBitmap, scaleToFitImageDimW, scaleToFitImageDimH, true);
            com.welvelia.assets.BitmapHelper.recycle(scaledBitmap);
            // Drop the leftmost 8 pixels while applying the rotation
            scaledBitmap = Bitmap.createBitmap(scaledBmp, 8, 0, scaledBmp.getWidth()-  8, scaledBmp.getHeight(), matrix, true);
            scaledBmp.recycle();

        } catch (Exception ex) {
            Log.e(logTag, "Exception creating bitmap:" + ex.getMessage());
        }
    }

    /**
     * Builds a path in the capture directory from "lpImg_", the last four characters of the build
     * display string, epoch seconds and an extension. takeMovie's two calls share one stem.
     * buildDisplay must have at least four characters, or substring throws.
     */
    private String buildMediaPath(boolean isMovie) {
        // Integer division drops the milliseconds: 12,345 ms gives 12. Two captures of the same
        // kind within one second get the same name.
        long millis = new Date().getTime() / 1000L;  // Always UTC for a unique file name
        String buildId = DeviceInfo.buildDisplay.substring(DeviceInfo.buildDisplay.length()-4);
        String p2 = new StringBuilder().append(CacheDirs.captureDir).append("lpImg_").append(buildId).append("_").append(millis).append(isMovie ? ".mp4" : ".jpg").toString();
        Log.i(logTag, "Photo/movie path:" + p2);
        return p2;
    }

    /**
     * When the page names a background image, it is scaled to fit using the base class's
     * imageBitmap. The linear layout is made transparent so the background set on middleLayout
     * shows through.
     */
    private void onPlaybackStopped() {
        if (menuConfig != null && menuConfig.backgroundImageFn != null) {
            backgroundDrawable = GuideImageLoader.scaledFitDrawable(imageBitmap, menuConfig.backgroundImageFn, this);
        }
        if (backgroundDrawable!= null) {
            middleLinearLayout.setBackgroundColor(Color.TRANSPARENT);
            middleLayout.setBackground(backgroundDrawable);
        }
    }

    /**
     * Permission request code 2 matches the case handled in onRequestPermissionsResult, and only a
     * status of 1 goes on to capture.
     */
    private void takePhoto() {
        isCapturingMovie = false;
        int permissionStatus = PermissionHelper.checkPermission(this, 2);
        if (permissionStatus != 1) {
            if ((permissionRetries>0)&&(permissionStatus==-1)) {
                ToastHelper.showToastWithDuration(this, getResources().getString(R.string.txtPhotoPermissionsFailure), 150, permissionRetries);
            }
            permissionRetries = permissionRetries + 5;
            if (permissionRetries > 20) permissionRetries = 20;
        } else {
            photoPath = buildMediaPath(false);
            // EXTRA_OUTPUT asks the camera app to write the full-size image to photoPath. The
            // result comes back under request code 1437.
            Uri outputFileUri = Uri.fromFile(new File(photoPath));
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            if (captureSettings.isFrontCamera()) {
                // A string extra that MediaStore does not define, so whether the front camera is
                // used depends on the camera app.
                cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", CameraInfo.CAMERA_FACING_FRONT);
            }
            startActivityForResult(cameraIntent, 1437);
        }
    }

    private void takeMovie() {
        isCapturingMovie = true;
        int permissionStatus = PermissionHelper.checkPermission(this, 2);
        if (permissionStatus != 1) {
            if ((permissionRetries>0)&&(permissionStatus==-1)) {
                ToastHelper.showToastWithDuration(this, getResources().getString(R.string.txtPhotoPermissionsFailure), 150, permissionRetries);
            }
            permissionRetries = permissionRetries + 5;
            if (permissionRetries > 20) permissionRetries = 20;
        } else {
            // Both paths come from the same stem, one .mp4 and one .jpg. The JPEG is filled with a
            // thumbnail after recording.
            moviePath = buildMediaPath(true);
            photoPath = buildMediaPath(false);
            Uri outputFileUri = Uri.fromFile(new File(moviePath));
            Log.i(logTag, "Video URI:" + outputFileUri.toString());
            Intent videoCaptureIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
            // On older versions no output file is requested. The camera app then chooses the
            // location, and onActivityResult copies the video from the returned URI into
            // moviePath.
            if (AndroidVersion.isAtLeastIceCreamSandwich()) {
                videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            }
            videoCaptureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, captureSettings.getMaxMovieLengthSecs());
            // The duration limit is given in seconds. MediaStore defines quality 0 as low quality.
            videoCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            if (captureSettings.isFrontCamera()) {
                videoCaptureIntent.putExtra("android.intent.extras.CAMERA_FACING", CameraInfo.CAMERA_FACING_FRONT);
            }
            startActivityForResult(videoCaptureIntent, 1438);
        }
    }

    /**
     * Activity Result Handler, for "add photo"
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the camera closes this screen for every request, including in continuous
        // mode. A result code that is neither canceled nor OK skips both branches and shows the
        // comment screen.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 1437) {
                    isMovie = false;
                    fadeWebView();
                    ToastHelper.showToastWithDuration(this, getResources().getString(R.string.strSavingInGallery), 0, 10);
                    // When the photo is saved, the method returns after posting savePhotoTask, so
                    // no comment screen follows. Only a capture marked not to be saved can reach
                    // the comment screen, and then only outside upload mode 1.
                    if (!captureSettings.isDoNotCapture()) {
                        /**
                         * Update media records
                         */
                        new Handler().postDelayed(savePhotoTask, 500);
                        return;
                    } else {
                        if (captureSettings.uploadMode == 1) {  // no save to the gallery required or sync, just delete the file from the cache
                            new File(photoPath).delete();
                            if (captureSettings.isContinuousCapture()) takePhoto();
                            return;
                        }
                    }
                } else if (requestCode == 1438) {  // movie capture
                    Log.i(logTag, "Camera Movie Request received");
                    isMovie = true;
                    fadeWebView();
                    // Video captured and saved to moviePath
                    ToastHelper.showToastWithDuration(this, getResources().getString(R.string.strSavingInGallery), 0, 10);
                    Log.i(logTag, "Thumbnail file path:" + photoPath);
                    Log.i(logTag, "Movie file path:" + moviePath);
                    File movieFile = new File(moviePath);
                    // Runs when the camera ignored EXTRA_OUTPUT. The video is copied from the
                    // returned content URI into moviePath in 1 KB chunks.
                    if (!movieFile.exists()) {
                        Log.i(logTag, "Ignored video path, Manually copy video to destination");
                        Uri tempUri = data.getData();
                        InputStream fis = null;
                        try {
                            // create a stream to read from the built-in content provider
                            AssetFileDescriptor f = getContentResolver().openAssetFileDescriptor(tempUri, "r");
                            fis = f.createInputStream();
                            FileOutputStream fos = new FileOutputStream(movieFile);
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = fis.read(buffer)) > 0) {
                                fos.write(buffer, 0, read);
                            }
                            fis.close();
                            fos.close();
                        } catch (IOException e) {
                            Log.e(logTag, "Exception savining video:" + e.getMessage());
                        }
                    }
                    if (!movieFile.exists()) {
                        Log.i(logTag, "File does not exist");
                    }
                    // A full-screen thumbnail is tried first, then the smaller kind. If both are
                    // null, the write below fails inside the try and is only logged, leaving no
                    // file at photoPath.
                    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(movieFile.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                    if (thumb == null) {
                        thumb = ThumbnailUtils.createVideoThumbnail(movieFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                    }
                    if (thumb == null) {
                        Log.e(logTag, "Movie thumbnail bitmap is null");
                    }
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // The frame is compressed to JPEG at quality 85 and written to photoPath.
                        // It later serves as the preview and as the record's thumbnail.
                        thumb.compress(Bitmap.CompressFormat.JPEG, 85, bos);
                        byte[] bb = bos.toByteArray();
                        FileOutputStream fos = new FileOutputStream(photoPath);
                        fos.write(bb);
                        fos.flush();
                        fos.close();
                    } catch (Exception ex) {
                        Log.e(logTag, "Exception saving movie thumbnail:" + ex.getMessage());
                    }
                    com.welvelia.assets.BitmapHelper.recycle(thumb);
                    if (!captureSettings.isDoNotCapture()) {
                        Log.i(logTag, "Capture media movie");
                        /**
                         * Update media records
                         */
                        new Handler().postDelayed(saveMovieTask, 500);
                        // In upload mode 1 the posted save task also deletes both files and
                        // restarts capture, so this returns. In other modes the method goes on to
                        // the comment screen.
                        if (captureSettings.uploadMode == 1) return;
                    }
                    // Reached in upload mode 1 only when the movie is not saved. Nothing is kept:
                    // both files are removed and continuous mode records again.
                    if (captureSettings.uploadMode == 1) {  // no save to the gallery required, just delete the file from cache
                        Log.i(logTag, "No upload configigured");
                        new File(photoPath).delete();
                        new File(moviePath).delete();
                        if (captureSettings.isContinuousCapture()) takeMovie();
                        return;
                    }
                } else {
                    // An unknown request code is logged and does not reach the comment screen.
                    Log.e(logTag, "Ignoring photo select request code:" + requestCode);
                    return;
                }
            }
            showCommentScreen();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras must be present, since "MenuItemID" is read without a null check. The menu
        // item is handed to the base class before super.onCreate runs, and only when its id is
        // nonzero.
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        long subChapterId = extras.getLong("MenuItemID");
        previousTitle2 = extras.getString("PreviousTitle");
        menuItemData2 = new GpMenuItem(subChapterId);
        if (menuItemData2!=null && menuItemData2.gpMenuItemId!=0) {
            super.loadMenuItemData(menuItemData2);
            syncEnabled = false;
        }
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception ex) {
            // If the base setup throws, the error is logged and this page closes.
            Log.e(logTag, "Failed to create page", ex);
            finish();
            return;
        }

        if (cachedBitmap != null) {
            cachedBitmap.recycle();
        }

        // Built before any capture can start, because both branches below lead to takePhoto or
        // takeMovie, which read it.
        captureSettings = new CaptureOptions(menuItemData2.list);
        // onResume compares this snapshot with the live value to detect a registration made while
        // this screen was open.
        isFeatureEnabled = SystemSettings.isUserRegistered();

        super.setTitle4(menuItemData2.targetTitle, 0);
        super.setSubtitle(menuItemData2.subtitle);
        ImageButton nextBtn = (ImageButton) findViewById(R.id.baseNextIBtn);
        nextBtn.setVisibility( View.INVISIBLE);

        // Keep a copy of the category for easy retrieval
        if (menuItemData2.list != null) {
            // Stored in a static Session field, so other screens can read the current category.
            Session.currentCategory = menuItemData2.list.toString();
        } else {
            Session.currentCategory = null;
        }

        // Set the component control background color
        middleLinearLayout.setBackgroundColor(Color.TRANSPARENT);

        // Load cached data for this content
        menuConfig = new ContentRecord(menuItemData2.htmlPageId);
        // With a page the camera waits for a command from it; without one capture starts at once.
        if (menuConfig!= null && menuItemData2.htmlPageId != 0) { // are there details with this content
            /*
             * Load cached assets first
             */
            loadThread =  new Thread()	{
                @Override
                public void run() {
                    if (menuConfig != null && menuConfig.backgroundImageFn != null) {
                        ImageAssetLoader ail = new ImageAssetLoader(CortinaCamMenuItem.this);
                        ail.getFile(menuConfig.backgroundImageFn);
                    }
                    runOnUiThread(showWebViewTask);
                }
            };
            loadThread.start();
        } else {
            // Without a page, capture starts at once: content type 1 records a movie, and any
            // other value takes a photo.
            switch (captureSettings.contentType) {
                case 1:
                    takeMovie();
                    break;
                default:
                    takePhoto();
                    break;
            }
        }



    }

    @Override
    public void onDestroy(){
        // Bitmaps are recycled after the base teardown, guarded against null because either one
        // may never have been created.
        super.onDestroy();
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
        }
        if (scaledBitmap != null) {
            scaledBitmap.recycle();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 2 from takePhoto or takeMovie is handled. A grant repeats the capture
        // kind stored in isCapturingMovie. A denial or empty result does nothing, so the next
        // attempt goes through the failure branch again.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!isCapturingMovie) {
                        takePhoto();
                    } else {
                        takeMovie();
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the user registered while this screen was open, the screen closes and the tab bar
        // opens. Otherwise, a return from the gallery in continuous mode restarts the last capture
        // kind. On first start returnedFromGallery is false, so nothing happens.
        if (!isFeatureEnabled && SystemSettings.isUserRegistered()) {
            finish();
            TabBarController.open(this);
        } else {
            if (returnedFromGallery) {
                returnedFromGallery = false;
                if (isMovie) {
                    takeMovie();
                } else {
                    takePhoto();
                }
            }
        }
    }

    @Override
    public void xcoHTMLCommandExecute(XCOHTMLCommand cmd) {
        // Commands from the page are matched without regard to case. "takePhotoOrMovie" and
        // "uploadCaptures" are only logged.
        if (cmd.command.equalsIgnoreCase("setValueString")) {
            Log.i(logTag, "User value string:" + cmd.strValue);
            userValue = cmd.strValue;
        } else if (cmd.command.equalsIgnoreCase("takePhoto")) {
            Log.i(logTag, "Take photo");
            takePhoto();
        } else if (cmd.command.equalsIgnoreCase("takeMovie")) {
            Log.i(logTag, "Take movie");
            takeMovie();
        } else if (cmd.command.equalsIgnoreCase("takePhotoOrMovie")) {
            Log.i(logTag, "Take photo or movie");

        } else if (cmd.command.equalsIgnoreCase("uploadCaptures")) {
            Log.i(logTag, "Upload captures");

        } else if (cmd.command.equalsIgnoreCase("showPhotoGallery")) {
            Log.i(logTag, "Show photo gallery");
            // Like the Send button, but returnedFromGallery is not set. In continuous mode the
            // screen stays open and onResume does not start a new capture.
            if (!captureSettings.isContinuousCapture()) {
                finish(); // We are not returning from gallery, so finish while we open it
            }
            Intent intent = new Intent(CortinaCamMenuItem.this, CortinaCamGallery.class);
            intent.putExtra("MenuItemID", menuItemData2.gpMenuItemId);
            intent.putExtra("PreviousTitle", previousTitle2);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left, R.anim.slide_right );
        }

    }

}
