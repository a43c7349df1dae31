/*
 * Starts the promo intro page in one of two modes and adjusts its buttons once the base page is
 * built. startPromo opens a single promo by id and sets the static flag X. startPromoIfAvailable
 * opens the promo sequence from its first page and clears X, or shows a no-content toast when
 * there are no pages. Because X is static, onCreate sees the mode set by whichever start method
 * ran last.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.welvelia.activities.common.IntroPageNavigationManager;
import com.welvelia.activities.intropages.PromoIntroPage;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.ToastHelper;

public class PromoMenuItem extends PromoIntroPage{

	private static boolean X = false;
	
	public static boolean startPromo(android.app.Activity activity, long introPagePromoId, String previousTitle, boolean animate){
		X = true;
		
		//start activity
		Intent introPageActivityIntent = new Intent(activity, PromoMenuItem.class);
		introPageActivityIntent.putExtra("IntroPageType", 8);
		
		introPageActivityIntent.putExtra("IntroPageID", introPagePromoId);
		
		if (previousTitle != null){
			introPageActivityIntent.putExtra("PreviousTitle", previousTitle);
		}
		
		activity.startActivity(introPageActivityIntent);
		
		
		if (animate){
			activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
		}
		
		return true;
	}
	
	public static boolean startPromoIfAvailable(android.app.Activity activity, TransactionItem transItem, String previousTitle){
		boolean startedPromo = false;
		
		//check if we have promo to show
		int promoTotalPages = IntroPageNavigationManager.initPromoTargetSeq();
		
		if (promoTotalPages > 0){
			//start promo intro page
			
			IntroPageNavigationManager.currentPageIndex = 0;
			X = false;
			
			//start activity
			Intent introPageActivityIntent = new Intent(activity, PromoMenuItem.class);
			introPageActivityIntent.putExtra("IntroPageType", 8);
			
			if (previousTitle != null){
				introPageActivityIntent.putExtra("PreviousTitle", previousTitle);
			}
			
			activity.startActivity(introPageActivityIntent);
			
			activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			
			startedPromo = true;
		}else{
			ToastHelper.showToastText(activity, activity.getResources().getString(R.string.strNoContent), Toast.LENGTH_SHORT );
		}
		
		return startedPromo;
	}

	public void initLayout() {
		// In single-promo mode, next and back both just close the page with the reverse slide;
		// these listeners replace any that the base page set on the same buttons.
		if (X) {
						
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
					overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
				}
			});
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
					overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
				}
			});
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Runs after super.onCreate so that the buttons it uses are already in place.
		initLayout();

	}
}
