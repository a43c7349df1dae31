/*
 * Builds an object list limited to the IDs in the intent's "ObjectIDArray" extra by writing an
 * IN-list query into the inherited sql field before the base class runs it.
 */
package com.welvelia.activities.mza;

import android.os.Bundle;

public class ObjectListByObjectIDArray extends ObjectListBySQLQuery {

	private long[] objectIDs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		objectIDs = getIntent().getExtras().getLongArray("ObjectIDArray");
		
		// When the array is missing or empty, no query is written and sql keeps its earlier value.
		if (objectIDs != null && objectIDs.length > 0) {
			String objectID = "";
			for(int counter=0;counter < objectIDs.length;counter++){
				objectID = objectID + Long.toString(objectIDs[counter]) + ",";
			}
			// Drops the trailing comma; for IDs {5, 9} the loop yields "5,9," and this leaves
			// "5,9".
			objectID = objectID.substring(0, objectID.length()-1);

			sql = "select A.ObjectID, A.TargetTitle, A.SortBy, A.TargetDescription, A.ButtonBackgroundImageFN, A.ThumbnailImageFN, A.LocationID, A.SearchTerms, A.ArtistID from CMMZA_OBJECT A where A.OrganizationID=" + dataManager.organization.getId() + " and A.ObjectId in(" + objectID + ")";
		}
		
		super.onCreate(savedInstanceState);

	}
}
