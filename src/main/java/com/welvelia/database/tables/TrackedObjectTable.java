/*
 * Links programs to tracked objects in CM_PROGRAM_CMMZA_TRACKEDOBJECT. insert keeps the Offset for
 * bindValues and passes its programId as the gateway row id. readRow is empty and the update
 * script is null, so only inserts are supported.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Offset;

public class TrackedObjectTable extends TableGateway implements RowBinding
	{
	private Offset trackedRef;
	
	public TrackedObjectTable()
		{
		super.setTableInfo( 0L,
		        "CM_PROGRAM_CMMZA_TRACKEDOBJECT",
		        "ProgramID",				//scopeId, tableName, primaryKeyColumn,
		        "ProgramID, TrackedObjectID", 		//allColumns,
		        "(ProgramID, TrackedObjectID) values(?,?)",	//insertScript,
		        null						//updateScript
		        );
		}
	
	@Override
	public int bindValues(SQLiteStatement stmt, int col)
		{
		// Binds only the tracked object id, at col, and returns col + 1; ProgramID is supplied
		// through rowId.
		int c = col + 1;
		bindId(col,stmt,trackedRef.trackedObjectId);
		return c;
		}
	
	@Override
	public void readRow(CursorReader c)
		{
		}
	
	public long insert( Offset t )
		{
		trackedRef = t;
		rowId = t.programId;
		return super.insertRow( this );
		}

	}
