/*
 * Maps OrganizationRecord objects to and from rows of the SA_ORGANIZATION table through the
 * TableGateway helpers. bindValues fills the ten non-key columns from the current organization,
 * readRow fills an organization from a cursor row, and loadById reads one row by key. Writing goes
 * through saveOrUpdate, which tries an insert first and falls back to an update that reuses the
 * organization stored by the insert attempt.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.OrganizationRecord;

import java.util.Vector;

public class OrganizationWriter extends TableGateway implements RowBinding {
	private static final String TAG= OrganizationWriter.class.getSimpleName();		
	
	private OrganizationRecord organization;
	
	private Vector<OrganizationRecord> pendingOrganizations;
	
	/**
	 * The update clause and the insert list after OrganizationID name the same ten columns, in the
	 * order bindValues binds them. The insert has 11 placeholders for its 11 columns.
	 */
	public OrganizationWriter() {
		super.setTableInfo(0,
				"SA_ORGANIZATION",
				"OrganizationID",
				"OrganizationID, Name, DefaultTimeZoneID, "
				+ "ZSXCOUsername, ZSXCOPassword, ZSBrandID, ZSNamespace, ZSServiceToken, ZSLoyaltyID, "
				+ "ZSWaitListType, ZSURL",
				"(OrganizationID, Name, DefaultTimeZoneID, "
				+ "ZSXCOUsername, ZSXCOPassword, ZSBrandID, ZSNamespace, ZSServiceToken,ZSLoyaltyID, "
				+ " ZSWaitListType, ZSURL) "
				+ "values(?,?,?,?,?,?,?,?,?,?,?)",
				"Name=?, DefaultTimeZoneID=?, "
				+ "ZSXCOUsername=?, ZSXCOPassword=?, ZSBrandID=?, ZSNamespace=?, ZSServiceToken=?, "
				+ "ZSLoyaltyID=?, ZSWaitListType=?, ZSURL=?");
	}
	
/**
 * Binds from index len and returns len plus 10. For example, len 2 binds name at 2 and zsUrl at
 * 11, and returns 12. organization must be set first.
 */
@Override
public int bindValues(SQLiteStatement statement, int len) {
		super.bindString(len++, statement,organization.name);
		super.bindString(len++,statement, organization.defaultTimeZoneId);
		super.bindString(len++,statement,organization.zsXcoUsername);
		super.bindString(len++,statement, organization.zsXcoPassword);
		super.bindString(len++,statement, organization.zsBrandId);
		super.bindString(len++,statement,organization.zsNamespace);
		super.bindString(len++,statement,organization.zsServiceToken);
		super.bindString(len++,statement, organization.zsLoyaltyId);
		super.bindString(len++,statement,organization.zsWaitlistType);
		super.bindString(len++,statement, organization.zsUrl);
		return len;
	}

	/**
	 * Returns null both when nothing has been loaded or saved and when the held record has
	 * organizationId 0, so callers see an id of 0 as no organization.
	 */
	public OrganizationRecord getOrganization() {
		return this.organization != null && this.organization.organizationId != 0? this.organization : null;
	}

	public OrganizationWriter loadById(long id) {
		super.queryAndParse(buildSelectQuery(id), this);
		return this;
	}

	/**
	 * Inserts the organization and, if that fails, updates the existing row.
	 * @param myOrganizationRecord
	 * 				The organization to store
	 * @return
	 * 			True if the insert or update was successful, false otherwise.
	 */
	public boolean saveOrUpdate(OrganizationRecord myOrganizationRecord) {
		// The || short-circuits, so update runs only when save returns a negative value. For
		// example, save -1 then update 1 gives true, and save -1 then update 0 gives false.
		if (save(myOrganizationRecord) >= 0 || update(myOrganizationRecord) > 0 ) return true;
		return false;
	}
	
	/**
	 * Stores the record as the current organization before inserting, which is the state update
	 * relies on. The result of insertRow is returned unchanged.
	 */
	public long save(OrganizationRecord myOrganizationRecord) {
		this.organization = myOrganizationRecord;
		this.rowId = this.organization.organizationId;
		return super.insertRow(this);
	}
	
	public int update(OrganizationRecord myOrganizationRecord) {
		// The argument is not used. The update binds the organization stored by the last save, so
		// save must run first, as it does in saveOrUpdate.
		return super.updateRow(this, this.organization.organizationId);
	}

	@Override
	public void readRow(CursorReader cursorReader) {
		// A record is created only when none is held, so a record passed to save earlier is
		// overwritten in place by a later loadById.
		if (this.organization == null) {
			this.organization = new OrganizationRecord();
		}
		this.organization.organizationId = cursorReader.getLong("OrganizationID");
		this.organization.name = cursorReader.getString("Name");
		this.organization.defaultTimeZoneId = cursorReader.getString("DefaultTimeZoneID");
		this.organization.zsXcoUsername = cursorReader.getString("ZSXCOUsername");
		this.organization.zsXcoPassword = cursorReader.getString("ZSXCOPassword");
		this.organization.zsBrandId = cursorReader.getString("ZSBrandID");
		this.organization.zsNamespace = cursorReader.getString("ZSNamespace"); 
		this.organization.zsServiceToken = cursorReader.getString( "ZSServiceToken"); 
		this.organization.zsLoyaltyId = cursorReader.getString("ZSLoyaltyID"); 
		this.organization.zsWaitlistType =cursorReader.getString("ZSWaitlistType"); 
		this.organization.zsUrl = cursorReader.getString("ZSURL"); 
			
		if (this.pendingOrganizations != null) {
			this.pendingOrganizations.addElement(this.organization);
			this.organization = null;
		}
	}	
}
