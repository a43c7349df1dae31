/*
 * Lists the organization's objects joined to their locations, nearest first and then by title. An
 * optional ObjectTag extra narrows the list to objects whose Tags contain it. The inherited SQL
 * and flags are set before the base onCreate runs.
 */
package com.welvelia.activities.mza;

import android.os.Bundle;

public class ObjectListByLocationsNearby extends ObjectListBySQLQuery {

	private String objectTag = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.suppressLocationSections = false;
		super.reserved = true;

		this.objectTag = this.getIntent().getExtras().getString("ObjectTag");
		
		StringBuilder sqlSB = new StringBuilder("select ");
		sqlSB.append("A.ObjectID, A.TargetTitle, A.SortBy, A.TargetDescription, A.ButtonBackgroundImageFN, A.ThumbnailImageFN, A.LocationID, A.SearchTerms, A.ArtistID");
		sqlSB.append(", B.distanceFromLocation ");
		sqlSB.append("FROM CMMZA_OBJECT A,CM_LOCATION B where A.OrganizationID=");
		sqlSB.append(super.dataManager.organization.getOrganizationId());
		// quotes in the tag are escaped so it stays inside the SQL string literal
		sqlSB.append((this.objectTag != null ? " and A.Tags like '%" + this.objectTag.replace("'", "''") + "%' " : ""));
		// The join keeps only objects whose LocationId has a matching CM_LOCATION row.
		sqlSB.append(" and A.LocationId = B.LocationId Order By B.DistanceFromLocation, A.TargetTitle");

		sql = sqlSB.toString();

		super.onCreate(savedInstanceState);
	}
}
