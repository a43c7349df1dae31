package com.welvelia.parser;

import android.util.Log;

import com.welvelia.utilities.KeyValue;

import java.util.Vector;

/**
 * Base class for parsing rows of key-value records into specialized classes.
 * Subclasses implement onValue(), onRowEnd() and onError(); see ParseListener.
 * 
 * Use parseLong to turn a parsed value into a long, where null gives 0.
 */
public abstract class RecordParser extends ParseListener {	
	protected Vector columns = null;	
	protected Object lastValue = null;
	
	/**
	 * Parsing runs inside the constructor, so listener callbacks fire before a subclass
	 * constructor body has run and before its field initialisers have been applied.
	 */
	public RecordParser(KeyValue rows[][], Vector columns) {
		this.columns = columns;		
		processRows(rows);		
	}

	private void processRows(KeyValue rows[][]) {		
		int x, y;
		try {
			if (rows == null || rows.length <= 0) {				
				return;
			}			

			// An empty or null row is reported as an error, yet the loop continues with the next
			// row.
			for (x = 0; x < rows.length; x++) {
				if (rows[x] == null || rows[x].length <= 0) {
					this.onError(new NullPointerException());
				} else {
					for (y = 0; y < rows[x].length; y++) {

						// Columns without a key are skipped, but the last column still ends the
						// row.
						if (rows[x][y].key != null) {
							this.onValue(rows[x][y].key, rows[x][y].value);
						}		
						if (y == rows[x].length-1 ) {
							this.onRowEnd();
						}
					}	
				}				
			}
		} catch (Exception e) {
			// Any exception, including a null cell, stops the parse of all remaining rows.
			this.onError(e);
		}
	}
	/**
	 * Null, the text "null" in any case, and unparsable text all give 0; "42" gives 42.
	 */
	public long parseLong(Object l) {
		long result = 0;
		if (l == null || l.toString().equalsIgnoreCase("null")) {
			return result;
		}
		try {
			result = Long.parseLong(l.toString());
		} catch (Exception e) {
			Log.e(RecordParser.this.getClass().getName(), "Long parsing exception:<" + l.toString() + ">");
		}
		return result;
	}
}
