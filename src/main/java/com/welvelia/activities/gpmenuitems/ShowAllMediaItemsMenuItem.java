/*
 * Builds a list of gallery links for one menu item. onCreate loads the menu item named by the
 * intent and fetches its links only when its type is 58. It then adds one horizontal row per link
 * to middleLinearLayout, each followed by a separator image, and ends with a blank spacer. A row
 * uses MenuItemStyle when one is present (optional scaled logo, positioned title, alternating
 * colours); otherwise it is a white row with a bold title and an arrow. Each row's view id equals
 * its index in resultItems, which the touch listener uses to find the row and its entry. On
 * release, the entry's type picks which gallery opens.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.PhotoGalleryQueries;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.MenuEntry;
import com.welvelia.model.MenuItemStyle;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;

import java.util.Vector;

public class ShowAllMediaItemsMenuItem extends BaseMenuItem {
	private static final String logTag = ShowAllMediaItemsMenuItem.class.getSimpleName();

	/**
	 * Row entries in display order; the index of each entry is also the id given to its row view.
	 */
	private Vector<MenuEntry> resultItems;
	private TransactionItem menuItemData5;

	private Bitmap currentBitmap;
    protected Session appState10 = Session.getInstance();
	ImageView separatorView, arrowView;

	private MenuItemStyle layoutConfig = null;

	protected boolean allowTouch = true;
	private boolean pendingFlag = false;

	private ImageAssetLoader imageLoader = null;
	private BitmapFactory.Options decodeOptions = null;

    private long startTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// A missing MenuItemID key reads as 0, which the check below treats as no stored item.
		long activityId =
			getIntent().getExtras().getLong("MenuItemID");

		menuItemData5 = new GpMenuItem(activityId);

		// Menu data is loaded only for a stored item, and layoutConfig is only built here, so an
		// id of 0 leaves layoutConfig null and the rows below are laid out without a style.
		if (menuItemData5 != null && menuItemData5.gpMenuItemId != 0) {
			super.loadMenuItemData(menuItemData5);
			layoutConfig = new MenuItemStyle(this, menuItemData5.subType, settings);
		}

		// Only type 58 loads links, for the current program; any other type leaves the list empty,
		// so no rows are built and only the bottom spacer is added.
		if (menuItemData5.type == 58) {
			resultItems = PhotoGalleryQueries.getGalleryLinks(appState10.getValidProgramId());
		} else {
			resultItems = new Vector<MenuEntry>();
		}

		MenuEntry.resolveLabels(resultItems, menuItemData5.defaultLabel);

		Log.e(logTag, "Number of items:" + resultItems.size() + " ProgramID:" + appState10.getValidProgramId());
        backgroundType = 3;
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		imageLoader = new ImageAssetLoader(this);

		decodeOptions = new BitmapFactory.Options();
		// A sample size of 1 decodes at full resolution; RGB_565 stores 2 bytes per pixel and
		// drops the alpha channel.
		decodeOptions.inSampleSize = 1;
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		super.setTitle4(menuItemData5.targetTitle, 0);
		super.setSubtitle(menuItemData5.targetDescription);

		ScreenDims.getPageContentHeightDIP(suppressSubtitleLine, super.loadBanner(), true);

		super.refreshBanner();

		// Row height in dp for the logo view: 44 unless a style supplies its own height.
		int defaultHeight = 44;
		if (layoutConfig != null && layoutConfig.hasStyle) {
			defaultHeight = layoutConfig.height;
		}

		for (int i = 0; i < resultItems.size(); i++) {
			final MenuEntry data = resultItems.elementAt(i);

			/* main wrapper */
			final LinearLayout wrapperLayout = new LinearLayout(this);
			// The row id is its list index; both findViewById and resultItems.elementAt in the
			// touch listener depend on this staying true.
			wrapperLayout.setId(i);
			wrapperLayout.setOrientation(LinearLayout.HORIZONTAL);
			wrapperLayout.setGravity(Gravity.CENTER_VERTICAL);

			if (layoutConfig != null && layoutConfig.hasStyle) {
                wrapperLayout.setBackgroundColor(Color.TRANSPARENT);

				/* Logo Image */
				if (data.defaultLabel != null) {
					// The entry's defaultLabel is used as the image key; a null path or a file
					// that fails to decode (decodeFile returns null) leaves the row without a
					// logo.
					String imagePath = imageLoader.getFile(data.defaultLabel);
					if (imagePath != null) {
						currentBitmap = BitmapFactory.decodeFile(imagePath, decodeOptions);

						if (layoutConfig.hasImageArea && currentBitmap != null) {
							ImageView logoImageView = new ImageView(this);

									/* Calculate scaling factor */
							Matrix scalingMatrix = new Matrix();

							// imageArea[2] and [3] are the target width and height, and [0] is the
							// start offset. For example, a 200x100 bitmap fitted to 50x40 gives
							// scales 0.25 and 0.4, so the aspect ratio is not kept.
							float scaleWidth  = ((float)(1.0 * layoutConfig.imageArea[2]) / currentBitmap.getWidth());
							float scaleHeight = ((float)(1.0 * layoutConfig.imageArea[3]) / currentBitmap.getHeight());
							int   offsetStartX= layoutConfig.imageArea[0];

									/* resize the bit map */
							scalingMatrix.postScale(scaleWidth, scaleHeight);

							Bitmap resizedBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), scalingMatrix, true);
							// The inherited overlayBitmap is reassigned for every row with a logo,
							// so after the loop it holds the last one.
							overlayBitmap = resizedBitmap;

							logoImageView.setImageBitmap(overlayBitmap);

									/* LayoutParameters of the imageview depend on titleArea, and imageArea settings */
							int nWrapContentSpacingWidth = layoutConfig.imageArea[2] + layoutConfig.imageArea[0];

							logoImageView.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.dp2px(nWrapContentSpacingWidth), ScreenDims.dp2px(defaultHeight)));
							logoImageView.setPadding(ScreenDims.dp2px(offsetStartX), 0, 0, 0);

							wrapperLayout.addView(logoImageView);
						}
					}
				}

				if (layoutConfig.hasTitleArea) {
					TextView titleTV = new TextView(this);

					layoutConfig.applyTitleText(titleTV, data.label);
					// Title ids are offset by 10000 so they stay apart from row ids 0..n-1 while
					// there are fewer than 10000 rows.
					titleTV.setId(i + 10000);
					// Example: an image at x=10, 50 wide, and a title at x=70 give a title padding
					// of 70-(10+50)=10dp, because the title view comes after the image view in the
					// same row.
					int nMarginStartX = layoutConfig.titleArea[0];

					if (layoutConfig.hasImageArea) {
						if (layoutConfig.imageArea[0] < layoutConfig.titleArea[0]) {
                            // The title follows the image column, so its start offset excludes the image area
							nMarginStartX -= (layoutConfig.imageArea[0] + layoutConfig.imageArea[2]);
						}
					}
					int nMarginStartY = layoutConfig.titleArea[1];

					// The height adds the title's top offset titleArea[1] to its height
					// titleArea[3].
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ScreenDims.dp2px(layoutConfig.titleArea[2]), ScreenDims.dp2px(layoutConfig.titleArea[3] + layoutConfig.titleArea[1]));
					titleTV.setLayoutParams(layoutParams);
					titleTV.setPadding(ScreenDims.dp2px(nMarginStartX), 0, 0, 0);

					wrapperLayout.addView(titleTV);
				}

				// Rows at odd indices use evenBgColor and rows at even indices use oddBgColor, so
				// colours count rows from 1. A colour of 0 keeps the transparent background set
				// above.
				if (i % 2 == 1) {
                    if (layoutConfig.evenBgColor != 0) {
						wrapperLayout.setBackgroundColor(layoutConfig.evenBgColor);
                    }
				} else {
					if (layoutConfig.oddBgColor != 0) {
						wrapperLayout.setBackgroundColor(layoutConfig.oddBgColor);
					}
				}
			} else {
                wrapperLayout.setBackgroundColor(Color.WHITE);

                TextView _textTitle = new TextView(this);
                _textTitle.setEllipsize(TextUtils.TruncateAt.END);
                _textTitle.setSingleLine();
                _textTitle.setText(data.label);
                _textTitle.setTextSize(20);
                _textTitle.setTypeface(null, Typeface.BOLD);
                _textTitle.setTextColor(Color.BLACK);

                _textTitle.setId(i + 10000);

                _textTitle.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(5), 0, 0);

                // The title takes the display width less 40dp, which leaves room for the arrow
                // beside it.
                wrapperLayout.addView(_textTitle, new LinearLayout.LayoutParams(
                        ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 40),
                        ScreenDims.dp2px(40)));

                arrowView = new ImageView(this);
                arrowView.setBackgroundResource(R.drawable.gt);
                arrowView.setPadding(0, ScreenDims.dp2px(50), 0, 0);
                wrapperLayout.addView(arrowView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			// The row is added before its separator, so children of middleLinearLayout alternate
			// between row and separator.
			middleLinearLayout.addView(wrapperLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			wrapperLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
                public boolean onTouch(View v, MotionEvent event) {
					int viewId = v.getId();
					LinearLayout _layout = (LinearLayout) findViewById(viewId);

					// Pressing dims the row to 40% opacity at once (zero duration, held by
					// fillAfter); release or cancel restores full opacity.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						AlphaAnimation alpha = new AlphaAnimation(1F, 0.4F);
						alpha.setDuration(0);
						alpha.setFillAfter(true);
						_layout.startAnimation(alpha);
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						AlphaAnimation alpha = new AlphaAnimation(0.4F, 1F);
						alpha.setDuration(0);
						alpha.setFillAfter(true);
						_layout.startAnimation(alpha);
					}

					// Only a release opens a gallery; a cancelled gesture just restores the row.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						final MenuEntry data = resultItems.elementAt(v.getId());

						// Type 1 opens a gallery configured by another menu item; type 2 opens a
						// photo gallery by its item id, using this menu's gallery title; type 3 opens
						// an object's gallery.
						if (data.type == 1) {
							TransactionItem item = new GpMenuItem(data.menuId);

							if (item != null) {
								openGalleryWithOptions(item.gpMenuItemId, item.targetTitle,
										item.targetDescription,
										item.customTitleBackgroundImageFn, item.suppressTitleSubtitleText, item.suppressSubtitleLine,
										item.startSlideShow, item.onlyAllowFlickThru, item.mapSpan,
										item.googleAnalyticsScreenName);
							}
						} else if (data.type == 2) {

							String titleText = null;
							// The gallery's screen name is derived from this menu's analytics
							// name, or stays null when none is set.
							if (menuItemData5.googleAnalyticsScreenName != null) {
								titleText = menuItemData5.googleAnalyticsScreenName + " PhotoGallery";
							}

							// The flag argument is true only when a custom title background image
							// name is set.
							openPhotoGalleryById(data.itemId, menuItemData5.customTitleBackgroundImageFn,
									menuItemData5.customTitleBackgroundImageFn != null, true, titleText);
						} else if (data.type == 3) {
							showObjectPhotoGallery(data.pageId, false, 0);
						}
					}

					// Returning true for every event consumes the gesture, so the row keeps
					// receiving the later up or cancel events after the down.
					return true;
				}
			});

			separatorView = new ImageView(this);

			separatorView.setBackgroundResource(R.drawable.line);
			middleLinearLayout.addView(separatorView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// A blank 100dp view after the last row leaves empty space at the bottom of the list.
		TextView separatorText = new TextView(this);
		separatorText.setHeight(ScreenDims.dp2px(100));
		middleLinearLayout.addView(separatorText);
	}
}
