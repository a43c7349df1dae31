/*
 * Saves request log entries, held in ScreenItem objects, to OA_REQUESTLOG. Each write first stores
 * the item in the requestLog field, which bindValues then reads. saveRequestLog tries an insert
 * and falls back to an update keyed by requestLogId, which gives an upsert with a success flag.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.ScreenItem;
import com.welvelia.model.Session;

public class RequestLogTable extends TableGateway implements RowBinding {
	/**
	 * Record that the next statement binds from. Each insert or update call sets it just before
	 * the gateway runs.
	 */
	private ScreenItem requestLog;

	/**
	 * Constructs a RequestLog Table.
	 */
	public RequestLogTable() {		
		super.setTableInfo(Session.getInstance().sessionState.getId(),
				"OA_REQUESTLOG",
				"RequestLogID", 				
				"RequestLogID, organizationID, requestName, success, messageGUID, messageSize, errorMessage, commsElapseTimeInSecs, " +
				"handlerElapseTimeInSecs, requestDateTime, requestDateTimeInMillis",
				"(RequestLogID, organizationID, requestName, success, messageGUID, messageSize, errorMessage, commsElapseTimeInSecs, " +
				"handlerElapseTimeInSecs, requestDateTime, requestDateTimeInMillis) values(?,?,?,?,?, ?,?,?,?,?,?)",				
				"requestName=?, success=?, messageGUID=?, messageSize=?, errorMessage=?, commsElapseTimeInSecs=?, handlerElapseTimeInSecs=?, " +
				"requestDateTime=?, requestDateTimeInMillis=?");
	}
	
	@Override
	public int bindValues(SQLiteStatement st, int i) {
		  // Binds nine values in update-clause order from index i and returns i + 9. The insert
		  // clause's first two columns, RequestLogID and organizationID, are not bound here, and
		  // requestDateTimeInMillis is the only long.
		  super.bindString(i++, st, requestLog.requestName);
	      super.bindString(i++, st, requestLog.success);
	      super.bindString(i++, st, requestLog.messageGUID);
	      super.bindString(i++, st, requestLog.messageSize);
	      super.bindString(i++, st, requestLog.errorMessage);
	      super.bindString(i++, st, requestLog.commsElapseTimeInSecs);
	      super.bindString(i++, st, requestLog.handlerElapseTimeInSecs);	      
	      super.bindString(i++, st, requestLog.requestDateTime);
	      super.bindLong(i++, st, requestLog.requestDateTimeInMillis);
	      return i;
	}
	
	@Override
	public void readRow(CursorReader cr) {
			
	}  
	
	public boolean saveRequestLog(ScreenItem requestLog) {
		// A result below 0 from insertRow counts as a failed insert and triggers the update. The
		// update succeeds only if it reports more than 0 rows, so an ID that neither inserts nor
		// matches an existing row yields false.
		boolean result = (insertRequestLog(requestLog) >= 0) ? true : false;
		if (!result) {
			result = (updateRequestLog(requestLog) > 0) ? true : false;
		}
		return result;
	}
	
	// database - call
	public long insertRequestLog(ScreenItem requestLog) {  
      this.requestLog = requestLog;
      // rowId supplies the key for the insert.
      super.rowId = this.requestLog.requestLogId;        
      return super.insertRow(this);
	}	
	
	// database - call
	public int updateRequestLog(ScreenItem requestLog) {
      this.requestLog = requestLog;
      // Here the ID is passed to updateRow directly rather than through rowId.
      return super.updateRow(this, this.requestLog.requestLogId);
    } 
}
