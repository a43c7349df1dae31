/*
 * Stores a program's team menu entries in CMTEAM_PROGRAM_TEAMMENU. insert keeps the Sample for
 * bindValues and hands its programId to the gateway as the row id. readRow is empty and the update
 * script is null, so this class only inserts.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Sample;

public class TeamMenuTable extends TableGateway implements RowBinding
	{
	private Sample sample;

	public TeamMenuTable()
		{
		super.setTableInfo(0L, "CMTEAM_PROGRAM_TEAMMENU", "ProgramID", //scopeId, tableName, primaryKeyColumn,
		        "ProgramID, GPMenuItemID, ParentGPMenuItemID, targetSequence",
		        "(ProgramID, GPMenuItemID, ParentGPMenuItemID, targetSequence) values(?,?,?,?)",//insertScript,
		        null); //updateScript
		}

	@Override
	public int bindValues(SQLiteStatement stmt, int col)
		{
		// Binds menu item, parent item and sequence at col, col + 1 and col + 2 and returns col +
		// 3; with col = 2 these fill 2, 3 and 4, and 5 is returned.
		int c = col + 1;
		bindId(col, stmt, sample.menuItemId);
		bindId(c++, stmt, sample.parentMenuItemId);
		bindInt(c++, stmt, sample.sequence);
		return c;
		}

	@Override
	public void readRow(CursorReader c){}

	public long insert(Sample s)
		{
		sample = s;
		rowId = sample.programId;
		return super.insertRow(this);
		}

	}
