/*
 * Writes program-to-tour link rows into CM_PROGRAM_CMMZA_TOUR. insert keeps the Pair so bindValues
 * can supply the tour id, and passes the Pair's program id to the gateway as the row id. readRow
 * is empty and no update script is set, so rows are only inserted.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Pair;

public class ProgramTourTable extends TableGateway implements RowBinding
	{
	private Pair tourRef;

	public ProgramTourTable()
		{
		super.setTableInfo(0L, "CM_PROGRAM_CMMZA_TOUR", "ProgramID", //scopeId, tableName, primaryKeyColumn,
		        "ProgramID, TourID",//allColumns,
		        "(ProgramID, TourID) values(?,?)", //insertScript,
		        null); //updateScript
		}

	@Override
	public int bindValues(SQLiteStatement stmt, int col)
		{
		// Binds only the tour id, at col, and returns col + 1; ProgramID comes through rowId
		// instead.
		int c = col + 1;
		bindId(col, stmt, tourRef.tourId);
		return c;
		}

	@Override
	public void readRow(CursorReader c)
		{
		}

	public long insert(Pair t)
		{
		tourRef = t;
		rowId = t.programId;
		return super.insertRow(this);
		}

	}
