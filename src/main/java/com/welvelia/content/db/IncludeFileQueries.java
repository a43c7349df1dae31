/*
 * Builds SQL selects over CM_PROGRAM_CM_INCLUDEFILE and passes each one to queryIncludeFiles,
 * which loads the matching rows through a ProgramIncludeFileTable as a vector of DownloadItem.
 * getIncludeFiles reads a program's rows, and getEmbeddedImageIncludeFiles reads only rows that
 * have an IncludeFN and OverrideAppEmbeddedImage set to 1.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.ProgramIncludeFileTable;
import com.welvelia.model.DownloadItem;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;

import java.util.Vector;

public class IncludeFileQueries  {
	private static final String logTag = IncludeFileQueries.class
	.getSimpleName();

	
	public static Vector<DownloadItem> getIncludeFiles(long lProgramID) {
		Vector<DownloadItem> vctRet = null;
		String sQry;
		Session session;
		SessionState ss;
		
		session = Session.getInstance();
		ss = session.sessionState;
		
		// A positive id selects that program; zero or a negative id, for example -1, queries the
		// program id held in the session state instead.
		if (lProgramID > 0) {
			sQry = "Select * from CM_PROGRAM_CM_INCLUDEFILE WHERE ProgramID=" + lProgramID;
		} else {
			sQry = "Select * from CM_PROGRAM_CM_INCLUDEFILE WHERE ProgramID=" + ss.getProgramId();
		}
		
		vctRet = queryIncludeFiles(sQry);
		
		return vctRet;
	}
	
	private static Vector<DownloadItem> queryIncludeFiles(String sQry) {
		ProgramIncludeFileTable pift;
		Vector<DownloadItem> vctRet;
		
		pift = new ProgramIncludeFileTable();
		// The table object is reset before the load, and the entities produced by loadByKey become
		// the result.
		vctRet = pift.reset().loadByKey(sQry).getEntities();
		
		return vctRet;
	}
	
	public static Vector<DownloadItem> getEmbeddedImageIncludeFiles(long lProgramID) {
		Vector<DownloadItem> vctRet = null;
		String sQry;
		
		// A non-positive id does not fall back to the session program: the ProgramID filter is
		// dropped, so matching rows of all programs are returned.
		if (lProgramID > 0) {
			sQry = "Select * from CM_PROGRAM_CM_INCLUDEFILE WHERE IncludeFN is not NULL AND OverrideAppEmbeddedImage=1 AND ProgramID=" + lProgramID + " ORDER BY ReferenceFN";
		} else {
			sQry = "Select * from CM_PROGRAM_CM_INCLUDEFILE WHERE IncludeFN is not NULL AND OverrideAppEmbeddedImage=1 ORDER BY ReferenceFN";			
		}
		
		vctRet = queryIncludeFiles(sQry);
		
		return vctRet;
	}
	
	
}
