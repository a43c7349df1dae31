package com.welvelia.utilities;

import android.util.Log;

import com.welvelia.model.Session;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;

/**
 * a generator for unique distinct ids
 */
public class IdGenerator {	
	
	private static String lastSurveyQuestionResponseId;
	private static int surveyId;
	private static String publicReference;
	private static int surveyResponseId;
	private static int requestLogId;
	private static int livePhotoCaptureId;
	private static int sequence;
	private static int customerResponseId;
	private static int componentStateId;
	private static int revisionControlId;
	
	private static final String TAG = IdGenerator.class.getSimpleName();	
	
	static {
		sequence = 0;
		lastSurveyQuestionResponseId = null;
		surveyId = -1;
		publicReference = null;
		surveyResponseId = -1;
		requestLogId = -1;
		livePhotoCaptureId = -1;
		customerResponseId = -1;
		componentStateId = -1;
		revisionControlId = -1;
	}
	

	
	/*
	 * get the next id for a ui component state
	 */
	public static int nextComponentStateId() {
		
		if (componentStateId < 0) {			
			// The query returns the row count and max+1; an empty table starts the sequence at
			// 1001.
			KeyValue[][] dsCountMax = TableGateway.queryRows("select count(ComponentPRNStateID),(max(ComponentPRNStateID)+1) from CM_COMPONENTPRNSTATE");
			if (dsCountMax != null && dsCountMax.length > 0) {
				// If the query gives no rows the field stays -1, and the pre-increment returns 0.
				if (Integer.parseInt(dsCountMax[0][0].value.toString()) > 0) 
					componentStateId = Integer.parseInt(dsCountMax[0][1].value.toString());
				else 
					componentStateId = 1000;
			}
		}
		// This method is not synchronized, so concurrent callers can get the same id.
		return ++componentStateId;
	}
	
	/*
	 * get the next id for a revision control
	 */
	public static int nextRevisionControlId() {
		
		if (revisionControlId < 0) {			
			KeyValue[][] dsCountMax = TableGateway.queryRows("select count(RevisionControlID),(max(RevisionControlID)+1) from CM_CS2REVISIONCONTROL");
			if (dsCountMax != null && dsCountMax.length > 0) {
				if (Integer.parseInt(dsCountMax[0][0].value.toString()) > 0) 
					revisionControlId = Integer.parseInt(dsCountMax[0][1].value.toString());
				else 
					revisionControlId = 1000;
			}
		}
		return ++revisionControlId;
	}
	
	/*
	 * get the next (ideally unique OFF-LINE) id for a survey question
	 */
	public static synchronized String nextSurveyQuestionResponseId() {
		
		if (lastSurveyQuestionResponseId == null) {
			Log.i(TAG, "XCO: GenerateNextId: getNextSurveyQuestionResponseId: Called for the first time"); 
			KeyValue[][] dsCountMax = TableGateway.queryRows("Select count(SurveyQuestionResponseID), (max(SurveyQuestionResponseID) +1) from OA_SURVEYQUESTIONRESPONSE");
			// Only a null result is checked; an empty result array throws here.
			if (dsCountMax != null) {
				// An empty table gives "15001", which is returned as is; later calls add one each
				// time.
				if (Integer.parseInt(dsCountMax[0][0].value.toString()) == 0) 
					lastSurveyQuestionResponseId = "15001";
				else 
					lastSurveyQuestionResponseId = dsCountMax[0][1].value.toString(); 
				
				// The first call returns max+1 itself, without incrementing it.
				return lastSurveyQuestionResponseId;
 	 		}
		}
		// take last id and add one to it (caching last id stored in memory) 				 
		lastSurveyQuestionResponseId = Integer.toString(Integer.parseInt(lastSurveyQuestionResponseId) + 1);
		return lastSurveyQuestionResponseId;
	}
	
	
	/*
	 * get the id of the organization's survey
	 */	 
	public static int getSurveyId() {
	
		// Locking on the database object shares the lock with any other code that syncs on it.
		synchronized (DatabaseHelper.getDatabase()) {								
			if (surveyId == -1) {
				KeyValue[][] cm_surveys = TableGateway.queryRows("SELECT SURVEYID FROM CM_SURVEY WHERE OrganizationId=" + Session.getInstance().organization.getId());			
				// If no survey is found the value stays -1, so the query runs again on the next
				// call.
				if (cm_surveys != null) 
					surveyId = Integer.parseInt(cm_surveys[0][0].value.toString());
			}
			return surveyId;
		}
	}
	
	public static String getPublicReference() {
		if (publicReference == null) {
			KeyValue[][] cm_surveys = TableGateway.queryRows("SELECT PublicReference FROM CM_SURVEY WHERE OrganizationId=" + Session.getInstance().organization.getId());			
			if (cm_surveys != null &&  cm_surveys[0][0].value != null)
				publicReference = cm_surveys[0][0].value.toString();
		}		
		return publicReference;
	}
	
	/*
	 * get the next id for a survey response
	 */
 	public static int nextSurveyResponseId() {
  				
 		synchronized (DatabaseHelper.getDatabase()) {

			if (surveyResponseId == -1) {
				KeyValue[][] dsCountMax = TableGateway.queryRows("Select count(SurveyResponseID), (max(SurveyResponseID) +1) from OA_SURVEYRESPONSE");
				if (dsCountMax != null) {					
					if (Integer.parseInt(dsCountMax[0][0].value.toString()) == 0) 
						surveyResponseId = 10001;
					else 
						surveyResponseId = Integer.parseInt(dsCountMax[0][1].value.toString());
					
					// Only the first id is stored on the session.
					Session.getInstance().setSurveyResponseId(surveyResponseId); // store the first id on the session
					return surveyResponseId;
	 	 		}
			}
			surveyResponseId++; // save/cache surveyResponseId
			return surveyResponseId;
 		}
	}
 	
 	
 	/**
 	 * get the next id for a request log
 	 */
 	public static int nextRequestLogId() {
 		
 		if (requestLogId == -1) {
 			// This selects the row count and the max requestLogID, so the starting id follows the
 			// highest existing row.
 			KeyValue[][] dsCountMax = TableGateway.queryRows("SELECT COUNT(requestLogID), MAX(requestLogID) FROM OA_REQUESTLOG");
 			if (dsCountMax != null && dsCountMax.length > 0) {
 				int count_requests = Integer.parseInt(dsCountMax[0][0].value.toString());
 				if (count_requests == 0)
 					requestLogId = 1001; // no rows so give safety id
 				else if (count_requests > 0)
 					requestLogId = Integer.parseInt(dsCountMax[0][1].value.toString()); // get id
 				return ++requestLogId;
 			}
 		}
 		return ++requestLogId;
 	}
 	
 	
 	/*
 	 * in-memory sequence for objects created locally
 	 */
 	public static int nextSequence() {
 		return ++sequence;
 	}
 	
 	
 	/*
 	 * get the next id for a customer response
 	 */
 	public static int nextCustomerResponseId() {
 		if (customerResponseId == -1) {
 			// The query reads the max without +1, so the pre-increment below gives max+1, or 1001
 			// for an empty table.
 			KeyValue[][] dsCountMax = TableGateway.queryRows("select count(CustomerResponseID), (max(CustomerResponseID)) from OA_CUSTOMERRESPONSE ");
 			if (dsCountMax != null) {
 				if (Integer.parseInt(dsCountMax[0][0].value.toString()) == 0) 
					customerResponseId = 1000;
				else 
					customerResponseId = Integer.parseInt(dsCountMax[0][1].value.toString());					
 			}
 		}
 		return ++customerResponseId;
 	}
 	
 	/*
 	 * get the next id for a live photo or movie capture
 	 */
 	public static int nextLivePhotoCaptureId() {
		 
 		if (livePhotoCaptureId == -1) {
 			KeyValue[][] dsCountMax = TableGateway.queryRows("select count(LivePhotoMovieCaptureID), (max(LivePhotoMovieCaptureID)) from CT_LIVEPHOTOMOVIECAPTURE ");
 			if (dsCountMax != null) {
 				if (Integer.parseInt(dsCountMax[0][0].value.toString()) == 0) 
					livePhotoCaptureId = 1000;
				else 
					livePhotoCaptureId = Integer.parseInt(dsCountMax[0][1].value.toString());					
 			}
 		}
 		return ++livePhotoCaptureId;
 	}
}
