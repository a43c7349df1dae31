package com.welvelia.content.db;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.util.Log;

import com.welvelia.activities.common.IntroPageNavigationManager;
import com.welvelia.database.tables.ProgramTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.AppConfig;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

/** Class to provide the query over the table CM_PROGRAM
 */

public class ProgramQueries extends AppConfig {
	private static final String logTag = ProgramQueries.class.getSimpleName();

	public ProgramQueries() {
		super();
	}
	
	private static String organizationIdLiteral() {
		return DatabaseUtils.sqlEscapeString(
			String.valueOf(Session.getInstance().sessionState.getExpiresIn()));
	}
	
	public ProgramQueries(long lID) {
		super();
		loadProgram(lID);
	}
	
	/**
	 * Determine the program to start with.
	 * @return 0 if no program is visible, 1 if a single program was selected,
	 * 2 if multiple programs exist and none was selected
	 */
	public static int resolveStartupProgram(Activity a) {
		int iRet = 0;
		long lStartupProgramID = 0;
		Session session;
		
		String sQry;
		KeyValue[][] lstData;
		
		session = Session.getInstance();
		
		lStartupProgramID = 0;

		// Load the currently effective programs of the organization
		sQry = "select * from CM_PROGRAM WHERE " +
		"(EffectiveFromDate is NULL OR date(EffectiveFromDate) <= date('now', 'localtime')) AND " +
		"(EffectiveToDate is NULL OR date(EffectiveToDate) >= date('now', 'localtime')) AND " +
		"OrganizationID=" + organizationIdLiteral();
		
		new ProgramTable().resetList().loadByName(sQry);
		
		// Check count of the valid programs
		if (AppConfig.countVisiblePrograms(a) > 0) {
		    // Resets paging so the intro pages start again from the first one.
		    IntroPageNavigationManager.currentPageIndex = -1;
				
			// Check if multiple program exists
			sQry = "SELECT COUNT(ProgramID)"+
			",  ProgramID FROM CM_PROGRAM" +
			" WHERE OrganizationID = " + organizationIdLiteral()+ 			
			" and (EffectiveFromDate is NULL OR date(EffectiveFromDate) <= date('now', 'localtime')) AND " +
			"(EffectiveToDate is NULL OR date(EffectiveToDate) >= date('now', 'localtime'))";
			
			lstData = TableGateway.queryRows(sQry);
			if ((lstData != null) && (lstData.length > 0)) {
				if (lstData[0][0].value != null) {
					boolean bStartUpInLastProgram = false;
					// With one row in the count, column 1 holds that program's ID, which is used
					// in the else branch when only one program is effective.
					if (Integer.parseInt(lstData[0][0].value.toString()) > 1) {
						session.multiplePrograms= true;
						
						sQry = "select ProgramID, shortName, StartUpInlastProgram from CM_PROGRAM where IsParentProgram = 1 and OrganizationID =" + organizationIdLiteral();
						lstData = TableGateway.queryRows(sQry);
						if(null != lstData && lstData.length > 0){
							// Only the first parent program row is read; an empty result is
							// skipped.
							if(null != lstData[0][0].value)
								session.parentProgramId  = Long.parseLong(lstData[0][0].value.toString());
							if(null != lstData[0][1].value)
							{
								String sprogName = lstData[0][1].value.toString();
								// A leading asterisk marks a short name that is kept, without the
								// asterisk, for the session.
								if(sprogName.startsWith("*"))
									session.shortName = sprogName.substring(1);
							}
							if(null != lstData[0][2].value)
							{
								if(Integer.parseInt(lstData[0][2].value.toString()) == 1)
									bStartUpInLastProgram = true;
							}
						}
						
						sQry = "SELECT startUpProgramID FROM XCO_SYSTEM";
						sQry += " WHERE systemID=1";
					
						lstData = TableGateway.queryRows(sQry);
						if ((lstData != null) && (lstData.length > 0)) {
							if (lstData[0][0].value != null) {
								lStartupProgramID = Long.parseLong(lstData[0][0].value.toString());
							}
						}
						Log.i(logTag, "Start up program:" +
							lStartupProgramID + " StartUpInLastProgram:" + 	bStartUpInLastProgram);
						
						// The last-used startup program wins only when it is set and the parent
						// program allows starting in it; otherwise the parent program is chosen,
						// and 2 is returned when neither exists.
						if( lStartupProgramID != 0 && bStartUpInLastProgram == true)
				 		{
							session.setProgramId(lStartupProgramID);
				 			iRet = 1;
				 			return iRet;
				 		}
				 		else
				 		{
				 			if(session.parentProgramId != 0)
				 			{
				 				session.setProgramId(session.parentProgramId);
				 				iRet = 1;
					 			return iRet;
				 			}
				 		}
				 		
			 			iRet = 2;
					} else {
						session.setProgramId(Long.parseLong(lstData[0][1].value.toString()));
						iRet = 1;
					}
				}
			}
		}
		
		return iRet;
	}
	
	public static Vector<String> getProgramTags(String sFilterTag) {
		Vector<String> vctTags = new Vector<String> ();
		String[] lstTags;
		int iLoop1, iLoop2;
		boolean bFound;
		String sQry, sTagsField, sTag;
		KeyValue[][] lstData;
		SessionState ss;
		
		ss = Session.getInstance().sessionState;
		
		if (sFilterTag == null) {
			sQry = "SELECT Tags FROM CM_PROGRAM" + 
			" WHERE Tags IS NOT NULL AND OrganizationID=" + organizationIdLiteral();
		} else {
			// Quotes are doubled so the tag stays inside the SQL string literal
			sQry = "SELECT Tags FROM CM_PROGRAM" + 
			" WHERE Tags IS NOT NULL AND Tags like '%" + 
			sFilterTag.replace("'", "''") + "%' AND " +
			"OrganizationID=" + organizationIdLiteral();
		}
		
		lstData = TableGateway.queryRows(sQry);
		
		if (lstData != null) {
			for(iLoop1=0; iLoop1<lstData.length; iLoop1++) {			
				if (lstData[iLoop1][0].value != null) {
					sTagsField = lstData[iLoop1][0].value.toString().trim();
					
					lstTags = sTagsField.split(",");				
					if ((lstTags != null) && (lstTags.length>0)) {
						for(iLoop2=0;iLoop2<lstTags.length;iLoop2++) {
							sTag = lstTags[iLoop2];
							
							// The filter tag itself is left out, so only tags found alongside it
							// are returned.
							if ((sFilterTag != null) && (sTag.equalsIgnoreCase(sFilterTag))) {
								continue;
							}
							
							bFound = false;
							// Duplicates are dropped regardless of case, keeping the first
							// spelling seen; tags are not trimmed, so " a" and "a" both stay.
							for(int iLoop3=0; iLoop3<vctTags.size(); iLoop3++) {
								if (sTag.equalsIgnoreCase(vctTags.get(iLoop3))) {
									bFound = true;
									break;
								}
							}
							
							if (!bFound) {
								vctTags.add(sTag);
							}
						}
					}
				}
			}
		}
		
		return vctTags;
	}
		
	public static boolean setFavorite(boolean bIsFavorite, long lProgramID) {
		String sSQL;
		
		sSQL = "UPDATE CM_PROGRAM" + 
			" set isFavorite=" + (bIsFavorite?"1":"0") + " WHERE " +
			"ProgramID=" + lProgramID;
		
		return TableGateway.executeSql(sSQL);
	}
	
	public static boolean setRefreshedByCs(long lProgramID) {
		String sSQL;
		
		sSQL = "UPDATE CM_PROGRAM" + 
			" set refreshedByCS=" + "1" + " WHERE " +
			"ProgramID=" + lProgramID;
		
		return TableGateway.executeSql(sSQL);
	}
	
	/**
	 * Load record based on identifier 
	 * @param id Program identifier
	 * @return true if the record could be loaded, false otherwise
	 */
	public boolean loadProgram(long id) {
		new ProgramTable().setRecord(this).loadById(id);
		// A nonzero program id marks a record as loaded, so a lookup that finds no row returns
		// false.
		return (programId != 0);
	}
	
	/**
	 * Load a program record which has latitude or longitude values
	 * @return true if such a record could be loaded, false otherwise
	 */
	public boolean hasEventLocation() {
		String sSQL = "SELECT * from CM_PROGRAM where eventLatitude<>0 OR EventLongitude<>0";
		// Only one row is kept in this record even if several programs have an event location.
		new ProgramTable().setRecord(this).loadByName(sSQL);
		return (programId != 0);
	}
}
