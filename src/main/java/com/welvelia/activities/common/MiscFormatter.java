/*
 * Styles title-bar parts for the session's current program: the back button, titles and subtitles
 * in the program tint colour and custom font, the program-switch button caption and the title
 * background image. The caption and background are read from CM_PROGRAM queries built from the
 * session's program id. The short name is cached on the Session after its first successful read.
 * setTitleBackground gets its image from getProgramTitleBackgroundBitmap, crops a 44 px strip and
 * scales it to the title bar, or uses a flat colour when no image exists.
 */
package com.welvelia.activities.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.controls.ActionBarTheme;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.model.CustomFont;
import com.welvelia.model.Session;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.KeyValue;

public class MiscFormatter {
    private static final String TAG = MiscFormatter.class.getSimpleName();

    /**
     * Return codes of setSelectProgramBtnText that tell the caller which caption style was
     * applied.
     */
    public final static int PROGRAM_BUTTON_TEXT_HIDE = 0;
    public final static int PROGRAM_BUTTON_TEXT_HOME = 1;
    public final static int PROGRAM_BUTTON_TEXT_NORMAL = 2;

    /**
     * Shows the button with the theme's back icon, centred; a null button is ignored.
     */
    public void formatBackButton(Button btnBack, String label, boolean hide) {
        if (btnBack != null) {
            btnBack.setVisibility(View.VISIBLE);
            btnBack.setBackgroundResource(ActionBarTheme.getBackIconResId());
            btnBack.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Single-line form of formatTitle.
     */
    public void formatTitle(AutoResizeTextView tvLabel, String label,
                            boolean hide, int fontSize, CustomFont customFont) {
        formatTitle(tvLabel, label, hide, fontSize, 1, customFont);
    }

    /**
     * Font and tint colour are applied even when the text is hidden or empty. Text, centring, end
     * ellipsis and a minimum text size of 10 are set only for non-empty, unhidden text; otherwise
     * the view keeps its previous text.
     */
    public void formatTitle(AutoResizeTextView tvLabel, String value,
                            boolean hide, int fontSize, int maxLines, CustomFont customFont) {

        if (tvLabel != null) {
            if (customFont != null && customFont.getTypeface() != null) {
                tvLabel.setTypeface(customFont.getTypeface());
            } else {
                tvLabel.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            tvLabel.setTextColor(appData.getProgram(tvLabel.getContext()).tintColor);
            if ((value != null) && (value.length() > 0) && (hide != true)) {
                tvLabel.setEllipsize(TextUtils.TruncateAt.END);
                tvLabel.setGravity(Gravity.CENTER);
                tvLabel.setMinTextSize(10f);
                tvLabel.setText(value);
            }
        }

    }

    /**
     * Variant for a plain TextView. It fills the parent width with 5dp horizontal and 2dp vertical
     * padding. It makes the view visible only for a non-empty, unhidden label, so a hidden label
     * leaves visibility as it was. A custom font is set only in that case too.
     */
    public void formatSubtitle(TextView tvLabel, String label, boolean hide, CustomFont customFont) {

        if (tvLabel != null) {
            tvLabel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            tvLabel.setGravity(Gravity.CENTER);
            tvLabel.setPadding(ScreenDims.dp2px(5), ScreenDims.dp2px(2),
                    ScreenDims.dp2px(5), ScreenDims.dp2px(2));

            tvLabel.setTextColor(appData.getProgram(tvLabel.getContext()).tintColor);
            if ((label != null) && (label.length() > 0) && (hide != true)) {
                if (customFont != null && customFont.getTypeface() != null) {
                    tvLabel.setTypeface(customFont.getTypeface());
                }
                tvLabel.setText(label);
                tvLabel.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Applies the same rules as formatTitle, to a subtitle view that shrinks its text.
     */
    public void formatSubtitle(AutoResizeTextView tvLabel, String label,
                               boolean hide, CustomFont customFont) {
        if (tvLabel != null) {
            if (customFont != null && customFont.getTypeface() != null) {

                tvLabel.setTypeface(customFont.getTypeface());
            } else {
                tvLabel.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            tvLabel.setTextColor(appData.getProgram(tvLabel.getContext()).tintColor);
            if ((label != null) && (label.length() > 0) && (hide != true)) {
                tvLabel.setEllipsize(TextUtils.TruncateAt.END);
                tvLabel.setGravity(Gravity.CENTER);
                tvLabel.setMinTextSize(10f);
                tvLabel.setText(label);
            }
        }
    }

    /**
     * Initialised when the formatter is constructed and used by the format methods to read the
     * program tint colour.
     */
    private Session appData = Session.getInstance();


    /**
     * Sets the program button caption from the session short name. "#HIDE" blanks it and returns
     * HIDE. Any other name starting with '#' shows the rest, so "#Home" shows "Home" and returns
     * HOME. Otherwise the name is read again from CM_PROGRAM, cut to 8 characters and centred,
     * returning NORMAL.
     */
    public int setSelectProgramBtnText(Button btn) {
        int retCodeType;
        Session appData = Session.getInstance();

        // Queried only while no short name is cached; a null column leaves it null, so the query
        // runs again on the next call.
        if (appData.shortName == null) {
            String query = "select ShortName from CM_PROGRAM where ProgramID = "
                    + appData.getValidProgramId();
            KeyValue[][] kv = TableGateway.queryRows(query);
            if ((kv != null) && (kv.length > 0)) {
                if (kv[0][0].value != null) {
                    appData.shortName = kv[0][0].value.toString();
                }
            }
        }

        String uSN = appData.shortName;

        Log.i(TAG, "universal short name:" + uSN);
        if ((uSN != null) && uSN.equals("#HIDE")) {
            btn.setText("");
            retCodeType = PROGRAM_BUTTON_TEXT_HIDE;
        } else if ((uSN != null) && uSN.startsWith("#")) {
            uSN = uSN.substring(1, uSN.length());
            btn.setText(uSN);
            retCodeType = PROGRAM_BUTTON_TEXT_HOME;
        } else {
            // Takes the first column, then the title column; "Programs" is used only when both
            // read as null, and an empty result keeps the cached name.
            String query = "select ShortName, TargetProgramTitle from CM_PROGRAM where ProgramID = "
                    + appData.programId;
            KeyValue[][] kv = TableGateway.queryRows(query);
            if ((kv != null) && (kv.length > 0)) {
                if (kv[0][0].toString() != null)
                    uSN = kv[0][0].toString();
                else if (kv[0][1].toString() != null)
                    uSN = kv[0][1].toString();
                else
                    uSN = "Programs";
            }

            // Names of 8 or more characters keep only their first 8, so "Conferences" becomes
            // "Conferen"; shorter names are shown whole.
            if ((uSN != null) && (uSN.length() >= 8)) {
                uSN = uSN.substring(0, 8);
            }
            btn.setText(uSN);
            btn.setGravity(Gravity.CENTER);
            retCodeType = PROGRAM_BUTTON_TEXT_NORMAL;
        }

        return retCodeType;
    }

    /**
     * With orgID null, it looks up the current program's custom title background file and resolves
     * it to a local path through ImageAssetLoader. If there is none and the current program id is
     * not the fixed value below, it tries the parent program of the same organization instead. A
     * non-null orgID is used directly as the asset file name. The result is null when no file can
     * be decoded.
     */
    public Bitmap getProgramTitleBackgroundBitmap(Context context, String orgID) {
        Bitmap bgbmp = null;
        if (orgID == null) {
            String query = "select CustomTitleBackgroundImageFN from CM_PROGRAM where ProgramID =" + Session.getInstance().getValidProgramId();
            KeyValue[][] kv = TableGateway.queryRows(query);

            String filePath = null;
            // Null and empty results fall through to the parent program image.
            if ((kv != null) && (kv.length > 0) && (kv[0][0].value != null)) {
                ImageAssetLoader assetLoader = new ImageAssetLoader(context);
                filePath = assetLoader
                        .getFile(kv[0][0].value.toString());

            } else if (Session.getInstance().programTable.getCurrentProgramId() != 1312438) {
                // fall back to the image of the organization's parent program
                query = "select CustomTitleBackgroundImageFN from CM_PROGRAM where IsParentProgram = 1" + " and OrganizationID =" + Session.getInstance().programTable.getOrganizationId();

                kv = TableGateway.queryRows(query);
                if ((kv != null) && (kv.length > 0) && (kv[0][0].value != null)) {
                    ImageAssetLoader assetLoader = new ImageAssetLoader(context);
                    filePath = assetLoader
                            .getFile(kv[0][0].value.toString());
                }

            }
            bgbmp = BitmapFactory.decodeFile(filePath);
        } else {
            ImageAssetLoader assetLoader = new ImageAssetLoader(context);
            String filePath = assetLoader.getFile(orgID);
            bgbmp = BitmapFactory.decodeFile(filePath);
        }
        return bgbmp;
    }

    /**
     * Draws the bitmap only when it is at least 44 px tall, or 88 px when 640 px or wider. For
     * example, a 640x100 image has its top 640x88 strip scaled to the device width and title
     * height. A shorter image leaves the bar unchanged, with neither image nor colour set; no
     * bitmap at all gives the default colour.
     */
    public void setTitleBackground(Context context, RelativeLayout titleBar, String orgFileName, int defaultColor) {
        Bitmap titleImageBitmap = getProgramTitleBackgroundBitmap(context, orgFileName);
        if (titleImageBitmap != null) {
            // wide images hold the 44px title bar at double size
            int titleBarMultiplier = 1;
            if (titleImageBitmap.getWidth() >= 640) {
                titleBarMultiplier = 2;
            }
            if (titleImageBitmap.getHeight() >= 44 * titleBarMultiplier) {
                Bitmap croppedBitmap = Bitmap.createBitmap(titleImageBitmap, 0, 0, titleImageBitmap.getWidth(), 44 * titleBarMultiplier);
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, ScreenDims.DEVICE_DISPLAY_WIDTH_DIP, ScreenDims.TITLE_HEIGHT_PX, true);
                titleBar.setBackground(new BitmapDrawable(context.getResources(), resizedBitmap));
                titleBar.setVisibility(View.VISIBLE);

            }
        } else {
            titleBar.setBackgroundColor(defaultColor);
        }
    }


}
