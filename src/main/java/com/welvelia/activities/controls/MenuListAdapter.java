/*
 * Feeds an animated expandable list with menu rows. setItems turns a vector of TransactionItems
 * into MediaNode groups, and some of those groups get child nodes built from a submenu. bindRow
 * draws both group and child rows into a recycled table_row layout. Each row's view id encodes its
 * group and child position, and the touch listener set in bindRow decodes that id back to a node
 * and hands its TransactionItem to the owning BaseTabOrSubMenu. setupList configures the list and
 * attaches this adapter; setItems replaces the contents, refreshes and scrolls back to the top.
 */
package com.welvelia.activities.controls;

import android.content.Context;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.idunnololz.widgets.AnimatedExpandableListView;
import com.welvelia.activities.common.GPMenuItemType;
import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.BaseTabOrSubMenu;
import com.welvelia.assets.DrawableLoader;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.model.AppConfig;
import com.welvelia.model.MenuItemStyle;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class MenuListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
  /**
   * Holds one MediaNode per top-level group, stored as Object and cast back on every read;
   * setItems replaces the whole list.
   */
  private ArrayList<Object> items = null;
  private AnimatedExpandableListView listView;
  /**
   * Owning activity: source of the inflater, resources and assets, and target of the
   * before/execute/after menu-item callbacks.
   */
  private BaseTabOrSubMenu menuActivity;
  /**
   * menuName and menuIndex are passed unchanged to executeMenuItem when a row is tapped.
   */
  private String menuName;
  private int menuIndex;
  private Session session = Session.getInstance();
  /**
   * Shared row background, used only when backgroundMode is 2 and the item has no background image
   * of its own.
   */
  private Drawable backgroundDrawable;
  private int menuOption;
  /**
   * Default style for every group whose item is not of type 69; it also supplies the expansion
   * icon and decides whether dividers are drawn.
   */
  private MenuItemStyle layoutHelper;
  private ImageAssetLoader pathResolver;
  private BitmapFactory.Options bitmapOptions;
  
  private int backgroundMode;
  
  /**
   * Passed to the activity's selection callbacks. When true, a type 13 item with the
   * SlideOutMenuSubMenuExpands option is built as a group with children.
   */
  private boolean slideOutMode;
  
  private static final String LOG_TAG = MenuListAdapter.class.getSimpleName();
  
  public MenuListAdapter(BaseTabOrSubMenu paramBaseTabOrSubMenu, AnimatedExpandableListView paramExpandableListView, int paramInt1, String paramString, Drawable paramDrawable, int paramInt2, int paramInt3, MenuItemStyle paramLayoutHelper, boolean paramBoolean)
  {
    menuActivity = paramBaseTabOrSubMenu;
    listView = paramExpandableListView;
    menuIndex = paramInt1;
    menuName = paramString;
    this.backgroundDrawable = paramDrawable;
    layoutHelper = paramLayoutHelper;
    backgroundMode = paramInt2;
    items = new ArrayList<Object>();
    menuOption = paramInt3;
    slideOutMode = paramBoolean;
    // Resolves asset names to file paths for thumbnails; background images use a fresh loader
    // inside bindRow.
    pathResolver = new ImageAssetLoader(menuActivity);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    options.inPreferredConfig = Bitmap.Config.RGB_565;
  }
  
  /**
   * Shows the up arrow when flag is true and the down arrow otherwise. The icon takes no clicks or
   * focus, so touches still reach the row, and the id i keeps it apart from the row's own id.
   */
  private void setupExpansionIcon(ImageView imageview, boolean flag, int i)
  {
    Log.i(LOG_TAG, "Set submenu exp icon:" + flag);
    Drawable drawable = DrawableLoader.loadDrawable(menuActivity, null, flag ? R.drawable.lv_arrow_up : R.drawable.lv_arrow_down, null);
    imageview.setVisibility(View.VISIBLE);
    imageview.setClickable(false);
    imageview.setFocusable(false);
    imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    imageview.setId(i);
    layoutHelper.applyExpansionIcon(imageview, drawable);
    imageview.setLayoutParams(layoutHelper.buildLayoutParams(layoutHelper.subExpIconArea));
  }
  
  @Override
  public int getRealChildrenCount(int i)
  {
    // A group index past the end, or a node with no child list, counts as zero children.
    int j = 0;
    if (i < items.size())
    {
      MediaNode localMediaNode = (MediaNode)items.get(i);
      j = localMediaNode.getChildren() != null ? localMediaNode.getChildren().size() : 0;
    }
    return j;
  }
  
  @Override
  public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
  {
    return bindRow(true, groupPosition, childPosition, false, convertView, parent);
  }
  
  /**
   * Binds one row for a group (paramBoolean1 false) or a child (true, with paramInt2 as the child
   * index); paramBoolean2 is the group's expanded state and only picks the arrow. convertView may
   * come from any earlier row, so every visibility, background, size and listener is set on each
   * call, not just on inflation.
   */
  public View bindRow(boolean paramBoolean1, int paramInt1, int paramInt2, boolean paramBoolean2, View paramView, ViewGroup paramViewGroup)
  {
    MediaNode localMediaNode = (MediaNode)items.get(paramInt1);
    if (paramBoolean1) {
      // Child rows read the group's child list without a null check, relying on the list to ask
      // for children only when getRealChildrenCount reported some.
      localMediaNode = (MediaNode)localMediaNode.getChildren().get(paramInt2);
    }
    // Row height in dp comes from the node's style when it has one, else 44.
    int j = localMediaNode.getItem().hasStyle ? localMediaNode.getItem().height : 44;
    TransactionItem localTransactionItem = localMediaNode.getControl();
    PlayerViews localPlayerViews;
    // The holder kept as the view tag saves repeated lookups on recycled rows. Its field names do
    // not match the views they hold, so map them by the resource ids used here.
    if (paramView == null)
    {
      paramView = ((LayoutInflater)menuActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.table_row, paramViewGroup, false);
      localPlayerViews = new PlayerViews();
      RelativeLayout localRelativeLayout = (RelativeLayout)paramView.findViewById(R.id.rlRow);
      localPlayerViews.root = localRelativeLayout;
      ImageView localImageView = (ImageView)paramView.findViewById(R.id.ivRowThumbnail);
      localPlayerViews.artwork = localImageView;
      TextView localTextView1 = (TextView)paramView.findViewById(R.id.tvRowTitle);
      localPlayerViews.elapsedText = localTextView1;
      TextView localTextView2 = (TextView)paramView.findViewById(R.id.tvRowSubtitle);
      localPlayerViews.remainingText = localTextView2;
      ImageView localImageView2 = (ImageView)paramView.findViewById(R.id.ibRowMapIcon);
      localPlayerViews.playButton = localImageView2;
      ImageView localImageView3 = (ImageView)paramView.findViewById(R.id.ivRowDisclosure);
      localPlayerViews.skipButton = localImageView3;
      paramView.setTag(localPlayerViews);
    }
    else
    {
      localPlayerViews = (PlayerViews)paramView.getTag();
    }
    ViewGroup.LayoutParams localLayoutParams = localPlayerViews.root.getLayoutParams();
    // Set on every bind because a recycled row may carry another style's height.
    localLayoutParams.height = ScreenDims.dp2px(j);
    localPlayerViews.root.setLayoutParams(localLayoutParams);
    // Example: group 3 gives id 300, and child 4 of that group gives 300 + 5 = 305.
    int k = paramInt1 * 100;
    if (paramBoolean1) {
      k += paramInt2 + 1;
    }
    localPlayerViews.root.setId(k);
    // Reset to transparent first so a recycled row's background never shows when none of the
    // branches below sets one.
    localPlayerViews.root.setBackgroundColor(Color.TRANSPARENT);
    // A per-item background image takes priority over the shared drawable; if its path cannot be
    // resolved, nothing is set and the row stays transparent.
    if (localTransactionItem.backgroundImageFn != null)
    {
      String localObject1 = new ImageAssetLoader(menuActivity).getFile(localTransactionItem.backgroundImageFn);
      if (localObject1 != null)
      {
        Bitmap localBitmap = BitmapFactory.decodeFile(localObject1, bitmapOptions);
        if (localBitmap != null)
        {
          int m = localBitmap.getHeight();
          int i1 = localBitmap.getWidth();
          int n = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;
          // The bitmap is stretched independently on each axis to the display width and the row
          // height; a 160 x 22 source with width 320 and height 44 scales by 2.0 on both axes.
          float f4 = 1.0F * n / i1;
          float f5 = 1.0F * j / m;
          Matrix localBitmap2 = new Matrix();
          localBitmap2.postScale(f4, f5);
          Bitmap bitmap_2 = Bitmap.createBitmap(localBitmap, 0, 0, i1, m, (Matrix)localBitmap2, true);
          BitmapDrawable bitmapdrawable_1 = new BitmapDrawable(menuActivity.getResources(), bitmap_2);
          localPlayerViews.root.setBackground(bitmapdrawable_1);
        }
        else
        {
          Log.e(LOG_TAG, "Could not decode button background image file:" + localObject1);
        }
      }
    }
    else if ((backgroundMode == 2) && (backgroundDrawable != null))
    {
      localPlayerViews.root.setBackground(backgroundDrawable);
    }
    // Styled rows take placement and appearance from the node's MenuItemStyle; unstyled rows fall
    // through to a fixed plain title below.
    if ((localMediaNode.getItem() != null) && (localMediaNode.getItem().hasStyle))
    {
      Object localObject2 = null;
      if (localMediaNode.getItem().hasImageArea)
      {
        if (localTransactionItem.thumbnailImageFn != null) {
          localObject2 = pathResolver.getFile(localTransactionItem.thumbnailImageFn);
        }
        if (localObject2 != null)
        {
          localPlayerViews.artwork.setVisibility(View.VISIBLE);
          localMediaNode.getItem().applyImageFromPath(localPlayerViews.artwork, (String)localObject2);
          localPlayerViews.artwork.setLayoutParams(localMediaNode.getItem().buildLayoutParams(localMediaNode.getItem().imageArea));
        }
      }
      // Covers both a style without an image area and a missing thumbnail: the image is cleared
      // and removed from layout, so a recycled thumbnail never shows.
      if (localObject2 == null)
      {
        localPlayerViews.artwork.setImageResource(0);
        localPlayerViews.artwork.setVisibility(View.GONE);
      }
      if (localMediaNode.getItem().hasTitleArea)
      {
        localMediaNode.getItem().applyTitleText(localPlayerViews.elapsedText, localTransactionItem.targetTitle);
        localPlayerViews.elapsedText.setLayoutParams(localMediaNode.getItem().buildLayoutParams(localMediaNode.getItem().titleArea));
      }
      // The subtitle is hidden whenever the style has no area for it or the item has no subtitle
      // text.
      if ((!localMediaNode.getItem().hasSubTitleArea) || (localTransactionItem.subtitle == null))
      {
        localPlayerViews.remainingText.setVisibility(View.GONE);
      }
      else
      {
        localPlayerViews.remainingText.setVisibility(View.VISIBLE);
        localMediaNode.getItem().applySubTitleText(localPlayerViews.remainingText, localTransactionItem.subtitle);
        localPlayerViews.remainingText.setLayoutParams(localMediaNode.getItem().buildLayoutParams(localMediaNode.getItem().subTitleArea));
      }
      // Only nodes built as expandable show the arrow; its id is the row id plus 10000, e.g. 10305
      // for row 305.
      if ((localMediaNode.isExpanded()) && (localMediaNode.getItem().hasSubExpIcon))
      {
        ImageView localObject3 = localPlayerViews.playButton;
        int n = k + 10000;
        setupExpansionIcon((ImageView)localObject3, paramBoolean2, n);
      }
      else
      {
        localPlayerViews.playButton.setImageResource(0);
        localPlayerViews.playButton.setVisibility(View.GONE);
      }
      if (localMediaNode.getItem().hasDisclosure)
      {
        localPlayerViews.skipButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams)localPlayerViews.skipButton.getLayoutParams();
        // Centres a 24 dp disclosure icon vertically: a 44 dp row gives a top margin of (44 - 24)
        // / 2 = 10 dp.
        int m = 24;
        layoutparams.topMargin = ScreenDims.dp2px((j - m) / 2);
        localPlayerViews.skipButton.setLayoutParams(layoutparams);
      }
      else
      {
        localPlayerViews.skipButton.setVisibility(View.GONE);
      }
      // Zebra colouring: setItems marks every second kept item as checked, so checked rows take
      // oddBgColor and the rest take evenBgColor. A colour of 0 leaves whatever background was set
      // above.
      if (localMediaNode.isChecked())
      {
        if (localMediaNode.getItem().oddBgColor != 0) {
          localPlayerViews.root.setBackgroundColor(localMediaNode.getItem().oddBgColor);
        }
      }
      else if (localMediaNode.getItem().evenBgColor != 0) {
        localPlayerViews.root.setBackgroundColor(localMediaNode.getItem().evenBgColor);
      }
    }
    else
    {
      // Fallback look for unstyled items: a single-line, end-ellipsized, bold 18 sp black title
      // indented 20 dp.
      localPlayerViews.elapsedText.setEllipsize(TextUtils.TruncateAt.END);
      localPlayerViews.elapsedText.setSingleLine();
      localPlayerViews.elapsedText.setText(localTransactionItem.targetTitle);
      localPlayerViews.elapsedText.setTextSize(18.0F);
      localPlayerViews.elapsedText.setTypeface(null, Typeface.BOLD);
      localPlayerViews.elapsedText.setTextColor(Color.BLACK);
      localPlayerViews.elapsedText.setPadding(ScreenDims.dp2px(20), ScreenDims.dp2px(5), 0, 0);
    }
    // Expandable nodes get no touch listener, so taps reach the list's group click handler, which
    // toggles expansion; every other row runs its item directly.
    if (!localMediaNode.isExpanded())
    {
      RelativeLayout.OnTouchListener localOnTouchListener = new View.OnTouchListener()
      {
        public boolean onTouch(View view, MotionEvent event)
        {
          boolean flag = false;
          // the row id encodes group * 100 + (child + 1)
          int baseId = view.getId();
          int groupPos = baseId / 100;
          // Example: id 305 gives group 3 and child 4. A group row such as 300 gives child -1,
          // which selects the group's own item below.
          int childPos = -1 + baseId % 100;
          // The row is looked up in the activity by that id; if none is found, the event is left
          // unconsumed.
          if (menuActivity.findViewById(baseId) != null)
          {
            RelativeLayout localRelativeLayout = (RelativeLayout)menuActivity.findViewById(baseId);
            // Action 0 is ACTION_DOWN: the row dims to 40 % opacity at once and stays dimmed
            // through fillAfter until up (1) or cancel (3) restores it.
            if (event.getAction() == 0)
            {
              AlphaAnimation localAlphaAnimation1 = new AlphaAnimation(1.0F, 0.4F);
              localAlphaAnimation1.setDuration(0L);
              localAlphaAnimation1.setFillAfter(true);
              localRelativeLayout.startAnimation(localAlphaAnimation1);
            }
            else if ((event.getAction() == 1) || (event.getAction() == 3))
            {
              AlphaAnimation localAlphaAnimation2 = new AlphaAnimation(0.4F, 1.0F);
              localAlphaAnimation2.setDuration(0L);
              localAlphaAnimation2.setFillAfter(true);
              localRelativeLayout.startAnimation(localAlphaAnimation2);
            }
            if (event.getAction() == 1)
            {
              // Only a completed tap (ACTION_UP) selects: click sound, then
              // beforeMenuItemSelected, executeMenuItem and afterMenuItemSelected in that order,
              // then every group collapses. beforeMenuItemSelected runs even when the decoded
              // group is out of range.
              view.playSoundEffect(0);
              menuActivity.beforeMenuItemSelected(slideOutMode);
              if (groupPos < items.size())
              {
                MediaNode localMediaNode1 = (MediaNode)items.get(groupPos);
                TransactionItem localTransactionItem;
                // A negative or out-of-range child index falls back to the group's own item; a
                // null item skips executeMenuItem but still runs the after callback.
                if ((childPos >= 0) && (localMediaNode1.getChildren() != null) && (childPos < localMediaNode1.getChildren().size())) {
                  localTransactionItem = ((MediaNode)localMediaNode1.getChildren().get(childPos)).getControl();
                } else {
                  localTransactionItem = localMediaNode1.getControl();
                }
                if (localTransactionItem != null) {
                  menuActivity.executeMenuItem(localTransactionItem, menuName, menuIndex, slideOutMode, false, null);
                }
                menuActivity.afterMenuItemSelected(slideOutMode);
                collapseAll();
              }
            }
            // Returning true consumes every event for a found row, including the down, so this
            // listener keeps receiving the following move and up events.
            flag=true;
          }
          return flag;
        }
      };
      localPlayerViews.root.setOnTouchListener(localOnTouchListener);
    }
    else
    {
      // Cleared because the recycled view may still hold a listener from a non-expandable row.
      localPlayerViews.root.setOnTouchListener(null);
    }
    return paramView;
  }
  
  /**
   * Rebuilds the groups from scratch. Unimplemented item types are skipped and do not advance the
   * zebra counter, so the first kept item is unchecked, the second checked, and so on.
   */
  public void setItems(Context paramContext, Vector<TransactionItem> paramVector, AppConfig paramAppConfig)
  {
    items = new ArrayList<Object>();
    int j = 0;
    Iterator localIterator = paramVector.iterator();
    while (localIterator.hasNext())
    {
      TransactionItem localTransactionItem = (TransactionItem)localIterator.next();
      if (GPMenuItemType.isGPMenuItemTypeImplemented(localTransactionItem.type))
      {
        MenuItemStyle localItemStyle;
        // Type 69 items get their own style built from subType; all others share the adapter's
        // default style.
        if (localTransactionItem.type == 69) {
          localItemStyle = new MenuItemStyle(paramContext, localTransactionItem.subType, paramAppConfig);
        } else {
          localItemStyle = layoutHelper;
        }
        MediaNode localMediaNode = new MediaNode(localTransactionItem, localItemStyle);
        int n = j + 1;
        localMediaNode.setChecked(j % 2 == 1);
        if ((slideOutMode) && (localTransactionItem.type == 13))
        {
          Options localOptions = new Options(localTransactionItem.options);
          if (localOptions.getBooleanValue("SlideOutMenuSubMenuExpands"))
          {
            localMediaNode.setExpanded(true);
            // All children share one style built from the parent's subType and scaled to the
            // device display width.
            MenuItemStyle localItemStyle2 = new MenuItemStyle(menuActivity, localTransactionItem.subType, paramAppConfig);
            int m = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;
            localItemStyle2.scaleWidth(m);
            // The activity's lastUpdateTime is set to this item's id before buildMenuList runs;
            // the returned vector, when not null, supplies the child items.
            menuActivity.lastUpdateTime = localTransactionItem.gpMenuItemId;
            Vector<TransactionItem> localSubList = menuActivity.buildMenuList(0, true, true);
            if (localSubList != null)
            {
              int k = 0;
              Iterator localSubIterator = localSubList.iterator();
              while (localSubIterator.hasNext())
              {
                TransactionItem localSubItem = (TransactionItem)localSubIterator.next();
                if (GPMenuItemType.isGPMenuItemTypeImplemented(localSubItem.type))
                {
                  MediaNode localNode = new MediaNode(localSubItem, localItemStyle2);
                  int i1 = k + 1;
                  // Children alternate their checked state with their own counter starting at
                  // zero, independent of the group counter.
                  localNode.setChecked(k % 2 == 1);
                  localMediaNode.addChild(localNode);
                  k = i1;
                }
              }
            }
          }
        }
        items.add(localMediaNode);
        j = n;
      }
    }
    // notifyDataSetChanged redraws with the new list, then the view scrolls back to the first row.
    refresh();
    listView.setSelection(0);
  }
  
  /**
   * Configures the list and attaches this adapter last; header views are added before setAdapter,
   * which older platform ListViews require.
   */
  public void setupList(View headerView, View footerView)
  {
    if (headerView != null) {
      listView.addHeaderView(headerView);
    }
    if (footerView != null) {
      listView.addHeaderView(footerView);
    }
    listView.setVerticalScrollBarEnabled(false);
    listView.setFadingEdgeLength(0);
    Drawable localDrawable = menuActivity.getResources().getDrawable(R.drawable.activity_line);
    listView.setDivider(localDrawable);
    listView.setItemsCanFocus(false);
    listView.setFocusable(false);
    listView.getDrawingCache(false);
    listView.setScrollingCacheEnabled(false);
    listView.setCacheColorHint(0);
    listView.setBackgroundColor(Color.TRANSPARENT);
    listView.setOverscrollFooter(null);
    listView.setOverscrollHeader(null);
    listView.setGroupIndicator(null);
    // Selectable styled menus draw no divider at all, overriding the line drawable set above.
    if ((layoutHelper != null) && (layoutHelper.hasStyle) && (layoutHelper.isSelectable))
    {
      listView.setDivider(null);
      listView.setDividerHeight(0);
    }
    listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
    {
      // Toggles expansion with animation and returns true so the list does not also run its own
      // expand or collapse.
      public boolean onGroupClick(ExpandableListView paramAnonymousExpandableListView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
      {
        if (listView.isGroupExpanded(paramAnonymousInt)) {
          listView.collapseGroupWithAnimation(paramAnonymousInt);
        } else {
          listView.expandGroupWithAnimation(paramAnonymousInt);
        }
        return true;
      }
    });
    listView.setAdapter(this);
  }
  
  public void refresh()
  {
    notifyDataSetChanged();
  }
  
  /**
   * Collapses each group without animation; the touch listener calls this after every selection.
   */
  public void collapseAll()
  {
    int i = getGroupCount();
    for (int j = 0; j < i; j++) {
      listView.collapseGroup(j);
    }
  }
  
  @Override
  public Object getChild(int groupPosition, int childPosition)
  {
    Object localObject;
    if (groupPosition >= items.size())
    {
      localObject = null;
    }
    else
    {
      MediaNode localMediaNode = (MediaNode)items.get(groupPosition);
      localObject = null;
      if ((localMediaNode.getChildren() != null) && (childPosition < localMediaNode.getChildren().size())) {
        localObject = localMediaNode.getChildren().get(childPosition);
      }
    }
    return localObject;
  }
  
  @Override
  public long getChildId(int groupPosition, int childPosition)
  {
    // Ids are plain positions: a child's id is its index within its group, and hasStableIds
    // reports them as stable.
    return childPosition;
  }
  
  @Override
  public Object getGroup(int paramInt)
  {
    return paramInt >= items.size() ? null : items.get(paramInt);
  }
  
  @Override
  public int getGroupCount()
  {
    return items != null ? items.size() : 0;
  }
  
  @Override
  public long getGroupId(int paramInt)
  {
    return paramInt;
  }
  
  @Override
  public View getGroupView(int i, boolean paramBoolean, View paramView, ViewGroup paramViewGroup)
  {
    // Groups use the same renderer with child index 0; the expanded flag only picks the arrow
    // direction.
    return bindRow(false, i, 0, paramBoolean, paramView, paramViewGroup);
  }
  
  @Override
  public boolean hasStableIds()
  {
    return true;
  }
  
  @Override
  public boolean isChildSelectable(int paramInt1, int paramInt2)
  {
    return true;
  }
  
  @Override
  public void onGroupCollapsed(int groupPosition)
  {
    super.onGroupCollapsed(groupPosition);
  }
  
  @Override
  public void onGroupExpanded(int groupPosition)
  {
    super.onGroupExpanded(groupPosition);
  }
}
