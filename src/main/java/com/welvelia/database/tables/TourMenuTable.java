/*
 * Records a program's tour menu items with their sequence in CMMZA_PROGRAM_TOURMENU. insert keeps
 * the Slot for bindValues and passes its programId as the gateway row id. readRow is empty and no
 * update script exists, so rows are write-once.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Slot;

public class TourMenuTable extends TableGateway implements RowBinding
	{
	private Slot tourRef;

	public TourMenuTable()
		{
		super.setTableInfo(0L, "CMMZA_PROGRAM_TOURMENU", "ProgramID", //scopeId, tableName, primaryKeyColumn,
		        "ProgramID, TourMenuItemID, targetSequence",//allColumns,
		        "(ProgramID, TourMenuItemID, targetSequence) values(?,?,?)", //insertScript,
		        null); //updateScript
		}

	@Override
	public int bindValues(SQLiteStatement stmt, int col)
		{
		// Binds the tour menu item id at col and the sequence at col + 1, returning col + 2 for
		// the caller's next index.
		int c = col + 1;
		bindId(col, stmt, tourRef.tourMenuItemId);
		bindInt(c++, stmt, tourRef.sequence);
		return c;
		}

	@Override
	public void readRow(CursorReader c)
		{
		}

	public long insert(Slot t)
		{
		tourRef = t;
		rowId = tourRef.programId;
		return super.insertRow(this);
		}

	}
