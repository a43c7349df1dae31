/*
 * Maps participant records between the CT_LIVEPARTICIPANT table and ItemDetails objects. The
 * liveParticipant field is shared. readRow fills it during loadById, and the insert and update
 * methods set it before the gateway binds its values through bindValues. There is no combined
 * save, so a caller must itself pick insertLiveParticipant or updateLiveParticipant.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.ItemDetails;
import com.welvelia.model.Session;

import java.util.Vector;

public class LiveParticipantTable extends TableGateway implements RowBinding {
    private static final String TAG = LiveParticipantTable.class.getSimpleName();
    /**
     * Current participant. It is held by reference and reused by readRow, so loading into a table
     * that already holds a caller's object overwrites that object.
     */
    private ItemDetails liveParticipant;
    private Vector<ItemDetails> liveParticipantList;

    public LiveParticipantTable() {
        // The select list and insert list name the same 15 columns, with 15 placeholders (10+5).
        // The update clause covers the 13 columns other than ParticipantID and OrganizationID, and
        // ProgramID comes first.
        super.setTableInfo(Session.getInstance().sessionState.getId(),
                "CT_LIVEPARTICIPANT",
                "ParticipantID",
                "ParticipantID, " +
                        "OrganizationID, " +
                        "ProgramID, " +
                        "LastName, " +
                        "FirstName, " +
                        "Company, " +
                        "Title, " +
                        "PhoneNumber, " +
                        "EmailAddress, " +
                        "Type, " +
                        "IsParticipantAtEvent, " +
                        "IsParticipantInfoPrivate, " +
                        "PrivateActivities, " +
                        "RevisionNumber, " +
                        "NotIncludedInAllParticipants",
                "(ParticipantID, " +
                        "OrganizationID, " +
                        "ProgramID, " +
                        "LastName, " +
                        "FirstName, " +
                        "Company, " +
                        "Title, " +
                        "PhoneNumber, " +
                        "EmailAddress, " +
                        "Type, " +
                        "IsParticipantAtEvent, " +
                        "IsParticipantInfoPrivate, " +
                        "PrivateActivities, " +
                        "RevisionNumber, " +
                        "NotIncludedInAllParticipants" +
                        ") " +
                        "values(?,?,?,?,?,?,?,?,?,?, " +
                        "?,?,?,?,?)",
                "ProgramID=?, " +
                        "LastName=?, " +
                        "FirstName=?, " +
                        "Company=?, " +
                        "Title=?, " +
                        "PhoneNumber=?, " +
                        "EmailAddress=?, " +
                        "Type=?, " +
                        "IsParticipantAtEvent=?, " +
                        "IsParticipantInfoPrivate=?, " +
                        "PrivateActivities=?, " +
                        "RevisionNumber=?, " +
                        "NotIncludedInAllParticipants=?");
    }

    /**
     * Binds the 13 update columns starting at position and returns the following index; for
     * example, 1 becomes 14. LastName is bound before FirstName, because the clauses list them in
     * that order, so swapping these two calls would store each name in the other's column.
     */
    @Override
    public int bindValues(SQLiteStatement stmt, int position) {
        super.bindId(position++, stmt, liveParticipant.programId);
        super.bindString(position++, stmt, liveParticipant.lastName);
        super.bindString(position++, stmt, liveParticipant.firstName);
        super.bindString(position++, stmt, liveParticipant.company);
        super.bindString(position++, stmt, liveParticipant.title);
        super.bindString(position++, stmt, liveParticipant.phoneNumber);
        super.bindString(position++, stmt, liveParticipant.emailAddress);
        super.bindInt(position++, stmt, liveParticipant.type);
        super.bindBoolean(position++, stmt, liveParticipant.isParticipantAtEvent);
        super.bindBoolean(position++, stmt, liveParticipant.isParticipantInfoPrivate);
        super.bindString(position++, stmt, liveParticipant.privateActivities);
        super.bindInt(position++, stmt, liveParticipant.revisionNumber);
        super.bindBoolean(position++, stmt, liveParticipant.notIncludedInAllParticipants);
        return position;
    }

    /**
     * Selects the row for recordID with this object as the reader, and returns this for chaining.
     */
    public LiveParticipantTable loadById(long recordID) {
        super.queryAndParse(buildSelectQuery(recordID), this);
        return this;
    }

    /**
     * Keeps the caller's reference for the next bindValues call. Nothing is copied.
     */
    public LiveParticipantTable setLiveParticipant(ItemDetails liveParticipant) {
        this.liveParticipant = liveParticipant;
        return this;
    }

    /**
     * Copies the row by column name, so reading FirstName before LastName here is harmless, even
     * though bindValues uses the opposite order.
     */
    @Override
    public void readRow(CursorReader cursor) {
        // lazy load
        if (liveParticipant == null) {
            liveParticipant = new ItemDetails();
        }

        liveParticipant.participantId = cursor.getLong("ParticipantID");
        liveParticipant.organizationId = cursor.getLong("OrganizationID");
        liveParticipant.programId = cursor.getLong("ProgramID");
        liveParticipant.firstName = cursor.getString("FirstName");
        liveParticipant.lastName = cursor.getString("LastName");
        liveParticipant.company = cursor.getString("Company");
        liveParticipant.title = cursor.getString("Title");
        liveParticipant.phoneNumber = cursor.getString("PhoneNumber");
        liveParticipant.emailAddress = cursor.getString("EmailAddress");
        liveParticipant.type = cursor.getInt("Type");
        liveParticipant.isParticipantAtEvent = cursor.getBoolean("IsParticipantAtEvent");
        liveParticipant.isParticipantInfoPrivate = cursor.getBoolean("IsParticipantInfoPrivate");
        liveParticipant.privateActivities = cursor.getString("PrivateActivities");
        liveParticipant.revisionNumber = cursor.getInt("RevisionNumber");
        liveParticipant.notIncludedInAllParticipants = cursor.getBoolean("NotIncludedInAllParticipants");
        // With a list present, each row becomes its own ItemDetails in the list, and the field is
        // cleared so the next row allocates afresh.
        if (liveParticipantList != null) {
            liveParticipantList.addElement(liveParticipant);
            liveParticipant = null;
        }
    }

    /**
     * Uses participantId as the rowId for the insert, so the id must be set before this call.
     * Returns insertRow's long result.
     */
    public long insertLiveParticipant(ItemDetails liveParticipant) {
        this.liveParticipant = liveParticipant;
        rowId = this.liveParticipant.participantId;
        return insertRow(this);
    }

    /**
     * Updates the row whose key equals participantId, binding the other 13 columns through
     * bindValues. Returns updateRow's int result.
     */
    public int updateLiveParticipant(ItemDetails liveParticipant) {
        this.liveParticipant = liveParticipant;
        return updateRow(this, this.liveParticipant.participantId);
    }
}
