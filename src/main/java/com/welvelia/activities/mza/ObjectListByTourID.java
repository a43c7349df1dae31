/*
 * Lists the objects linked to the "TourID" extra through the CMMZA_TOUR_CMMZA_OBJECT join, ordered
 * by tour sequence then SortBy. tourID and tourData are set before super.onCreate, so the base
 * class enables tour features and takes section suppression from the loaded sections.
 */
package com.welvelia.activities.mza;

import android.os.Bundle;

public class ObjectListByTourID extends ObjectListBySQLQuery {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// get tour id from bundle
		tourID = getIntent().getExtras().getLong("TourID");
		tourData = new SectionFilter();
		tourData.loadSection(tourID);

		// Leaves out objects whose link row has DoNotShowInTourObjectList set.
		sql = "Select A.ObjectID, "+
				"A.TargetTitle, "+
				"A.SortBy, "+
				"A.TargetDescription, " +
				"A.ButtonBackgroundImageFN, " +
				"A.ThumbnailImageFN, " +
				"A.LocationID, " +
				"A.SearchTerms, " +
				"A.ArtistID " +
				"from CMMZA_OBJECT A " +
				"inner join CMMZA_TOUR_CMMZA_OBJECT B " +
				"on A.ObjectId = B.ObjectId  " +
				"WHERE A.OrganizationID="+dataManager.organization.getId()+" and B.TourId = "+tourID+" "+
				"AND B.DoNotShowInTourObjectList=0 " +
				"ORDER BY B.targetSequence, A.SortBy";

		// Same join without that filter, so hidden tour objects are included; both queries go to
		// MenuItemConfig.
		sqlAlternate = "Select A.ObjectID, "+
				"A.TargetTitle, "+
				"A.SortBy, "+
				"A.TargetDescription, " +
				"A.ButtonBackgroundImageFN, " +
				"A.ThumbnailImageFN, " +
				"A.LocationID, " +
				"A.SearchTerms, " +
				"A.ArtistID " +
				"from CMMZA_OBJECT A " +
				"inner join CMMZA_TOUR_CMMZA_OBJECT B " +
				"on A.ObjectId = B.ObjectId  " +
				"WHERE A.OrganizationID="+dataManager.organization.getId()+" and B.TourId = "+tourID+" "+
				"ORDER BY B.targetSequence, A.SortBy";

		super.onCreate(savedInstanceState);
	}
}
