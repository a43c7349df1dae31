/*
 * Times one request and keeps its row in OA_REQUESTLOG through RequestLogTable. start fills ids,
 * timestamps and the session timeout, then inserts the row. setStatusCode marks the request
 * completed and stores the seconds from start to status. stop stores the seconds after the status,
 * and finish sets completed back to false, stores the response and saves. Because stop subtracts
 * statusSeconds, it gives the total elapsed time if setStatusCode was never called.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.RequestLogTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.ScreenItem;
import com.welvelia.model.Session;
import com.welvelia.utilities.IdGenerator;

import java.util.Date;

public class RequestLog extends ScreenItem {
	private RequestLogTable tracker = new RequestLogTable();
	
    public static void deleteOldRequestLogs() {
		// Two days in milliseconds: 2*24*60*60*1000 = 172,800,000, which fits in int arithmetic.
		// The cutoff is compared with requestDateTimeInMillis, which fillDefaults sets.
		long threshold = new Date().getTime() - (2*24*60*60*1000);

    	String sql = "DELETE FROM OA_REQUESTLOG WHERE requestDateTimeInMillis < " + threshold;
    	TableGateway.executeSql(sql);    	
    }
   	
    private void fillDefaults() {
    	Session session = Session.getInstance();

    	messageGUID = new Integer(IdGenerator.nextSequence()).toString();
    	requestDateTime = DeviceInfo.currentGmtTimestamp();
    	startMillis = System.currentTimeMillis();
    	// The same start time is stored as the row's request time in milliseconds, which
    	// deleteOldRequestLogs later uses for age.
    	requestDateTimeInMillis = startMillis;
    	requestLogId = IdGenerator.nextRequestLogId();
    	sessionTimeout = session.sessionState.getExpiresSeconds();
    }

    /**
     * Records the time to status in seconds; stop() records the time after it, also in seconds.
     */
    public void setStatusCode(int statusCode) {
    	this.statusCode = statusCode;
    	completed = true;
    	success = String.valueOf(completed);
    	// Example: a status that arrives 2.5 s after start stores 2.5. A stop at 4 s then gives
    	// finishSeconds 4 − 2.5 = 1.5.
    	statusSeconds = (System.currentTimeMillis() - startMillis) / 1000.0;
    	commsElapseTimeInSecs = String.valueOf(statusSeconds);

    	tracker.updateRequestLog(this);
    }
    
    public void start(String requestName) { 
    	fillDefaults();

    	this.requestName = requestName;
    	tracker.insertRequestLog(this);
    }

    public void stop() {
    	finishSeconds = (System.currentTimeMillis() - startMillis) / 1000.0 - statusSeconds;
    	handlerElapseTimeInSecs = String.valueOf(finishSeconds);
    	
    	tracker.updateRequestLog(this);
    }
    
    /**
     * completed and success are reset to false here, after setStatusCode set them to true;
     * saveRequestLog writes them together with the response text.
     */
    public void finish(String response) {    	    	    	
    	completed = false;
    	success = String.valueOf(completed);
    	
    	resultText = response;
    	tracker.saveRequestLog(this);
    }
    public double finishSeconds;
    public int statusCode;
    public boolean completed;
    public String resultText;
    public long sessionTimeout;
    public long startMillis;
    public double statusSeconds;
}
