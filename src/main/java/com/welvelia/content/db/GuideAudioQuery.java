/*
 * Returns the audio entries linked to a guide: a fresh GuideAudioTable list is filled from
 * CM_GUIDE_CM_AUDIO rows for that guideID, and its records are returned.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.GuideAudioTable;
import com.welvelia.model.Choice;

import java.util.Vector;

public class GuideAudioQuery {

	public static Vector<Choice> getGuideAudios(long guideID) {
		String sqlQuery = "SELECT * from CM_GUIDE_CM_AUDIO where guideID="+guideID;
		GuideAudioTable gat= new GuideAudioTable();
		return gat.startNewList().loadByKey(sqlQuery).getRecords();
		}
}
