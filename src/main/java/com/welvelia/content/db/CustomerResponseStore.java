/*
 * Stores name/value customer responses in OA_CUSTOMERRESPONSE as unsent rows and asks
 * CustomerResponseSender to transmit pending ones. The entry point is saveOrUpdateResponse. It
 * counts unsent rows for the name in the session's program, then either inserts a new row through
 * saveResponse or saveResponseNotSent, or overwrites the pending row through updateResponse. Every
 * write stamps the program, the current page index and a GMT timestamp, and resets the sent
 * markers. deleteOldResponses purges sent rows older than five days.
 */
package com.welvelia.content.db;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.util.Log;

import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.xml2.CustomerResponseSender;
import com.welvelia.utilities.IdGenerator;
import com.welvelia.utilities.KeyValue;

import java.util.Date;

public class CustomerResponseStore {
	private static final String TAG = CustomerResponseStore.class.getSimpleName();

	public static void deleteOldResponses() {
		Date currenttimeInMillis = new Date();
		// 24 * 60 * 60 * 1000 * 5 = 432,000,000 ms, which is five days. This stays within int
		// range, so the product does not overflow before it is subtracted from the long time.
		long serverTimeOffset5DaysBefore = currenttimeInMillis.getTime() - (24 * 60 * 60 * 1000 * 5);
		// Only rows that carry a sent time older than the cutoff are candidates for deletion.
		TableGateway.executeSql("DELETE FROM OA_CUSTOMERRESPONSE WHERE SENTDateTimeInMillis IS NOT NULL AND SentDateTimeInMillis < " + serverTimeOffset5DaysBefore);

	}

	public static void saveResponse(String name, String value) {
		long id = IdGenerator.nextCustomerResponseId(); 

		// The sender is called with true here, and with false from saveResponseWithId and
		// saveResponseNotSent.
		insertResponse(name, value, id, true);
	}

	public static void saveResponseWithId(String name, String value, long idVal) {
		insertResponse(name, value, idVal, false);
	}

	/**
	 * Insert failures are logged and swallowed, and the sender is still invoked afterwards.
	 */
	public static void insertResponse(String name, String value, long id, boolean flg) {
		Session session = Session.getInstance();
		ContentValues values = new ContentValues();
		values.put("CustomerResponseID", id);
		// The OrganizationID column is filled from sessionState.getExpiresIn(), the same value the
		// other lookups in this package use for the organization.
		values.put("OrganizationID", session.sessionState.getExpiresIn());
		values.put("ProgramID",session.programId);
		values.put("ResponseDateTime",DeviceInfo.currentGmtTimestamp());
		// New rows start unsent, so later calls to updateResponse and saveOrUpdateResponse, which
		// match SentStatus 0, can find and overwrite them.
		values.put("SentStatus","0"); //Status=0 means not sent
		values.put("SentDateTime","");
		values.put("SentDateTimeInMillis","");
		values.put("EventState",session.getCurrentPageIndex());
		values.put("Name",name);
		values.put("Value",value);

		try {
			DatabaseHelper.getDatabase().insert("OA_CUSTOMERRESPONSE", null, values);
		} catch (Exception ex){
			Log.e("Database Error","CustomView3,saveAnswers,line:186 - " + ex.getMessage());
		}

		Log.i(TAG, "Save customer response record:" + name + ", " + value);
		CustomerResponseSender.sendPendingResponses(flg);

	}

	public static void updateResponse(String name, String value, boolean emailDemograhicsForm)
	{
		Session session=Session.getInstance();				
		ContentValues values = new ContentValues();
		values.put("OrganizationID", session.sessionState.getExpiresIn());
		values.put("ProgramID", session.getValidProgramId());
		values.put("ResponseDateTime", DeviceInfo.currentGmtTimestamp());
		values.put("SentStatus", 0);//Status=0 means not sent
		values.putNull("SentDateTime");
		values.putNull("SentDateTimeInMillis");
		values.put("EventState", session.getCurrentPageIndex());
		values.put("Value", value);
		try {
			// Only unsent rows (SentStatus 0 or NULL) for this name and program are rewritten, and
			// the name is passed as a bound argument. Rows already sent stay as they are.
			DatabaseHelper.getDatabase().update("OA_CUSTOMERRESPONSE", values,
					"Name = ? AND ProgramID = " + session.getValidProgramId() + " AND (SentStatus = 0 OR SentStatus IS NULL)",
					new String[] { name });
		} catch (Exception ex) {
			Log.e(TAG, "updateResponse - " + ex.getMessage());
		}

		// Without the flag, the updated row is not sent now and waits for a later send.
		if (emailDemograhicsForm) 
			CustomerResponseSender.sendPendingResponses(emailDemograhicsForm);
	}

	public static void saveResponseNotSent(String name, String value) {
		long id = IdGenerator.nextCustomerResponseId(); 

		insertResponse(name, value, id, false);
	}

	public static void saveOrUpdateResponse(String name, String value, long programID, boolean emailDemograhicsForm) {

		// If the count query fails, count stays 0 and the response is inserted as a new row.
		Integer count = 0;
		try {
			count = (int) DatabaseUtils.longForQuery(DatabaseHelper.getDatabase(),
					"select count(Name) from OA_CUSTOMERRESPONSE where Name = ? AND ProgramID = " + Session.getInstance().getValidProgramId() + " AND (SentStatus = 0 or SentStatus is NULL)",
					new String[] { name });
		} catch (Exception ex) {
			Log.e(TAG, "saveOrUpdateResponse - " + ex.getMessage());
		}
		// For example, with no pending row for a name the value is inserted; with one pending row
		// it is updated in place, which avoids a second pending row for the same name.
		if(count == 0) {
			if (emailDemograhicsForm)
				saveResponse(name, value);
			else 
				saveResponseNotSent(name, value);
		} else {
			updateResponse(name, value, emailDemograhicsForm);
		}
	}
}
