/*
 * Shared SQLite plumbing for table classes. Static helpers run raw SQL or queries through
 * DatabaseHelper. Instance methods build SELECT, UPDATE, INSERT and DELETE statements from the
 * table name, key column and column lists set by setTableInfo. Subclasses supply row handling
 * through RowBinding: readRow is called for every cursor row, and bindValues fills the non-key
 * placeholders around the key and organization bindings placed here. Batch writes share the public
 * statement field and must follow the order prepareInsertStatement, then insertOrReplaceRow for
 * each row, then finishBatch, all inside one transaction.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.welvelia.content.db.DateUtils2;
import com.welvelia.utilities.KeyValue;

public class TableGateway {

	public static String quote = "'";
	public static String separator = ",";
	private static final String logTag = TableGateway.class.getSimpleName();

	/**
	 * A value of 0 means no organization: updateRow then leaves OrganizationID out of its WHERE
	 * clause, and deleteRow filters by key alone.
	 */
	private long organizationId = 0;
	private String tableName;
	private String updateColumns;
	private String insertColumns;
	private String selectColumns;
	private String keyColumn;

	public SQLiteStatement statement;

	/**
	 * Key of the row being written. The insert paths bind it first, as NULL when it is 0.
	 */
	protected long rowId = 0;

	/**
	 * If sql2 ends in AND, it is closed with 1=1 so the clause stays valid. When neither part
	 * contains where, one is inserted: sql1 Name='x' and sql2 ID=5 give UPDATE T SET Name='x'
	 * where ID=5. Otherwise the parts are joined with nothing between them, so the caller supplies
	 * the spacing. Returns false on any failure.
	 */
	public static boolean updateTable(String tableName, String sql1,
			String sql2) {
		boolean result = false;
		StringBuffer sb = new StringBuffer();
		if (sql2.trim().toLowerCase().endsWith("and")) {
			sql2 = sql2 + " 1=1 ";
		}
		if (sql2.toLowerCase().contains("where")
				|| sql1.toLowerCase().contains("where")) {
			sb.append("UPDATE ").append(tableName).append(" SET ").append(sql1)
					.append(sql2);
		} else {
			sb.append("UPDATE ").append(tableName).append(" SET ").append(sql1)
					.append(" where ").append(sql2);
		}
		try {

			result = executeSql(sb.toString());
		} catch (SQLiteConstraintException ex) {
		} catch (Exception ex) {
			Log.e(logTag, "DatabaseHelper:updateTableValues" + ex.toString());
		}
		return result;
	}

	/**
	 * For example, SET a='null' becomes SET a=null, so the column gets SQL NULL rather than the
	 * text null. Returns true only when execSQL completed; errors are logged with the unchanged
	 * statement.
	 */
	public static boolean executeSql(String sql) {
		boolean result = false;
		try {
				// Quoted 'null' literals are turned into an unquoted null
				StringBuffer buf = new StringBuffer();
            int pos = 0;
				while (true) {
               int npos = sql.indexOf("'null'", pos);
               if (npos >= 0) {
                  buf.append(sql.substring(pos, npos));
                  // Appending a null String writes the four letters null.
                  buf.append((String) null);
                  pos = npos + "'null'".length();
               } else {
                  buf.append(sql.substring(pos));
					break;
             }
				}
				String newsql = buf.toString();

			try {
				DatabaseHelper.openDatabase();
				DatabaseHelper.getDatabase(). execSQL(newsql);
				result = true;
			} catch (Exception ex) {
				Log.e(logTag,
						"-----------------------------------------------------------------------------------------");
				Log.e(logTag,
						": Error in DatabaseFunctions method \"executeSQLQuery\" \n"
								+ ex.getMessage());
				Log.e(logTag, "SQL QUERY: " + sql);
				Log.e(logTag,
						"-----------------------------------------------------------------------------------------");
			}
			return result;
		} catch (NullPointerException ex) {
			Log.e(logTag,
					"-----------------------------------------------------------------------------------------");
			Log.e(logTag,
					": NullPointerException in DatabaseFunctions method \"executeSQLQuery\" \n"
							+ ex.getMessage());
			Log.e(logTag, "SQL QUERY: " + sql);
			Log.e(logTag,
					"-----------------------------------------------------------------------------------------");
		}
		return result;
	}

	/**
	 * Returns null when no database is available or the query fails. The caller owns a returned
	 * cursor and must close it.
	 */
	public static Cursor queryCursor(String sql) {
		Cursor cursor = null;
		try {
			DatabaseHelper.openDatabase();
			if (DatabaseHelper.getDatabase() != null) {
				cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
			}
		} catch (Exception e) {
			Log.e(logTag,
					"Failed to retrieve the data from the database \nQuery: "
							+ sql);
		}
		return cursor;
	}

	/**
	 * Each row becomes an array of column-name and string-value pairs, in cursor column order.
	 * Returns null when the query has no rows or fails.
	 */
	public static KeyValue[][] queryRows(String sql) {
		KeyValue[][] rows = null;
		Cursor cursor = null;
		try {
			DatabaseHelper.openDatabase();
			if (DatabaseHelper.getDatabase() != null) {
				cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
				if (cursor.moveToFirst()) {
					int rowPos = 0;
					rows = new KeyValue[cursor.getCount()][];
					do {
						String[] names = cursor.getColumnNames();
						KeyValue[] fields = new KeyValue[names.length];
						for (int pos = 0; pos < names.length; pos++) {
							KeyValue kv = new KeyValue();
							kv.key = names[pos];
							kv.value = cursor.getString(cursor
									.getColumnIndex(kv.key));
							fields[pos] = kv;
						}
						rows[rowPos++] = fields;
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(logTag,
					"Failed to retrieve the data from the database \nQuery: "
							+ sql);
		}
		return rows;
	}

	/**
	 * Unlike executeSql, exceptions from execSQL reach the caller, and true is returned even when
	 * no database was available.
	 */
	public static boolean execSql(String sql) {
		if (DatabaseHelper.getDatabase() != null) {
			DatabaseHelper.getDatabase().execSQL(sql);
		}
		return true;
	}

	public static void closeDatabase() {
		DatabaseHelper.init();
	}

	/**
	 * Binds the subclass values from position 1, then the organization id when it is non-zero, and
	 * the key last, matching the placeholders in the built WHERE clause. Returns 1 when the
	 * statement ran and 0 when it threw; an update that matches no row still returns 1.
	 */
	protected int updateRow(RowBinding binding, long rowId) {
		int result = 0;

		DatabaseHelper.openDatabase();
		this.rowId = rowId;

		SQLiteStatement stmt = null;
		String sql = "UPDATE " + tableName + " SET " + updateColumns
				+ " WHERE "
				+ (organizationId != 0 ? "OrganizationID=? AND" : "") + " "
				+ keyColumn + "=?";
		try {
			if (stmt == null) {
				stmt = DatabaseHelper.getDatabase().compileStatement(sql);
			}

			int pos = binding.bindValues(stmt, 1);
			if (organizationId != 0) {
				bindId(pos++, stmt, organizationId);
			}
			bindId(pos++, stmt, this.rowId);
			stmt.execute();
			result = 1;

		} catch (Exception e) {
			Log.e(getClass().getName(), "Update row exception:" + e.getMessage());
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return result;
	}

	/**
	 * Binds the key at position 1, the organization id at 2 when the insert list has that column,
	 * and the subclass values after them. Returns the new row id, or -1 on failure. Failures whose
	 * message starts with error code 19, SQLite's constraint code, are not logged.
	 */
	protected long insertRow(RowBinding binding) {
		long result = (long) -1;

		DatabaseHelper.openDatabase();

		SQLiteStatement stmt = null;

		String sql = "INSERT INTO " + tableName + " " + insertColumns;
		try {

			if (stmt == null) {
				stmt = DatabaseHelper.getDatabase().compileStatement(sql);
			}
			int pos = 1;
			bindId(pos++, stmt, rowId);
			if (hasOrganizationColumn()) {
				bindId(pos++, stmt, organizationId);
			}
			pos = binding.bindValues(stmt, pos);

			result = stmt.executeInsert();

		} catch (Exception e) {
			if (e.getMessage() != null
					&& !e.getMessage().startsWith("error code 19"))
				Log.e(getClass().getName(),
						"Insert row exception:" + e.getMessage());
		} finally {
			if (stmt != null)
				stmt.close();
		}

		return result;
	}

	protected void bindDouble(int pos, SQLiteStatement stmt, double value) {
		stmt.bindDouble(pos, value);
	}

	protected void bindInt(int pos, SQLiteStatement stmt, int value) {
		stmt.bindLong(pos, (long) value);
	}

	/**
	 * Ids of 0 are stored as NULL; for example, a guideId of 0 leaves GuideID empty.
	 */
	protected void bindId(int pos, SQLiteStatement stmt, long value) {
		if (value == 0) {
			stmt.bindNull(pos);
		} else {
			stmt.bindLong(pos, (long) value);
		}
	}

	protected void bindString(int pos, SQLiteStatement stmt, String value) {
		if (value == null) {
			stmt.bindNull(pos);
		} else {
			stmt.bindString(pos, value);
		}
	}

	/**
	 * A null date binds NULL; any other date is stored as the text from DateUtils2.formatIso.
	 */
	protected void bindDate(int pos, SQLiteStatement stmt, Date value) {
		bindString(pos, stmt,
				value != null ? DateUtils2.formatIso(value) : null);
	}

	/**
	 * JSON text is stored as a blob of its bytes in the platform default charset.
	 */
	protected void bindJsonArray(int pos, SQLiteStatement stmt, JSONArray value) {
		if (value == null) {
			stmt.bindNull(pos);
		} else {
			bindBlob(pos, stmt, value.toString().getBytes());
		}
	}

	protected void bindJsonObject(int pos, SQLiteStatement stmt,
			JSONObject value) {
		if (value == null) {
			stmt.bindNull(pos);
		} else {
			bindBlob(pos, stmt, value.toString().getBytes());
		}
	}

	protected void bindBoolean(int pos, SQLiteStatement stmt, boolean value) {
		// true binds 1, false binds 0.
		long v = value ? 1 : 0;
		stmt.bindLong(pos, v);
	}

	protected void bindLong(int pos, SQLiteStatement stmt, long value) {
		stmt.bindLong(pos, value);
	}

	protected void bindBlob(int pos, SQLiteStatement stmt, byte[] value) {
		stmt.bindBlob(pos, value);
	}

	protected void setTableInfo(long organizationId, String tableName,
			String keyColumn, String selectColumns, String insertColumns,
			String updateColumns) {
		this.organizationId = organizationId;
		this.tableName = tableName;
		this.keyColumn = keyColumn;
		this.selectColumns = selectColumns;
		this.insertColumns = insertColumns;
		this.updateColumns = updateColumns;
	}

	/**
	 * Each row is handed to readRow with a reader over the same cursor, and the cursor is closed
	 * after the last row. Errors, including a null cursor, are logged and not thrown.
	 */
	protected void fillFromCursor(Cursor cursor, RowBinding binding) {
		try {
			CursorReader reader = new CursorReader(cursor);
			if (cursor.moveToFirst()) {
				int count = 0;
				do {
					binding.readRow(reader);
					count++;
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			Log.e(logTag,
					"Failed to parse cursor rows:" + e.getLocalizedMessage());
		}
	}

	/**
	 * Nothing is parsed when no database is available.
	 */
	protected void queryAndParse(String sql, RowBinding binding) {
		Cursor cursor = null;
		try {
			DatabaseHelper.openDatabase();
			if (DatabaseHelper.getDatabase() != null) {
				cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
				fillFromCursor(cursor, binding);
			}
		} catch (Exception e) {
			Log.e(logTag,
					"Failed to retrieve the data from the database \nQuery: "
							+ sql);
		}
	}

	/**
	 * csIDs is placed inside the IN list as given, so 3,7 deletes keys 3 and 7. No organization
	 * filter applies. Returns the number of deleted rows, or 0 on error.
	 */
	public int deleteByIds(String csIDs) {
		int result = 0;
		try {
			DatabaseHelper.openDatabase();
			result =DatabaseHelper.getDatabase().delete(tableName, keyColumn
							+ " IN (" + csIDs + ")", null);

		} catch (Exception e) {
			Log.e(logTag, "Delete row bg csIDs exception:" + e.getMessage());
		}

		return result;
	}

	/**
	 * Deletes the rows of a program link table (its key column is ProgramID).
	 */
	public int deleteByProgramId(long programId) {
		return deleteRow(programId);
	}

	/**
	 * The rows of a whole SELECT statement, as the callers of findByName hand it over.
	 */
	protected Cursor searchCursor(String sql) {
		return queryCursor(sql);
	}

	/**
	 * The organization id is bound after the key whenever the insert list has an organizationID
	 * column in second place, also when the id is 0, so the later values keep their columns.
	 */
	private boolean hasOrganizationColumn() {
		// For example, (GPMenuItemID, OrganizationID, ...) matches, while a list with
		// OrganizationID in any other place does not.
		return insertColumns != null
				&& insertColumns.matches("(?is)\\s*\\(\\s*\\w+\\s*,\\s*organizationID\\b.*");
	}

	/**
	 * For example, key GPMenuItemID and id 12 give ... WHERE GPMenuItemID=12.
	 */
	public String buildSelectQuery(long id) {
		return "SELECT " + selectColumns + " FROM " + tableName + " WHERE "
				+ keyColumn + "=" + id;
	}

	public void beginTransaction2() {
		DatabaseHelper.getDatabase().beginTransaction();
	}

	/**
	 * Rebinds every position for each row, so no value from the previous row carries over. With
	 * the statement still null, the exception is logged and no row is written. INSERT OR REPLACE
	 * replaces an existing row that conflicts on a unique key.
	 */
	public void insertOrReplaceRow(RowBinding binding) {
		try {
			int pos = 1;
			bindId(pos++, statement, rowId);
			if (hasOrganizationColumn()) {
				bindId(pos++, statement, organizationId);
			}
			pos = binding.bindValues(statement, pos);

			statement.executeInsert();

		} catch (Exception e) {
			Log.e(getClass().getName(),
					"Insert or Replace row exception:" + e.getMessage());
		}
	}

	/**
	 * A rowId of 0 deletes every row in the table, whatever the organization. A positive
	 * organization id restricts the delete to that organization. Returns the number of deleted
	 * rows.
	 */
	public int deleteRow(long rowId) {
		int result = 0;
		this.rowId = rowId;

		try {
			DatabaseHelper.openDatabase();
			if (rowId == 0) {
				result = DatabaseHelper.getDatabase().delete(tableName, null,
						null);
			} else if (organizationId > 0) {
				result =DatabaseHelper.getDatabase().delete(tableName,
								"organizationID=? AND " + keyColumn + "= ?",
								new String[] { Long.toString(organizationId),
										Long.toString(rowId) });
			} else {
				result =DatabaseHelper.getDatabase().delete(tableName,
								keyColumn + "= ?",
								new String[] { Long.toString(rowId) });
			}

		} catch (Exception e) {
			Log.e(logTag, "Delete row exception:" + e.getMessage());
		}

		return result;
	}

	/**
	 * Marks the transaction begun by beginTransaction2 as successful, so that endTransaction2
	 * commits it; ending without this call rolls the transaction back.
	 */
	public void commitTransaction() {
		DatabaseHelper.getDatabase().setTransactionSuccessful();
	}

	public void endTransaction2() {
		DatabaseHelper.getDatabase().endTransaction();
	}

	/**
	 * Opens the database, starts a transaction and compiles the INSERT OR REPLACE into the shared
	 * statement field, so finishBatch must follow.
	 */
	public void prepareInsertStatement() {
		DatabaseHelper.openDatabase();
		beginTransaction2();
		String sql = "INSERT OR REPLACE INTO " + tableName + " " + insertColumns;
		statement = DatabaseHelper.getDatabase().compileStatement(sql);
	}

	/**
	 * Commits the batch transaction, then ends it and drops the statement, so further
	 * insertOrReplaceRow calls need a new prepareInsertStatement.
	 */
	public void finishBatch() {
		commitTransaction();
		endTransaction2();
		statement = null;
	}

	public void close() {
		TableGateway.closeDatabase();
	}

}
