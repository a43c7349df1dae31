/*
 * Opens the mail composer for an email menu item, or lists the item's addresses when there are
 * several. The item's list text is split on "|" into entries, and each entry is split on ":" into
 * a title and an address. With exactly one address the page closes and sends an ACTION_SEND intent
 * at once. Otherwise it shows one tappable row per address. Both paths target the mail activity
 * picked by AppUtils.findMailResolverIndex when it finds one, and otherwise leave the intent
 * implicit.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.AppUtils;
import com.welvelia.utilities.GeneralUtils;

import java.util.List;

public class SendEmailMenuItem extends BaseMenuItem {
	private String subject;
	private String[] entries;
	private String[] entryPair;
	private String[] titles;
	private String[] addresses;
	private Session appState = Session.getInstance();
	private ImageView arrowView;
	private TextView titleView;
	private static final Typeface typeface = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The extras must be present and carry MenuItemID; the record is loaded before the base
		// onCreate runs.
		long id = getIntent().getExtras().getLong("MenuItemID");

		TransactionItem item = new GpMenuItem(id);
		
		if(item!=null && item.gpMenuItemId!=0) {
			super.loadMenuItemData(item);
		}


		super.onCreate(savedInstanceState);
		
		super.refreshBanner();

		subject = (String) getIntent().getExtras().getString("Subject");

		// For example, the list "A:one|B:two" gives titles {A, B} and addresses {one, two}. Each
		// entry must contain ":" to supply its second part.
		entries = GeneralUtils.split(item.list.toString(), "|");
		
		
		titles = new String[entries.length];
		addresses = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			entryPair = GeneralUtils.split(entries[i], ":");
			titles[i] = entryPair[0];
			addresses[i] = entryPair[1];
		}

		super.setTitle2(item.targetTitle);
		super.setSubtitle(item.targetDescription);

		// With one address the page closes first, then the composer opens. The subject is the app
		// name plus " App " plus the Subject extra, or the item title when that extra is absent.
		if (addresses.length == 1) {
			finish();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL,new String[] { addresses[0] } );

			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+ " App "
					+ ((subject == null) ? item.targetTitle : subject));

			final List<ResolveInfo> list = getPackageManager()
					.queryIntentActivities(intent,
							PackageManager.MATCH_DEFAULT_ONLY);
			int k = AppUtils.findMailResolverIndex(list);
			// -1 means no resolver was picked, so the intent stays implicit and the system decides
			// which app handles it.
			if (k != -1) {
				final ResolveInfo resolver = list.get(k);
				intent.setClassName(resolver.activityInfo.packageName,
						resolver.activityInfo.name);
			}

			startActivity(intent);			
			overridePendingTransition(R.anim.slide_left,R.anim.slide_right);
		} 

		else {
			LinearLayout menu;
			for (int i = 0; i < addresses.length; i++) {
				// button itself
				menu = new LinearLayout(SendEmailMenuItem.this);
				menu.setPadding(0, ScreenDims.dp2px(5), 0, 0);
				menu.setGravity(Gravity.CENTER);
				// The row id is its index, which the click handler reads back through view.getId()
				// to pick the matching address.
				menu.setId(i);

				final LinearLayout menu2=new LinearLayout(this);
				menu2.setOrientation(LinearLayout.HORIZONTAL);
				menu2.setBackgroundResource(R.drawable.back1);
				menu2.setGravity(Gravity.CENTER_VERTICAL);


				titleView = new TextView(this);
				titleView.setText(titles[i]);
				titleView.setPadding(ScreenDims.dp2px(15), 0, 0, 0);
				titleView.setTypeface(typeface, Typeface.BOLD);

				titleView.setTextColor(Color.BLACK);
				titleView.setTextSize(18f);
				menu2.addView(titleView, new ViewGroup.LayoutParams(ScreenDims.dp2px(250),ViewGroup.LayoutParams.WRAP_CONTENT));

				arrowView = new ImageView(this);
				arrowView.setBackgroundResource(R.drawable.gt);

				menu2.addView(arrowView);
				menu.addView(menu2);

				menu.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");

						intent.putExtra(Intent.EXTRA_EMAIL,
								new String[] { addresses[view.getId()] });

						// Rows send only the item title as the subject, unlike the single-address
						// path.
						intent.putExtra(Intent.EXTRA_SUBJECT,
								item.targetTitle
								);

						final List<ResolveInfo> list = getPackageManager()
								.queryIntentActivities(intent,
										PackageManager.MATCH_DEFAULT_ONLY);
						int k = AppUtils.findMailResolverIndex(list);
						if (k != -1) {
							final ResolveInfo resolver = list.get(k);
							intent.setClassName(resolver.activityInfo.packageName,
									resolver.activityInfo.name);
						}

						startActivity(intent);
						overridePendingTransition(R.anim.slide_left,
								R.anim.slide_right);
					}
				});

				middleLinearLayout.addView(menu, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}

		// Adds a 100 dp spacer at the end of the middle layout; this runs on both paths, including
		// after finish() on the single-address path.
		TextView spj=new TextView(this);
		spj.setHeight(ScreenDims.dp2px(100));
		middleLinearLayout.addView(spj);
	}

}
