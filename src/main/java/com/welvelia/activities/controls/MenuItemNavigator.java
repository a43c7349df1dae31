/*
 * Turns a menu item, guide, URL or object id into the matching screen by starting an activity and
 * then applying a page transition code. launchMenuItem reads the item's row and branches on its
 * type number, passing guides to showGuide and links to openExternalUrl or ShowWebView. showGuide
 * and openUrlOrBrowser share one rule: an outside browser is used unless the embedded one is asked
 * for, youtube.com links always leave the app, and PDF links are wrapped in a document viewer. The
 * methods near the end forward to these routes under other names.
 */
package com.welvelia.activities.controls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.welvelia.activities.common.Options;
import com.welvelia.activities.gpmenuitems.Base;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.activities.gpmenuitems.HTMLPageMenuItem;
import com.welvelia.activities.gpmenuitems.ShowNotificationsMenuItem;
import com.welvelia.activities.gpmenuitems.SubMenuMenuItem;
import com.welvelia.activities.mza.ObjectDetailView;
import com.welvelia.assets.OtherAssetLoader;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.Guide;
import com.welvelia.content.db.MenuItemTypeQuery;
import com.welvelia.edgellhtf.R;

public class MenuItemNavigator {
	private static final String TAG = MenuItemNavigator.class.getSimpleName();

	// 1 = slide, 2 = push up, 3 = push down, anything else = no animation
	private static void applyPendingTransition(Activity activity, int pageTransition)
	{
		switch (pageTransition)
		{
		case 1:
			activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 2:
			activity.overridePendingTransition(R.anim.push_up_out1, R.anim.push_up_in1);
			break;
		case 3:
			activity.overridePendingTransition(R.anim.push_down_out, R.anim.push_down_in);
			break;
		default:
			activity.overridePendingTransition(0, 0);
		}		
	}
	
	/**
	 * Opens the menu item with this id, as launchMenuItem does, keeping the current activity.
	 */
	public static void launchMenuItemById(Activity activity, long menuItemId, int transition)
	{
		// Never finishes the current activity, even for type 5 links.
		MenuItemNavigator.launchMenuItem(activity, menuItemId, transition, false);
	}
	
	/*
	 * Launch the child activity for a menu item based on the menu item type
	 */
	public static void launchMenuItem(Activity activity, long menuItemId, int transition, boolean finishCurrentActivity)
	{
		// Stays null here; it reaches PdfOpener only when no loading dialog is shown.
		ProgressDialog progressDialog = null;
		TransactionItem tOGPMenuItem = new GpMenuItem(menuItemId);
		Session.getInstance();
		Log.d(TAG, "Excecute Menu item ID:" + menuItemId + " Title:" + tOGPMenuItem.targetTitle);

		// Types not listed below do nothing; finishCurrentActivity is only consulted for type 5
		// links opened outside the app.
		switch(tOGPMenuItem.type)
		{
		//MENU ITEM TYPE 4 = GUIDE	
		case 4:
			if(tOGPMenuItem.guideId != 0)
			{
				showGuide(activity, tOGPMenuItem.guideId, tOGPMenuItem, transition);				
			}
			break;

		//MENU ITEM TYPE 5 = EXTERNAL LINK
		case 5:
			// The embedded branch reads HideURLTextLine from the item's options and, unlike most
			// other types, applies no transition.
			if(tOGPMenuItem.useEmbeddedBrowser == false)
			{
				openExternalUrl(activity, tOGPMenuItem.url);
				if(finishCurrentActivity)
				{
					activity.finish();
				}
			} else 
			{
				Options mop = new Options(tOGPMenuItem.options);
				ShowWebView.show(activity, tOGPMenuItem.url, true, mop.getBooleanValue("HideURLTextLine"));
			}

			break;
			
		// MENU ITEM TYPE 8 = HTML PAGE
		case 8:
		{
			Intent i = new Intent(activity, HTMLPageMenuItem.class);
			i.putExtra("MenuItemID", tOGPMenuItem.gpMenuItemId);
			i.putExtra("IsTabWithSingleMenuItem", false);
			i.putExtra("PreviousTitle", (String) null);

			activity.startActivity(i);
			applyPendingTransition(activity, transition);
		}
			break;

		// MENU ITEM TYPE 10 = WEB VIEW URL
		case 10:
			Intent intentWebView = new Intent(activity, ShowWebView.class);
			intentWebView.putExtra("WebContent", tOGPMenuItem.url);
			intentWebView.putExtra("MenuItemID", tOGPMenuItem.gpMenuItemId);
			activity.startActivity(intentWebView);
			applyPendingTransition(activity, transition);
			break;
			
		/* MENU ITEM TYPE 12 = AUDIO OR MOVIE STREAM */
		case 12:
			if(tOGPMenuItem.url != null)
			{
				Intent intentMediaPlayer = new Intent();
				intentMediaPlayer.setClass(activity.getApplicationContext(), XCOMediaPlayer.class);
				intentMediaPlayer.putExtra("StreamURL", tOGPMenuItem.url);
				// startSlideShow doubles as the media kind: true plays as audio, false as movie.
				intentMediaPlayer.putExtra("MediaType", tOGPMenuItem.startSlideShow?"audio":"movie");
				intentMediaPlayer.putExtra("BackgroundImageFN", tOGPMenuItem.backgroundImageFn);
				activity.startActivity(intentMediaPlayer);
				applyPendingTransition(activity, transition);
			}
			break;

		// MENU ITEM TYPE 13 = SUB MENU
		case 13:
		{
			Intent i = new Intent(activity, SubMenuMenuItem.class);
			int menuParentType = MenuItemTypeQuery.getMenuItemType(tOGPMenuItem.gpMenuItemId); 
			// A result of -1 skips opening the submenu; any other value is passed on as the tab
			// index.
			if (menuParentType != -1)
			{
				i.putExtra("MenuItemID", tOGPMenuItem.gpMenuItemId);
				i.putExtra("PreviousTitle", (String) null);
				i.putExtra("BannerPushNotifOrIB", true);
				i.putExtra("BannerPushNotifOrIB_TabIndex", menuParentType);

				activity.startActivity(i);
				applyPendingTransition(activity, transition);
			}
		}
			break;

		// MENU ITEM TYPE 16 = MOVIE
		case 16:
			if(tOGPMenuItem.movieId != 0)
			{
				// Inside Base the movie opens in place; elsewhere the current activity is finished
				// and Base is started with PlayMedia and MovieID extras, so Base receives which
				// movie to play.
				if(Base.class.isInstance(activity))
				{
					((Base)activity).openMovie(tOGPMenuItem.movieId);
				} else 
				{
					activity.finish();

					Intent intent = new Intent(activity, Base.class);
					intent.putExtra("PlayMedia", "movie");
					intent.putExtra("MovieID", tOGPMenuItem.movieId);
					activity.startActivity(intent);
					activity.finish();						
				}
			}
			break;

		// MENU ITEM TYPE 15 = AUDIO
		case 15:
			if(tOGPMenuItem.audioId != 0)
			{
				if(Base.class.isInstance(activity))
				{
					((Base)activity).openAudio(tOGPMenuItem.audioId, tOGPMenuItem.backgroundImageFn);
				} else 
				{
					activity.finish();

					Intent intent = new Intent(activity, Base.class);
					intent.putExtra("PlayMedia", "audio");
					intent.putExtra("AudioID", tOGPMenuItem.audioId);
					// The background image extra is added only when set, so otherwise Base gets no
					// AudioBGIFN key.
					if(tOGPMenuItem.backgroundImageFn != null)
					{
						intent.putExtra("AudioBGIFN", tOGPMenuItem.backgroundImageFn);
					}
					activity.startActivity(intent);
					activity.finish();										
				}
			}
			break;

		// MENU ITEM TYPES 32 AND 33 = HTML PAGE
		case 32:
		case 33:
		{
			Intent i = new Intent(activity, HTMLPageMenuItem.class);
			i.putExtra("MenuItemID", tOGPMenuItem.gpMenuItemId);
			i.putExtra("IsTabWithSingleMenuItem", false);
			i.putExtra("PreviousTitle", (String) null);

			activity.startActivity(i);
			applyPendingTransition(activity, transition);
		}
			break;

		// MENU ITEM TYPE 35 = NOTIFICATIONS
		case 35:
		{
			Intent i = new Intent(activity, ShowNotificationsMenuItem.class);
			i.putExtra("MenuItemID", tOGPMenuItem.gpMenuItemId);

			activity.startActivity(i);
			applyPendingTransition(activity, transition);
		}
			break;

		// MENU ITEM TYPE 46 = pdf
		case 46:
			// For this type, backgroundImageFn holds the PDF file name.
			if(tOGPMenuItem.backgroundImageFn != null)
			{
				OtherAssetLoader otherLoader = new OtherAssetLoader(activity);
				boolean pdfCached = otherLoader.isCached(tOGPMenuItem.backgroundImageFn);
				BaseMenuItem menuItemBase = null;
				if(BaseMenuItem.class.isInstance(activity))
				{
					menuItemBase = (BaseMenuItem) activity;
					if(!pdfCached)
					{
						menuItemBase.showProgressDialog(menuItemBase.getResources().getString(R.string.txtLoadingPDF));
					}
				}
				
				// A loading dialog is shown and handed to PdfOpener only when the file is not
				// cached and the activity is a BaseMenuItem; otherwise PdfOpener gets null.
				PdfOpener opener = new PdfOpener(activity, tOGPMenuItem.backgroundImageFn, (pdfCached || menuItemBase==null)?progressDialog:menuItemBase.getProgressDialog());
				Handler handler = new Handler();
				// PdfOpener runs 500 ms later on the Looper of the calling thread, so this must be
				// called from a thread that has one, such as the main thread.
				handler.postDelayed(opener, 500);
			}
			break;
		}		
	}
	
	// show a guide, either as external URL or in ShowGuide
	public static void showGuide(Activity activity, long guideId, TransactionItem tOGPMenuItem, int transition)
	{
		Log.i(TAG, "Show guideID:" + guideId);

		Guide tOGuide = new Guide(guideId);

		// if guide is external URL
		if(tOGuide.showUrl != null)
		{
			// Non-embedded guides and any URL containing youtube.com open in an outside app and
			// return early, skipping the transition at the end.
			if((tOGuide.useEmbeddedBrowser == false) || (tOGuide.showUrl != null && tOGuide.showUrl.indexOf("youtube.com") >= 0))
			{
				openExternalUrl(activity, tOGuide.showUrl);
				return;
			}
			else 
			{				
				if(tOGuide.showUrl != null && tOGuide.showUrl.indexOf(".pdf") >= 0)
				{
					ShowWebView.show(activity, "https://docs.google.com/gview?embedded=true&url=" + tOGuide.showUrl, true, true);
				}else 
				{
					ShowWebView.show(activity, tOGuide.showUrl, true, true);
				}				

			}
		}
		else 
		{
			Intent intent = new Intent(activity, ShowGuide.class);
			intent.putExtra("GuideID", guideId);

			// Title settings come from the menu item when one is given, otherwise from the guide
			// row, where a null or empty description suppresses the subtitle line.
			if(tOGPMenuItem != null)
			{
				intent.putExtra("CustomTitleBackgroundImageFN", tOGPMenuItem.customTitleBackgroundImageFn);
				intent.putExtra("SuppressTitleSubtitleText", tOGPMenuItem.suppressTitleSubtitleText);
				intent.putExtra("SuppressSubtitleLine", tOGPMenuItem.suppressSubtitleLine);
			}
			else 
			{
				intent.putExtra("CustomTitleBackgroundImageFN", tOGuide.customTitleBackgroundImageFn);
				intent.putExtra("SuppressTitleSubtitleText", tOGuide.suppressTitleText);
				intent.putExtra("SuppressSubtitleLine", 
						tOGuide.targetDescription == null || tOGuide.targetDescription.length() == 0);
			}

			activity.startActivity(intent);
		}
		
		// Runs after either the web view or ShowGuide has been started.
		applyPendingTransition(activity, transition);
	}

	public static void openMenuItemLink(Activity activity, TransactionItem oGpMi, int transition)
	{
		// Reads HideURLTextLine from the item's option string and applies the shared URL rule in
		// openUrlOrBrowser.
		Options mop = new Options(oGpMi.options);
		openUrlOrBrowser(activity, oGpMi.useEmbeddedBrowser, oGpMi.url, transition, mop.getBooleanValue("HideURLTextLine"));
	}
	
	public static void openExternalUrl(Activity activity, String url)
	{
		if(url != null)
		{
			// Placeholders are filled before parsing; a null URL starts nothing.
			url = HTMLPageMenuItem.fillUrlPlaceholders(url);
			Intent intendLinkExternal = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
			activity.startActivity(intendLinkExternal);
		}		
	}
		
	public static void openPushHtmlPage(Activity activity, String title, long htmlId, int transition)
	{
		Intent i = new Intent(activity, HTMLPageMenuItem.class);
		// Push pages are identified by IsPush with their own title and page id instead of
		// MenuItemID.
		i.putExtra("IsPush", true);
		i.putExtra("PushTitle", title);
		i.putExtra("PushHTMLPageID", htmlId);

		activity.startActivity(i);
		applyPendingTransition(activity, transition);	

	}

	public static void openUrlOrBrowser(Activity activity, boolean useWebView, String url, int transition, boolean hideUrlTextLine)
	{
		// With no web view, or a URL containing youtube.com, the link goes to an outside app with
		// no transition. Otherwise the web view opens, through the document viewer for URLs
		// containing .pdf, and the transition follows. A null URL with useWebView false starts
		// nothing; with true it is passed to ShowWebView as is.
		if((useWebView == false) || (url != null && url.indexOf("youtube.com") >= 0))
		{
			MenuItemNavigator.openExternalUrl(activity, url);			
		}
		else 
		{
			if(url != null && url.indexOf(".pdf") >= 0)
			{
				ShowWebView.show(activity, "https://docs.google.com/gview?embedded=true&url=" + url, true, hideUrlTextLine);
			}else 
			{
				ShowWebView.show(activity, url, true, hideUrlTextLine);
			}
			applyPendingTransition(activity, transition);
		}
	}
	
	public static void openObjectDetail(Activity activity, long objectId, int transition)
	{		
		Intent intent = new Intent(activity, ObjectDetailView.class);
		intent.putExtra("ObjectID", objectId);
		
		activity.startActivity(intent);
		applyPendingTransition(activity, transition);
	}

	// Banner and intro-page callers use these names for the routes above.
	public static void openUrl(Activity activity, boolean useWebView, String url, int transition, boolean hideUrlTextLine)
	{
		openUrlOrBrowser(activity, useWebView, url, transition, hideUrlTextLine);
	}

	public static void launchItem(Activity activity, long id, int transition)
	{
		launchMenuItemById(activity, id, transition);
	}

	public static void showObject(Activity activity, long objectId, int transition)
	{
		openObjectDetail(activity, objectId, transition);
	}

	public static void openMenuItem(Activity activity, long menuItemId, int transition, boolean finishCurrentActivity)
	{
		launchMenuItem(activity, menuItemId, transition, finishCurrentActivity);
	}

	/**
	 * Same route as launchItem and launchMenuItemById, so it never finishes the caller.
	 */
	public static void open(Activity activity, long menuItemId, int transition)
	{
		launchMenuItem(activity, menuItemId, transition, false);
	}

	/**
	 * Passes a null menu item, so showGuide takes the title settings from the guide row.
	 */
	public static void openGuideLink(Activity activity, long guideId, long linkId, int transition)
	{
		showGuide(activity, guideId, null, transition);
	}
}
