/*
 * Loads a guide into the inherited fields through GuideTable and checks whether a guide ID exists
 * in CM_GUIDE. loadGuide reports success when guideId is non-zero afterwards.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.GuideTable;
import com.welvelia.model.Section;

public class Guide extends Section {
	private static final String TAG = Guide.class.getSimpleName();
	public Guide() {
		super();
	}

	public Guide(long introPageID) {
		loadGuide(introPageID);
	}

	public static boolean existsInDb(long guideID) {
		return QueryUtils.hasRows("SELECT * from CM_GUIDE where GuideID = " + guideID);		
	}

	public boolean loadGuide(long id) {

		GuideTable gt = new GuideTable();
		gt.setGuide(this).loadById(id);

		return guideId != 0;
	}

}
