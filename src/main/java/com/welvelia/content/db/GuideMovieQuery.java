/*
 * Returns the movie entries linked to a guide: GuideMovieTable starts a new list, loads the
 * CM_GUIDE_CM_MOVIE rows whose guideID matches, and hands back the collected records.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.GuideMovieTable;
import com.welvelia.model.ChoiceSummary;

import java.util.Vector;

public class GuideMovieQuery{
	private static final String TAG = GuideMovieQuery.class.getSimpleName();

	//this reads from the table.
	public static Vector<ChoiceSummary> getGuideMovies(long guideID) {
		String sqlQuery = "SELECT * from CM_GUIDE_CM_MOVIE where guideID="+guideID;
		GuideMovieTable gmt= new GuideMovieTable();
		return gmt.startNewList().loadByKey(sqlQuery).getRecords();
	}
}
