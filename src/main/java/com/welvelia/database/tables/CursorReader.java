/*
 * Reads typed values from the current row of an Android Cursor by column name. When a column is
 * not in the result set, each getter returns a default (null, 0, 0.0 or false) instead of
 * throwing. Each getter first looks up the index with getColumnIndex, which yields -1 for an
 * unknown name. Dates are read as text and parsed as ISO. JSON columns are read as UTF-8 blobs,
 * decoded and parsed, with failures logged and null returned. The reader never moves the cursor,
 * so the caller must position it on a row first.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.util.Log;

import com.welvelia.content.db.DateUtils2;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CursorReader {
	private static final String TAG = CursorReader.class.getSimpleName();
	
	private Cursor c;
	
	/**
	 * Keeps the cursor reference as given, so every read reflects whichever row the cursor is on
	 * when the getter is called.
	 */
	public CursorReader(Cursor cursor){
		c = cursor;
	}

	public String getString(String column) {
		String ret = null;
		int colIndex = c.getColumnIndex(column);
		if (colIndex >= 0){
			ret = c.getString(colIndex);
		}
		return ret;
	}

	public int getInt(String column) {
		// Zero is also the result for a missing column, so a caller cannot tell a stored 0 from an
		// absent column.
		int ret = 0;
		int colIndex = c.getColumnIndex(column);
		if (colIndex >= 0){
			ret = c.getInt(colIndex);
		}
		return ret;
	}

	
	public long getLong(String column){
		long ret = 0;
		int colIndex = c.getColumnIndex(column);
		if (colIndex >= 0){
			ret = c.getLong(colIndex);
		}
		return ret; 
	}

	public double getDouble(String column) {
		double ret = 0.0;
		int colIndex = c.getColumnIndex(column);
		if (colIndex >= 0){
			ret = c.getDouble(colIndex);
		}
		return ret;
	}
	
	// Only a stored value of exactly 1 counts as true
	public boolean getBoolean(String column) {
		boolean ret = false;
		int colIndex = c.getColumnIndex(column);
		if (colIndex >= 0){
			// A stored 2 or -1 gives false just like 0.
			int val = c.getInt(colIndex);
			ret = (val == 1);
		}
		return ret;
	}
	
	public Date getDate(String column){
		Date ret = null;
		String strval = null;
		int colIndex = c.getColumnIndex(column);
		if (colIndex >= 0){
			strval = c.getString(colIndex);
		}
		// Parsing runs only when text was found, so a missing column or a null string returns null
		// without calling the parser.
		if (strval != null)
			ret = DateUtils2.parseIso(strval);
		return ret;
	}

	// The JSON text is stored as a UTF-8 blob
	public JSONObject getJsonObject(String column){
		JSONObject ret = null;
		String strval = null;
		int colIndex = c.getColumnIndex(column);
		if (colIndex >= 0){
			try{
				// A NULL cell skips decoding, which leaves strval null and makes the method return
				// null.
				if (!c.isNull(colIndex)){
					byte[] blobBytes = c.getBlob(colIndex);
					strval = new String(blobBytes, "UTF-8");
				}
			}catch(Exception e){
				Log.e(TAG, "json object convert to string exception:" + e.getLocalizedMessage());
			}
		}
		// Empty or null text is not handed to the parser. Malformed text is logged and also yields
		// null.
		if (strval != null && strval.length() != 0){
			try{
				ret = new JSONObject(strval);
			}catch(Exception e){
				Log.e(TAG, "Exception generating json object:" + e.getLocalizedMessage());
			}
		}
		return ret;
	} 

	/**
	 * Follows the same steps as getJsonObject but builds an array; for example, a blob holding
	 * "[1,2]" gives a two-element JSONArray.
	 */
	public JSONArray getJsonArray(String column){
		JSONArray ret = null;
		String strval = null;
		int colIndex = c.getColumnIndex(column);
		if (colIndex >= 0){
			try{
				if (!c.isNull(colIndex)){
					byte[] blobBytes = c.getBlob(colIndex);
					strval = new String(blobBytes, "UTF-8");
				}
			}catch(Exception e){
				Log.e(TAG, "json array convert to string exception:" + e.getLocalizedMessage());
			}
		}
		if (strval != null && strval.length() != 0){
			try{
				ret = new JSONArray(strval);
			}catch(Exception e){
				Log.e(TAG, "Exception generating json array:" + e.getLocalizedMessage());
			}
		}
		return ret;
	}
}
