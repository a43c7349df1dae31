/*
 * Lists the organization's objects marked IsInMyTour, ordered by SortBy and then title. It does
 * this by setting the inherited SQL, section filter and location flag before the base onCreate
 * runs.
 */
package com.welvelia.activities.mza;

import android.os.Bundle;

import com.welvelia.model.Session;

public class ObjectListByIsInMyTour extends ObjectListBySQLQuery {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Session appInstance = Session.getInstance();
		if ( appInstance.organization.getAccountId() == 1375202 ) {
			// this account's tour hides the location sections
			super.suppressLocationSections = true;
		}

		long mzaMenuItemId = this.getIntent().getExtras().getLong("MenuItemID");
		super.tourData = new SectionFilter();
		super.tourData.loadFromMenuItem(mzaMenuItemId);


		sql = "select A.ObjectID, A.TargetTitle, A.SortBy, A.TargetDescription, A.ButtonBackgroundImageFN, A.ThumbnailImageFN, A.LocationID, A.SearchTerms, A.ArtistID from CMMZA_OBJECT A " +
		"where A.OrganizationID="+appInstance.organization.getOrganizationId()+" and A.IsInMyTour=1 Order By A.SortBy, A.TargetTitle";
		// The base call comes last, so sql and tourData are already set when it runs.
		super.onCreate(savedInstanceState);

	}
}
