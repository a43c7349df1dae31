/*
 * Lists this organization's objects whose Tags column contains the "ObjectTag" extra, sorted by
 * SortBy, with location section headers turned off.
 */
package com.welvelia.activities.mza;

import android.os.Bundle;

public class ObjectListByObjectTag extends ObjectListBySQLQuery {

	private String objectTag = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		objectTag = getIntent().getExtras().getString("ObjectTag");

		// escape single quotes so the tag cannot break out of the SQL literal
		String escapedTag = (objectTag == null) ? null : objectTag.replace("'", "''");

		// Set before super.onCreate so the base class sees it; a "SuppressLocationSections" extra,
		// when present, still replaces it there.
		suppressLocationSections = true;
		sql = "select A.ObjectID, A.TargetTitle, A.SortBy, A.TargetDescription, A.ButtonBackgroundImageFN, A.ThumbnailImageFN, A.LocationID, A.SearchTerms, A.ArtistID from CMMZA_OBJECT A where A.OrganizationID=" + dataManager.organization.getId() + " and A.Tags like '%" + escapedTag + "%' Order By A.SortBy";

		super.onCreate(savedInstanceState);
	}
}
