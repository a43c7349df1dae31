/*
 * Reads and inserts program web-folder rows of CM_PROGRAM_WEBFOLDER, keyed by program ID, using
 * ProgramDescriptor as the record. A lookup by program and web folder parses rows into the working
 * webFolder through readRow. insert sets the key and hands the record to the gateway, whose
 * statement takes its values from bindValues.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.ProgramDescriptor;

import java.util.Vector;

public class ProgramWebFolderTable extends TableGateway implements RowBinding  {
	private static final String	tableName = null;
	private static final String TAG = ProgramWebFolderTable.class.getSimpleName();
	
	private Vector<ProgramDescriptor> webFolders;
	private ProgramDescriptor webFolder;
	
	public ProgramWebFolderTable() {
		super.setTableInfo(0, "CM_PROGRAM_WEBFOLDER", 
							 "ProgramID",
							 "WebfolderID, Name, ConfigXMLFN", 
							 "(programID, WebFolderID, Name,ConfigXMLFN) values(?,?,?,?)",
							 tableName);
	}
	
	@Override
	public int bindValues(SQLiteStatement st, int i) {
		// Binds three values from index i and returns i + 3. The programID placeholder that leads
		// the four-column insert clause is not bound here.
		super.bindLong(i++, st, webFolder.webFolderID);
		super.bindString(i++, st, webFolder.name);
		super.bindString(i++, st, webFolder.configXMLFN);
		return i;
	}
	
	public ProgramWebFolderTable findByProgramAndWebFolder(long programID, long webFolderID) {
		// Both IDs are longs, so they are concatenated straight into the WHERE clause as numbers.
		String sql = "SELECT * FROM CM_PROGRAM_WEBFOLDER WHERE " +
				"ProgramID=" + programID +  " AND WebFolderID=" + webFolderID;
		super.queryAndParse(sql, this);
		return this;
	}
	
	public ProgramWebFolderTable setWebFolder(ProgramDescriptor webFolder) {
		this.webFolder = webFolder;
		return this;
	}
	
	@Override
	public void readRow(CursorReader cr) {
		// Each row overwrites the working webFolder unless webFolders is set; in that case the row
		// is appended and a new object is made for the next row.
		if (webFolder == null) webFolder = new ProgramDescriptor();
		webFolder.programID = cr.getLong("ProgramID");
		webFolder.webFolderID = cr.getLong("WebFolderID");
		webFolder.name = cr.getString("Name");
		webFolder.configXMLFN = cr.getString("ConfigXMLFN");
		if (webFolders != null) {
			webFolders.addElement(webFolder);
			webFolder = null;
		}
	}
	
	public long insert(ProgramDescriptor webFolder) {
		this.webFolder = webFolder;
		// The program ID serves as rowId because it is the table's key.
		super.rowId = this.webFolder.programID;
		return super.insertRow(this);
	}
	
}
