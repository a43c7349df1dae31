/*
 * Feeds a ListView with a mixed list of letter headers, Section rows and upload records, drawing
 * each row from an optional MenuItemStyle and sending taps to an object detail screen, a guide or
 * the owning activity. Callers first build the list with createListView, then fill it through
 * setItems or setTourItems, which build the row vector and tell the list to redraw. getView picks
 * one of three view types per row and reuses cached view holders. It also attaches touch and
 * map-icon listeners, which find the row again from the row view's id or the button's tag. The
 * tour ID given at construction decides whether a tour ID array and index go into each detail
 * intent.
 */
package com.welvelia.activities.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.activities.gpmenuitems.MenuItemConfig;
import com.welvelia.activities.gpmenuitems.UploadRecord;
import com.welvelia.activities.mza.ObjectDetailView;
import com.welvelia.assets.DrawableLoader;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.content.db.Guide;
import com.welvelia.model.MenuItemStyle;
import com.welvelia.model.Section;
import com.welvelia.utilities.AppUtils;
import com.welvelia.utilities.WayfindLauncher;
import com.welvelia.edgellhtf.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ObjectListAdapter extends BaseAdapter
{
    private final static String logTag = ObjectListAdapter.class.getSimpleName();
    private BaseMenuItem activity = null;
    /**
     * Holds rows of mixed kinds: String entries are letter headers, Section entries are guide
     * rows, and anything else is drawn as a record row. getView and the touch listener both index
     * it by list position.
     */
    private Vector<Object> rows = null;
    private ListView listView;
    private EditText searchBox;
    private MenuItemConfig config;
    private MenuItemStyle style;
    /**
     * rowHeightPx is set only by createListView. It is read when row views are inflated and when
     * background images are scaled.
     */
    private int sectionBackgroundColor, sectionTextColor, rowHeightPx;
    private String contextName;
    private ImageAssetLoader fileResolver;
    private BitmapFactory.Options decodeOptions;
    /**
     * Extra lookup path passed to DrawableLoader when the wayfind icon for a map button is loaded.
     */
    public String mapIconPath = null;
    public String searchFilter = null;

    /**
     * When non-zero, setItems puts a Guide built from this id at the top of the list, ahead of
     * every record.
     */
    private long headerId = 0;
    /**
     * A non-zero value means the list shows a tour: record IDs are collected, and the tour ID and
     * an ID array go into each detail intent.
     */
    private long tourId = 0;
    /**
     * Filled by setItems with the IDs of the non-favorite records, in list order, but only while
     * tourId is non-zero.
     */
    private List<Long> tourObjectIds = null;
    private List<Long> tourItemIds = null;
    /**
     * When true, rows get no map button and the detail screen is asked to hide its map and tab
     * bar.
     */
    private boolean hideMap = false;

    public ObjectListAdapter(BaseMenuItem act, MenuItemConfig cfg, String menuName, int sectionBkColor,
            int sectionTxtColor, EditText mbox, long forTourID, boolean doNotShowMap)
    {
        activity = act;
        config = cfg;
        // The style starts as the config's own loader; setConfig can later replace both.
        style = cfg.loader;
        rows = new Vector<Object>();
        contextName = menuName;
        sectionBackgroundColor = sectionBkColor;
        sectionTextColor = sectionTxtColor;
        fileResolver = new ImageAssetLoader(activity);
        searchBox = mbox;
        tourId = forTourID;
        hideMap = doNotShowMap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

    }

    private void openObjectDetail(long oid, int objectIndex)
    {
        Intent intent = new Intent(activity, ObjectDetailView.class);
        intent.putExtra("ObjectID", oid);
        if (tourId != 0)
        {
            intent.putExtra("TourID", tourId);
            // tourItemIds is null unless setTourItems has run. In that case the index of oid in the
            // plain tour object list is passed along with that list.
            if (tourItemIds == null)
            {
                intent.putExtra("TourObjectIDArray",
                        AppUtils.toLongArray(tourObjectIds));
                // indexOf returns -1 when oid is not in the list, so Math.max turns a missing
                // object into index 0.
                intent.putExtra("TourIndex", Math.max(tourObjectIds.indexOf(oid), 0));

            } else
            {
                // Linear search for oid. With tourItemIds [5, 9, 12], oid 9 stops the loop at 1,
                // so TourIndex is 1. oid 7 runs the loop to 3, which equals the size, so TourIndex
                // falls back to 0.
                int tourIndex = 0;
                for (long tourObjectId : tourItemIds)
                {
                    if (tourObjectId == oid)
                        break;
                    tourIndex++;
                }
                intent.putExtra("TourIndex", (tourIndex < tourItemIds.size()) ? tourIndex : 0);
                intent.putExtra("TourObjectIDArray", AppUtils.toLongArray(tourItemIds));
            }
        }

        if (hideMap)
        {
            intent.putExtra("DoNotShowMap", true);
            intent.putExtra("SuppressTabBar", true);
        }

        activity.startActivity(intent);

        // Picks the slide animation for the screen just started; Android applies it to the
        // transition only when it is called right after startActivity.
        activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
    }

    /**
     * The holders cache the child views found once at inflation, so recycled rows skip
     * findViewById.
     */
    static class SectionViewHolder
    {
        LinearLayout rlSection;
        TextView tvSection;
    }

    static class RowViewHolder
    {
        RelativeLayout rlRow;
        ImageView ivRowThumbnail;
        TextView tvRowTitle;
        TextView tvRowSubtitle;
        ImageButton ibRowMapIcon;
    }

    /**
     * Must run before setItems, which calls setSelection on the list built here. The list has no
     * scrollbar, fading edge or cache colour, and neither it nor its items take focus, so touches
     * go to the row views.
     */
    public ListView createListView(boolean paddingForTabBar)
    {
        listView = new ListView(activity);
        listView.setPadding(0, 0, 0, 0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setFadingEdgeLength(0);
        listView.setDivider(activity.getResources().getDrawable(R.drawable.activity_line));
        listView.getDrawingCache(false);
        listView.setScrollingCacheEnabled(false);
        listView.setCacheColorHint(0);
        listView.setBackgroundColor(0);
        listView.setItemsCanFocus(false);
        listView.setFocusable(false);
        listView.setAdapter(this);
        if (paddingForTabBar)
            listView.setPadding(0, 0, 0, ScreenDims.TAB_HEIGHT_PX);
        if (style != null)
        {
            if (style.hasStyle && style.isSelectable)
            {
                // Selectable styled rows get their backgrounds set in getView, so the divider line
                // is removed.
                listView.setDivider(null);
                listView.setDividerHeight(0);
            }
        }
        // Row height is the style's height converted from dp to pixels when the style is active,
        // else the shared default. getView applies it to each newly inflated row.
        rowHeightPx = (style.hasStyle) ? ScreenDims.dp2px(style.height) : ScreenDims.DEFAULT_MENUITEM_ROW_HEIGHT_PX;
        return listView;
    }

    /**
     * Opens the tour item at a position in tourItemIds, which only setTourItems fills. An unset
     * list or a position past its end does nothing.
     */
    public void openTourItemAt(int position)
    {
        if (tourItemIds != null && tourItemIds.size() > position)
        {
            openObjectDetail(tourItemIds.get(position), 0);
        }
    }

    public void setHeaderId(long id)
    {
        headerId = id;
    }

    /**
     * Swaps config and style without rebuilding rows; rowHeightPx keeps the value computed in
     * createListView.
     */
    public void setConfig(MenuItemConfig loader, MenuItemStyle loaderstyle)
    {
        config = loader;
        style = loaderstyle;
    }

    /**
     * Replaces the whole row list and asks the attached list to redraw.
     */
    public void setRows(Vector<Object> objects)
    {
        this.rows = objects;
        this.notifyDataSetChanged();
    }

    /**
     * Collects the tour's record IDs for detail navigation, then builds the visible rows from
     * records. With tourId 0 the ID list stays empty but non-null; openObjectDetail reads it only
     * when tourId is set.
     */
    public void setTourItems(Vector<UploadRecord> records, Vector<UploadRecord> tourRecords, boolean addSections)
    {
        tourItemIds = new ArrayList<Long>();
        for (UploadRecord uploadRecord : tourRecords)
        {
            if (tourId != 0)
                tourItemIds.add(new Long(uploadRecord.id));
        }

        setItems(records, addSections);
    }

    /**
     * Builds the row vector: an optional Guide header, then each non-favorite record, with
     * optional letter headers in front of them. It then passes the vector to setRows. It needs
     * createListView to have run, since listView is assigned only there.
     */
    public void setItems(Vector<UploadRecord> records, boolean addSections)
    {
        Vector<Object> objects = new Vector<Object>();
        tourObjectIds = new ArrayList<Long>();
        int rowIndex = 0;
        String previousLetter = "";
        if (headerId != 0)
        {
            objects.add(new Guide(headerId));
            // Starting at 1 shifts the shading. With a header the first record gets rowIndex 2 and
            // uploaded false; without one it gets 1 and uploaded true.
            rowIndex = 1;
        }
        for (UploadRecord uploadRecord : records)
        {
            // Favorite records are left out of both the rows and the tour ID list.
            if (!uploadRecord.favorite)
            {
                if (tourId != 0)
                {
                    tourObjectIds.add(new Long(uploadRecord.id));
                }
                if (addSections)
                {
                    String name = uploadRecord.subtitle;
                    String firstLetter = (name == null || name.length() == 0) ? "" : name.substring(0, 1);
                    // Example: subtitles "3D", "Art", "Apse", "Bird" give headers "#", "A" and
                    // "B". "Apse" adds none, because "A" does not sort after "A".
                    if (firstLetter.compareTo("0") >= 0 && firstLetter.compareTo("9") <= 0)
                        firstLetter = "#";
                    // A section header is added only when the first letter sorts after the
                    // previous one. This assumes the records arrive ordered by sortTitle. Digits
                    // are grouped under "#", which sorts before letters. An empty sortTitle gets
                    // no header.
                    if (previousLetter.compareTo(firstLetter) < 0)
                    {
                        objects.add(firstLetter);
                        previousLetter = firstLetter;
                    }
                }
                // Flag every other row for alternate shading.
                uploadRecord.uploaded = ((++rowIndex) % 2) == 1;
                objects.add(uploadRecord);
            }
        }
        setRows(objects);

        // Every rebuild scrolls the list back to the top.
        listView.setSelection(0);
    }

    @Override
    public int getCount()
    {
        // A null row list counts as empty.
        return (rows == null) ? 0 : rows.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself, not the row object.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        Object row = rows.get(position);
        // Header strings map to 0, Section rows to 1, and every other row, records included, to 2.
        // getView switches on these numbers, and ListView recycles views only between rows of the
        // same type.
        return (row instanceof String) ? 0 : ((row instanceof Section) ? 1 : 2);
    }

    @Override
    public int getViewTypeCount()
    {
        // Must match the three values getItemViewType returns, so a recycled view always comes
        // back with the right holder in its tag.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Object row = rows.get(position);

        RowViewHolder cacheRow = null;
        SectionViewHolder cacheSection = null;

        String rtitle = null;
        String rsubtitle = null;
        String rlogo = null;
        String rbackground = null;

        // Stays 0 for Section rows, so they never show a map button.
        long rmapObjectId = 0;

        int typeOfView = getItemViewType(position);

        // A new view is inflated and its holder stored in the tag. A recycled view of the same
        // type already carries that holder.
        if (convertView == null)
        {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (typeOfView)
            {
                case 0:
                    convertView = vi.inflate(R.layout.table_section, parent, false);
                    cacheSection = new SectionViewHolder();
                    cacheSection.rlSection = (LinearLayout) convertView.findViewById(R.id.llSection);
                    cacheSection.tvSection = (TextView) convertView.findViewById(R.id.tvSection);
                    convertView.setTag(cacheSection);
                    break;
                case 1:
                case 2:
                    convertView = vi.inflate(R.layout.table_row, parent, false);
                    cacheRow = new RowViewHolder();
                    cacheRow.rlRow = (RelativeLayout) convertView.findViewById(R.id.rlRow);
                    // apply the configured row height
                    ViewGroup.LayoutParams rlLayout = cacheRow.rlRow.getLayoutParams();
                    if (rlLayout != null)
                    {
                        // Height is set only when the view is inflated. Recycled rows keep it, so
                        // a later change to rowHeightPx reaches only newly inflated rows.
                        rlLayout.height = rowHeightPx;
                    }
                    cacheRow.ivRowThumbnail = (ImageView) convertView.findViewById(R.id.ivRowThumbnail);
                    cacheRow.tvRowTitle = (TextView) convertView.findViewById(R.id.tvRowTitle);
                    cacheRow.tvRowSubtitle = (TextView) convertView.findViewById(R.id.tvRowSubtitle);
                    cacheRow.ibRowMapIcon = (ImageButton) convertView.findViewById(R.id.ibRowMapIcon);
                    convertView.setTag(cacheRow);
                    break;
            }
        } else
        {
            switch (typeOfView)
            {
                case 0:
                    cacheSection = (SectionViewHolder) convertView.getTag();
                    break;
                case 1:
                case 2:
                    cacheRow = (RowViewHolder) convertView.getTag();
                    break;
            }

        }

        boolean bDisplayAltRowColor = false;

        // Fill in each row based on the cache for that row.
        switch (typeOfView)
        {
            case 0:
                String label = (String) row;
                if (label != null)
                {
                    cacheSection.rlSection.setBackgroundColor(sectionBackgroundColor);
                    cacheSection.tvSection.setText(label);
                    cacheSection.tvSection.setTextColor(sectionTextColor);
                }
                break;
            case 1:
                // Section rows have no logo, so the thumbnail falls back to the background image,
                // and they always take the alternate shade flag.
                Section section = (Section) row;
                rtitle = section.targetTitle;
                rsubtitle = section.targetDescription;
                rlogo = null;
                rbackground = section.buttonBackgroundImageFn;
                bDisplayAltRowColor = true;
                // falls through to the shared row setup
            case 2:
                if (typeOfView == 2)
                {
                    UploadRecord record = (UploadRecord) row;
                    rtitle = record.title;
                    rsubtitle = record.subtitle;
                    rlogo = record.thumbnailPath;
                    rbackground = record.location;
                    bDisplayAltRowColor = record.uploaded;
                    // The record's startTime value is used as the map object id; zero hides the
                    // map button.
                    rmapObjectId = record.startTime;
                }

                // Stores the position as the row view's id. The touch listener reads it back to
                // find both the row data and the on-screen view.
                cacheRow.rlRow.setId(position);

                if (style != null && style.hasStyle)
                {
                    // Clears any background left by a recycled row before the image or colour is
                    // chosen.
                    cacheRow.rlRow.setBackground(null);
                    String backgroundImagePath = null;
                    if (rbackground != null)
                    {
                        backgroundImagePath = fileResolver.getFile(rbackground);
                        if (backgroundImagePath != null)
                        {
                            Bitmap backgroundBitmap = BitmapFactory.decodeFile(backgroundImagePath,
                                    decodeOptions);
                            if (backgroundBitmap != null)
                            {
                                int w = backgroundBitmap.getWidth();
                                int h = backgroundBitmap.getHeight();
                                // Width should always be the full width
                                float widthDiff = (float) (1.0 * ScreenDims.DEVICE_DISPLAY_WIDTH_DIP);
                                // The scale factors stretch the bitmap to the display width and
                                // the row height without keeping its aspect ratio. A 720x240 image
                                // with width 360 and row height 120 gives 0.5 by 0.5, producing
                                // 360x120.
                                widthDiff = widthDiff / w;
                                float heightDiff = (float) (1.0 * rowHeightPx);
                                heightDiff = heightDiff / h;
                                Matrix matrix = new Matrix();
                                matrix.postScale(widthDiff, heightDiff);
                                Bitmap resizedBackgroundBitmap = Bitmap.createBitmap(backgroundBitmap, 0, 0, w, h,
                                        matrix, true);
                                BitmapDrawable drawable = new BitmapDrawable(activity.getResources(),
                                        resizedBackgroundBitmap);
                                cacheRow.rlRow.setBackground(drawable);
                            } else
                                Log.e(logTag, "Could not decode button background image file:" + backgroundImagePath);
                        }
                    }

                    // without a logo of its own the row falls back to the background image
                    String logoPath = backgroundImagePath;
                    if (style.hasImageArea)
                    {
                        // With an image area, the row's own logo wins. A null logo reuses the
                        // background image, and a logo that cannot be resolved leaves logoPath
                        // null, so the thumbnail is hidden below.
                        logoPath = (rlogo != null) ? fileResolver.getFile(rlogo) : backgroundImagePath;
                        if (logoPath != null)
                        {
                            cacheRow.ivRowThumbnail.setVisibility(View.VISIBLE);
                            style.applyImageFromPath(cacheRow.ivRowThumbnail, logoPath);
                            cacheRow.ivRowThumbnail.setLayoutParams(style.buildLayoutParams(style.imageArea));
                        }
                    }

                    // Also reached when the style has no image area and the row has no background.
                    // This clears any image left on a recycled thumbnail.
                    if (logoPath == null)
                    {
                        cacheRow.ivRowThumbnail.setImageResource(0);
                        cacheRow.ivRowThumbnail.setVisibility(View.GONE);
                    }

                    if (style.hasTitleArea)
                    {
                        style.applyTitleText(cacheRow.tvRowTitle, rtitle);
                        cacheRow.tvRowTitle.setLayoutParams(style.buildLayoutParams(style.titleArea));
                    }

                    // A missing subtitle hides its view, so it takes no space in the row.
                    if (style.hasSubTitleArea && rsubtitle != null)
                    {
                        cacheRow.tvRowSubtitle.setVisibility(View.VISIBLE);
                        style.applySubTitleText(cacheRow.tvRowSubtitle, rsubtitle);
                        ViewGroup.LayoutParams berrylayout = style.buildLayoutParams(style.subTitleArea);
                        cacheRow.tvRowSubtitle.setLayoutParams(berrylayout);
                    } else
                        cacheRow.tvRowSubtitle.setVisibility(View.GONE);
                    // The button shows only when the style reserves space for it, the row has a
                    // non-zero map id and maps are not hidden.
                    if (style.hasMapIconArea && rmapObjectId != 0 && hideMap == false)
                    {
                        String mapIconName = "button_wayfind1.png";
                        Drawable buttonImageDrawable = DrawableLoader.loadDrawable(activity,
                                mapIconName, ActionBarTheme.getWayfindIconResId(), mapIconPath);

                        cacheRow.ibRowMapIcon.setVisibility(View.VISIBLE);
                        cacheRow.ibRowMapIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        style.applyButtonIcon(cacheRow.ibRowMapIcon, buttonImageDrawable);
                        ViewGroup.LayoutParams mapLayout = style.buildLayoutParams(style.mapIconArea);
                        cacheRow.ibRowMapIcon.setLayoutParams(mapLayout);
                        // The id travels as a string tag and is parsed at click time. Each bind
                        // rewrites it, so a recycled button opens the current row's object.
                        cacheRow.ibRowMapIcon.setTag("" + rmapObjectId);
                        cacheRow.ibRowMapIcon.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (v.getTag() != null)
                                {
                                    long objectID = Long.parseLong(v.getTag().toString());
                                    if (objectID != 0)
                                    {
                                        WayfindLauncher.launchWayfind(activity, objectID, 0, 0, contextName, null);
                                    }
                                }
                            }
                        });
                    } else
                    {
                        cacheRow.ibRowMapIcon.setImageResource(0);
                        cacheRow.ibRowMapIcon.setVisibility(View.GONE);
                    }
                    if (bDisplayAltRowColor)
                    {
                        if (style.evenBgColor != 0)
                            cacheRow.rlRow.setBackgroundColor(style.oddBgColor);
                    } else
                    {
                        if (style.oddBgColor != 0)
                            cacheRow.rlRow.setBackgroundColor(style.evenBgColor);
                    }
                } else
                {
                    // Unstyled rows get a fixed look: white background and a single-line bold
                    // black title of size 18, padded in dp converted to pixels.
                    cacheRow.rlRow.setBackgroundColor(Color.WHITE);
                    cacheRow.tvRowTitle.setEllipsize(TextUtils.TruncateAt.END);
                    cacheRow.tvRowTitle.setSingleLine();
                    cacheRow.tvRowTitle.setText(rtitle);
                    cacheRow.tvRowTitle.setTextSize(18);
                    cacheRow.tvRowTitle.setTypeface(null, Typeface.BOLD);
                    cacheRow.tvRowTitle.setTextColor(Color.BLACK);
                    cacheRow.tvRowTitle.setPadding(ScreenDims.dp2px(20), ScreenDims.dp2px(5), 0, 0);

                }

                // Returns true for every event it reaches, so it handles the whole gesture itself.
                // It dims the row on down, restores it on up or cancel, and runs the tap action on
                // up.
                cacheRow.rlRow.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent ev)
                    {
                        int idx = v.getId();
                        // Finds the row view again by its id in the activity; if no view has that
                        // id, the event is not consumed.
                        if (activity.findViewById(idx) == null)
                            return false;
                        RelativeLayout crl = (RelativeLayout) activity.findViewById(idx);
                        if (ev.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            // Pressing a row hides the soft keyboard opened for the search box.
                            if (searchBox != null)
                            {
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                            }
                            // A zero-length animation with fillAfter dims the row to 40% opacity
                            // at once and keeps it there until up or cancel restores it.
                            AlphaAnimation alpha = new AlphaAnimation(1F, (float) 0.4);
                            alpha.setDuration(0);
                            alpha.setFillAfter(true);
                            crl.startAnimation(alpha);
                        } else if (ev.getAction() == MotionEvent.ACTION_UP
                                || ev.getAction() == MotionEvent.ACTION_CANCEL)
                        {
                            AlphaAnimation alpha = new AlphaAnimation((float) 0.4, 1F);
                            alpha.setDuration(0);
                            alpha.setFillAfter(true);
                            if (crl != null)
                            {
                                crl.startAnimation(alpha);
                            }
                        }

                        if (ev.getAction() == MotionEvent.ACTION_UP)
                        {
                            v.playSoundEffect(SoundEffectConstants.CLICK);
                            // idx is the position stored with setId, so this is the data of the
                            // row that was tapped.
                            Object row = rows.get(idx);
                            if (row instanceof Section)
                            {
                                Section section = (Section) row;
                                // Section rows are guides: they open the guide instead of an
                                // object detail, so the record handling below is skipped.
                                MenuItemNavigator.showGuide(activity, section.id, null, 1);
                                return true;
                            }
                            UploadRecord record = (UploadRecord) row;
                            // Config type 0 or a loaded config opens the object detail directly.
                            // Any other type passes the position, the type twice and the record to
                            // the activity.
                            if (config.type == 0 || config.loaded)
                            {
                                Log.i(logTag, "Title:" + record.title +
                                        " primaryKeyID:" + record.id + " Config type:" + config.type + " Config title:" + config.title);
                                openObjectDetail(record.id, idx);
                            } else
                            {
                                activity.onTableRowTapped(idx, config.type, config.type, record);
                            }
                        }
                        return true;

                    }
                });

                break;
        }
        return convertView;
    }

}
