/*
 * Lists the images passed in the ImagePaths extra as a grid of thumbnails, and starts the puzzle
 * game for the image the user taps. Title, subtitle and options come from the launching intent and
 * are passed on unchanged to PhotoPuzzleGame. The options supply a game name, an optional
 * leaderboard that puts a button in the header to launch the game directly, and an optional
 * empty-tile colour. The grid is rebuilt from scratch on creation and on every orientation change,
 * so cell sizes follow the current orientation.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;

import java.util.ArrayList;

public class PhotoPuzzle extends BaseMenuItem {

  /***************************************************************************
   * Internal structs
   **************************************************************************/
  class PuzzleTileAdapter extends BaseAdapter {
    private Context context;

    public PuzzleTileAdapter(Context context) {
      this.context = context;
    }

    @Override
    public int getCount() {
      return tiles.size();
    }

    @Override
    public Object getItem(final int position) {
      return position;
    }

    @Override
    public long getItemId(final int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

      ImageView imageView;
      // Sizing and padding are set only on new views; a recycled view keeps its size, which holds
      // because each rotation builds a new grid and adapter. Cells are 280x228 dp in landscape and
      // 164x172 dp in portrait.
      if (convertView == null) {
        imageView = new ImageView(context);

        if(isLandscape)
          imageView.setLayoutParams(new AbsListView.LayoutParams(ScreenDims.dp2px(280), ScreenDims.dp2px(228)));
        else
          imageView.setLayoutParams(new AbsListView.LayoutParams(ScreenDims.dp2px(164), ScreenDims.dp2px(172)));

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPadding(ScreenDims.dp2px(4), ScreenDims.dp2px(4), ScreenDims.dp2px(4),
            ScreenDims.dp2px(4));

      } else {
        imageView = (ImageView) convertView;

      }

      // A placeholder is null when its file could not be decoded, which leaves the cell empty.
      imageView.setImageDrawable(tiles.get(position).placeholder);
      return imageView;

    }

  }

  /***************************************************************************
   * Member vars
   **************************************************************************/
  private static final String logTag = PhotoGallery.class.getSimpleName();

  /**
   * Each screen keeps its own tiles, so its adapter lists only that screen's images.
   */
  public ArrayList<PhotoGalleryPage> tiles = new ArrayList<PhotoGalleryPage>();
  private ArrayList<String> imagePaths3;

  private Session session = Session.getInstance();

  private GridView gridView;
  private Options options;
  private int emptyTileColor;
  private String optionsString;
  private String title, subtitle;
  private long menuItemId;
  private String gameName, leaderboardId;
  private boolean isLandscape;
  private boolean initialized = true;

  /***************************************************************************
   * API
   **************************************************************************/

  @Override
  public void onConfigurationChanged (final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // The orientation is read again from the resources before the grid is rebuilt for it.
    isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

    onSourceReady();
  }

  @Override
  public void onCreate (final Bundle savedInstanceState) {
    // Extras and options are read before super.onCreate, so fields such as
    // customTitleBackgroundFile, the suppress flags and pageName are already set when the base
    // setup runs.
    menuItemId = getIntent().getExtras().getLong ("MenuItemID");
    title = getIntent().getExtras().getString ("Title");
    subtitle = getIntent().getExtras().getString ("Subtitle");
    optionsString = getIntent().getExtras().getString ("Options");


    customTitleBackgroundFile = getIntent().getExtras().getString("CustomTitleBackgroundImageFN");
    imagePaths3 = getIntent().getExtras().getStringArrayList ("ImagePaths");
    suppressTitleSubtitle = getIntent().getExtras().getBoolean ("SuppressTitleSubtitleText");
    suppressSubtitleLine = getIntent().getExtras().getBoolean ("SuppressSubtitleLine");

    options = new Options(optionsString);

    gameName = options.getStringValue("Game");
    if(gameName==null) gameName = "game";

    leaderboardId = options.getStringValue("Leaderboard");
    final String emptyTileColorString = options.getStringValue("EmptyTileColor");

    pageName = this.getIntent().getExtras().getString("GAScreenName");

    // -1 stays when the option is absent; a present value must be a string Color.parseColor
    // accepts, or it throws.
    emptyTileColor = -1;
    if(emptyTileColorString!=null)
      emptyTileColor = Color.parseColor(emptyTileColorString);

    // Set before super.onCreate so the base setup sees it.
    super.syncEnabled = false;

    try {
      super.onCreate(savedInstanceState);
    } catch(final Exception ex)
    { Log.e(logTag, "Failed to create page", ex); finish(); return; }

    // Each path is decoded into a drawable for one tile. A null list leaves the grid empty, and
    // clearing first avoids duplicate tiles.
    imagePaths3 = getIntent().getExtras().getStringArrayList ("ImagePaths");
    tiles.clear();
    if(imagePaths3 != null) {
      for(int i = 0; i < imagePaths3.size(); i++) {
        final Drawable d = BitmapDrawable.createFromPath(imagePaths3.get(i));
        final PhotoGalleryPage temp = new PhotoGalleryPage();
        temp.placeholder = d;
        tiles.add(temp);
      }
    }

    this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);

    isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

    final int pageContentHeightPX = ScreenDims.getPageContentHeightPX(suppressSubtitleLine, false, false);
    middleLinearLayout.getLayoutParams().height = pageContentHeightPX;

    middleLinearLayout.setBackgroundColor(Color.BLACK);

    super.setTitle4 (this.title, 0);
    super.setSubtitle (this.subtitle);

    // With a leaderboard, the header's next button gives way to a button labelled with the
    // leaderboard id that starts the named game directly.
    if(leaderboardId != null) {
      final ImageButton baseNextIBtn = (ImageButton) findViewById(R.id.baseNextIBtn);
      baseNextIBtn.setVisibility(View.GONE);

      final Button baseTourBtn = (Button) findViewById(R.id.baseTourBtn);
      baseTourBtn.setVisibility(View.VISIBLE);
      baseTourBtn.setPadding(ScreenDims.dp2px(5), 0,
          ScreenDims.dp2px(5), 0);

      baseTourBtn.setText(leaderboardId);
      baseTourBtn.setTextColor(Color.WHITE);
      baseTourBtn.setVisibility(View.VISIBLE);
      baseTourBtn.setGravity(Gravity.CENTER);

      baseTourBtn.setOnClickListener(new View.OnClickListener () {

        @Override
        public void onClick (View v) {
          PhotoPuzzleGame.launch(PhotoPuzzle.this, menuItemId, gameName);
        }

      });

    }

    onSourceReady();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Any earlier grid is removed and a new GridView and adapter are built, so a rotation replaces
   * everything. Columns are 240 dp in landscape and 140 dp in portrait, fitted and stretched. For
   * example, a 720 px wide area at density 2 holds two 280 px columns, stretched to fill the
   * width.
   */
  private void onSourceReady() {
    //Recalculate grid inner layout based off orientation
    middleLinearLayout.removeAllViews();

    gridView = new GridView(this);
    gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    gridView.setColumnWidth(ScreenDims.dp2px(isLandscape ? 240 : 140));
    gridView.setNumColumns(GridView.AUTO_FIT);

    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    gridView.setGravity(Gravity.CENTER);

    gridView.setAdapter(new PuzzleTileAdapter (this));

    middleLinearLayout.addView(gridView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

    // The clicked position indexes imagePaths3 directly, since tiles were built from it in the
    // same order.
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener () {

      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        //Launch the puzzle game for the selected image
        final Intent i = new Intent(PhotoPuzzle.this, PhotoPuzzleGame.class);
        i.putExtra("MenuItemID", menuItemId);

        i.putExtra ("Title", title);
        i.putExtra ("Subtitle", subtitle);
        i.putExtra ("CustomTitleBackgroundImageFN", customTitleBackgroundFile);

        i.putExtra ("SuppressTitleSubtitleText", suppressTitleSubtitle);
        i.putExtra ("SuppressSubtitleLine", suppressSubtitleLine);

        i.putExtra("ImagePath", imagePaths3.get(index));

        i.putExtra("Options", optionsString);

        startActivity(i);

      }
    });

  }


}
