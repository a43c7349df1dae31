/*
 * Tracks a revision number per component and program in CM_COMPONENTPRNSTATE. Both
 * getRevisionNumber and saveRevisionNumber build their SQL from componentName and programId, so
 * initialize must run before either one. fetchRevision does that setup from the session. Saving
 * updates an existing row only when the new number is higher, and inserts a row with a freshly
 * generated ID when no row exists.
 */
package com.welvelia.content.db;

import android.util.Log;

import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.ResultRecord;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;
import com.welvelia.utilities.IdGenerator;
import com.welvelia.utilities.KeyValue;

public class ComponentRevision extends ResultRecord {
	public static long fetchRevision(String componentName) {
		Session session=Session.getInstance();
		SessionState state = Session.getInstance().sessionState;
		// A paused session reports revision 0 without touching the database.
		if(state.isPaused()) return 0;
		ComponentRevision cr=new ComponentRevision();
		// The organization slot is filled from sessionState.getId() and the program slot from
		// getValidProgramId().
		cr.initialize(componentName,session.sessionState.getId(), session.getValidProgramId());
		return cr.getRevisionNumber();
		
	}
	
	public long getRevisionNumber() {
		long revNum=0;
		String sqlQuery = "SELECT ProgramRevisionNumber FROM CM_COMPONENTPRNSTATE WHERE ComponentName='"+componentName+"' AND ProgramID="+programId;
		KeyValue[][] rows = TableGateway.queryRows(sqlQuery);
		if(rows!=null ) {
			// The try also covers an empty result or a null or non-numeric value: reading rows[0]
			// or parsing then throws, the error is logged, and 0 is returned.
			try {
				revNum = Long.parseLong(rows[0][0].value.toString());
			}
			catch(Exception ex) {
				Log.e(getClass().getName(), "Parse exception:"+ex.getMessage());
			}

		}
		
		return revNum;
	}

	public void saveRevisionNumber(long rn) {
		String sql = "SELECT componentPRNStateID FROM CM_COMPONENTPRNSTATE WHERE ComponentName='"+componentName+"' AND ProgramID="+programId;
		KeyValue[][] rows = TableGateway.queryRows(sql);
		if(rows!=null) {
			// Because of the ProgramRevisionNumber < rn condition, the stored number never goes
			// down. Saving 5 over a stored 7 changes nothing, while saving 9 over 7 updates both
			// the number and the timestamp.
			sql = "UPDATE CM_COMPONENTPRNSTATE SET ProgramRevisionNumber = "+rn + ", LastUpdatedDateTime = '"+DeviceInfo.currentIsoTimestamp()+"' WHERE ComponentName='"+componentName+"' AND PROGRAMID = "+programId+" AND ProgramRevisionNumber <"+rn;
			TableGateway.execSql(sql);
		}
		else {
			// The new ID is kept on this object as well as being written into the inserted row.
			componentPrnStateId = IdGenerator.nextComponentStateId();
			sql = "INSERT INTO CM_COMPONENTPRNSTATE (ComponentPRNStateID, organizationID, programID, componentName, programRevisionNumber, lastUpdatedDateTime) VALUES (";
			sql += ""+componentPrnStateId+",";
			sql += ""+organizationId+",";
			sql += ""+programId+",";
			sql += "'"+componentName+"',";
			sql += ""+rn+",";
			sql+="'"+DeviceInfo.currentIsoTimestamp()+"')";
			TableGateway.execSql(sql);
		}

	}
	
	
	public void initialize(String aCompName, long aOrgId, long aProgId ) 
	{
		componentName = aCompName;
		organizationId = aOrgId;
		programId = aProgId;
		
	}
	

    public String componentName;
    public int componentPrnStateId;
    public long organizationId;
    public long programId;
}
