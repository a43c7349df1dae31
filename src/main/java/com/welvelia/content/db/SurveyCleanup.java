/*
 * Deletes survey responses with status 2 whose last send was more than five days ago, removing the
 * question-response rows first and then the response rows.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.KeyValue;

import java.util.Date;

public class SurveyCleanup {
	public static void purgeOldResponses() {
		// Five days in milliseconds: 5*24*60*60*1000 = 432,000,000, which still fits in int
		// arithmetic.
		long threshold = new Date().getTime() - (5*24*60*60*1000);
		String responseIds = null;
		
		KeyValue[][] rows = TableGateway.queryRows("SELECT SurveyResponseID FROM OA_SURVEYRESPONSE " +
												   "WHERE ResponseStatus  = 2 " +
												   "AND LastSentDateTimeInMillis IS NOT NULL " +
												   "AND LastSentDateTimeInMillis < " + threshold);
		if ((rows != null) && (rows.length > 0)) {
			// Builds a list such as "12,15,20" by appending each id with a comma, then drops the
			// trailing comma.
			responseIds = "";
			
			int size = rows.length;
			for (int i = 0; i < size; i++) {
				responseIds += rows[i][0].value.toString() + ",";
			}
			if ((responseIds != null) && responseIds.endsWith(","))
				responseIds = responseIds.substring(0, responseIds.length()-1);
		}		
		// When nothing matched, responseIds stays null and the IN list holds the text null, which
		// matches no row.
		TableGateway.executeSql("DELETE FROM OA_SURVEYQUESTIONRESPONSE WHERE SurveyResponseID IN (" + responseIds + ")");
		TableGateway.executeSql("DELETE FROM OA_SURVEYRESPONSE WHERE SurveyResponseID IN (" + responseIds + ")");
	}
}
