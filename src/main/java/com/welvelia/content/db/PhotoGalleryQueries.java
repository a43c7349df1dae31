/*
 * Reads and deletes CM_PHOTOGALLERYIMAGE rows. Most methods go through TableGateway.queryRows,
 * which returns a grid of KeyValue cells indexed by row and then by selected column. The count
 * methods tell whether a guide or an object has any images. getGalleryLinks gathers the distinct
 * gallery owners of a program as MenuEntry items, and the image getters return rows in
 * TargetSequence order. getObjectImageFileNames also caps its list at a limit held in the session
 * state.
 */
package com.welvelia.content.db;

import android.util.Log;

import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.MenuEntry;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;
import com.welvelia.model.TourInfo;
import com.welvelia.utilities.KeyValue;

import java.util.ArrayList;
import java.util.Vector;

public class PhotoGalleryQueries extends TourInfo {
	private static final String logTag = PhotoGalleryQueries.class
			.getSimpleName();
	
	
	/**
	 * Only the single count cell is read: a null grid, an empty grid or a null value gives false,
	 * and a count of 3 gives true.
	 */
	public static boolean hasPhotosForGuide(long lGuideID) {
		boolean bRet = false;
		String sQry;
		KeyValue[][] lstData;
			
		sQry = "SELECT count(photoGalleryImageID) FROM " +
			"CM_PHOTOGALLERYIMAGE WHERE " +
			"GuideID=" + lGuideID;
		
		lstData = TableGateway.queryRows(sQry);
		if ((lstData != null) && (lstData.length > 0)) {
			if (lstData[0][0].value != null) {
				if (Integer.parseInt(lstData[0][0].value.toString()) > 0) {
					bRet = true;
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Works like hasPhotosForGuide, but the count is filtered on ObjectID.
	 */
	public static boolean hasPhotosForObject(long lObjectID) {
		boolean bRet = false;
		String sQry;
		KeyValue[][] lstData;
			
		sQry = "SELECT count(photoGalleryImageID) FROM " +
			"CM_PHOTOGALLERYIMAGE WHERE " +
			"ObjectID=" + lObjectID;
		
		lstData = TableGateway.queryRows(sQry);
		if ((lstData != null) && (lstData.length > 0)) {
			if (lstData[0][0].value != null) {
				if (Integer.parseInt(lstData[0][0].value.toString()) > 0) {
					bRet = true;
				}
			}
		}
		
		return bRet;
	}
		
	
	/**
	 * Three queries run in turn, so all menu-item entries come first, then guide entries, then
	 * object entries. Only rows with an ImageFN are counted, and DISTINCT keeps each id once per
	 * column.
	 */
	public static Vector<MenuEntry> getGalleryLinks(long lPGID) {
		Vector<MenuEntry> vctDist;
		String sQry;
		KeyValue[][] lstData;
		long lID;

		vctDist = new Vector<MenuEntry> ();
		
		sQry = "SELECT DISTINCT GPMenuItemID FROM " +
		"CM_PHOTOGALLERYIMAGE WHERE " + 
		"GPMenuItemID<>0 AND " +
		"ImageFN IS NOT NULL AND " +
		"PROGRAMID=" + lPGID;
		
		lstData = TableGateway.queryRows(sQry);
		if ((lstData != null) && (lstData.length > 0)) {
			for (int iLoop=0; iLoop<lstData.length; iLoop++) {
				if ((lstData != null) && (lstData.length > 0)) {
					if (lstData[iLoop][0].value != null) {
						lID = Long.parseLong(lstData[iLoop][0].value.toString());
						// The SQL already excludes zero ids; this check also skips a stored value
						// that parses to 0.
						if (lID != 0) {
				    		Log.i(logTag, "Add menu item photo gallery:" + lID);
				    		// The first argument tags the source column: 1 for GPMenuItemID here,
				    		// 2 for GuideID and 3 for ObjectID below.
				    		vctDist.add(new MenuEntry(1,
				    			lID));
						}
					}
				}
			}
		}
	    
		sQry = "SELECT DISTINCT GuideID FROM " +
		"CM_PHOTOGALLERYIMAGE WHERE " + 
		"GuideID<>0 AND " +
		"ImageFN IS NOT NULL AND " +
		"PROGRAMID=" + lPGID;
		
		lstData = TableGateway.queryRows(sQry);
		if ((lstData != null) && (lstData.length > 0)) {
			for (int iLoop=0; iLoop<lstData.length; iLoop++) {
				if ((lstData != null) && (lstData.length > 0)) {
					if (lstData[iLoop][0].value != null) {
						lID = Long.parseLong(lstData[iLoop][0].value.toString());
						if (lID != 0) {
							Log.i(logTag, "Add guide photo gallery:" + lID);
							vctDist.add(new MenuEntry(2,
				    			lID));
						}
					}
				}
			}
		}
	    
		sQry = "SELECT DISTINCT ObjectID FROM " +
		"CM_PHOTOGALLERYIMAGE WHERE " + 
		"ObjectID<>0 AND " +
		"ImageFN IS NOT NULL AND " +
		"PROGRAMID=" + lPGID;
		
		lstData = TableGateway.queryRows(sQry);
		if ((lstData != null) && (lstData.length > 0)) {
			for (int iLoop=0; iLoop<lstData.length; iLoop++) {
				if ((lstData != null) && (lstData.length > 0)) {
					if (lstData[iLoop][0].value != null) {
						lID = Long.parseLong(lstData[iLoop][0].value.toString());
						if (lID != 0) {
							Log.i(logTag, "Add object photo gallery:" + lID);
							vctDist.add(new MenuEntry(3,
					    		lID));
						}
					}
				}
			}
		}
		
		return vctDist;
	}
		
	/**
	 * The parameter is matched against GPMenuItemID. Each row holds ImageFN in column 0 and
	 * Caption in column 1.
	 */
	public static KeyValue[][] getMenuItemImages(long lGuideID) {
		String sSQL;
		KeyValue[][] lstData;
		
		sSQL = "SELECT ImageFN, Caption FROM CM_PHOTOGALLERYIMAGE " +
			"WHERE GPMenuItemID=" + lGuideID + " " +
			"ORDER BY TargetSequence";
		
		// The grid is returned as queryRows gives it, with no null or empty check, as are the
		// grids of the two getters below.
		lstData = TableGateway.queryRows(sSQL);
		
		return lstData;
	}
	
	public static KeyValue[][] getGuideImages(long lGuideID) {
		String sSQL;
		KeyValue[][] lstData;
		
		sSQL = "SELECT ImageFN, Caption FROM CM_PHOTOGALLERYIMAGE " +
			"WHERE GuideID=" + lGuideID + " " + 
			"ORDER BY TargetSequence";
		
		lstData = TableGateway.queryRows(sSQL);	
		
		return lstData;
	}
	
	public static KeyValue[][] getObjectImages(long lObjID) {
		String sSQL;
		KeyValue[][] lstData;
		
		sSQL = "SELECT ImageFN, Caption FROM CM_PHOTOGALLERYIMAGE " +
			"WHERE ObjectID=" + lObjID + " " +
			"ORDER BY TargetSequence";
		
		lstData = TableGateway.queryRows(sSQL);
		
		return lstData;
	}
	
	/**
	 * The program id is passed as a selection argument rather than concatenated into the SQL. If
	 * any exception occurs, it is logged and the method returns 0, the same as when no rows match.
	 */
	public static int deleteByProgram(long lProgramID) {
		int iRet = 0;

		try {
			DatabaseHelper.openDatabase();
		   	iRet = DatabaseHelper.getDatabase().delete("CM_PHOTOGALLERYIMAGE", 
		   		"ProgramID= ?",
			    new String[] {Long.toString(lProgramID)});
		   	
		   	Log.i(logTag, "Delete Photo gallery image: rows affected:"+iRet);
		} catch(Exception e) {
		   Log.e(logTag, "Delete row exception:" + e.getMessage());
		}
		
		return iRet;
	}
	
	/**
	 * The returned list is never null; if the query gives no result, it stays empty.
	 */
	public static ArrayList<String> getObjectImageFileNames(long objectID) {
		ArrayList<String> lstRet;
		String sQuery;
		KeyValue[][] lstData;
		
		lstRet = new ArrayList<String> ();
		
		sQuery = "SELECT ImageFN FROM CM_PHOTOGALLERYIMAGE " +
			"WHERE ObjectID=" + objectID + " " +
			"ORDER BY TargetSequence";
				
		lstData = TableGateway.queryRows(sQuery);
		
		// Maximum number of photos to return
		SessionState ss = Session.getInstance().sessionState;
		// The limit is stored as a string and parsed here. A value that is not an integer throws
		// NumberFormatException before any row is read.
		int iMaxPhoto = Integer.parseInt(ss.getMaxGalleryImageCount());
		
		if (lstData != null) {
			lstRet = new ArrayList<String>(10);

			// Either bound ends the loop. With 12 rows and a limit of 5, only the first five rows
			// in TargetSequence order are read. A null file name is skipped but still uses up one
			// of those slots.
			for(int iLoop=0; (iLoop<lstData.length) && (iLoop < iMaxPhoto); iLoop++) {  
				if (lstData[iLoop][0].value != null) {			
					lstRet.add(lstData[iLoop][0].value.toString());
				}
			}
		}
		
		return lstRet;		
	}
	
		
}
