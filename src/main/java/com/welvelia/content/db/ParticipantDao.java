/*
 * Reads and changes participant rows in CT_LIVEPARTICIPANT for a program. List lookups build a
 * SELECT of participantID and LastName and hand it to queryParticipants, which turns each row into
 * a ParticipantRow. The search helpers add a WHERE condition through
 * queryParticipantsWithCondition, and fall back to the unfiltered ordered list when no search term
 * is given. Bulk updates and deletes take ids as a comma separated string placed inside an IN
 * list. Single records are loaded into the inherited ItemDetails fields by LiveParticipantTable.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.LiveParticipantTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.ItemDetails;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

/**
 * Participant records held in the CT_LIVEPARTICIPANT device table
 */
public class ParticipantDao extends ItemDetails {
    private static final String TAG = ParticipantDao.class.getSimpleName();

    public ParticipantDao() {
    }

    /**
     * Construct by loading a given record
     *
     * @param participantId
     */
    public ParticipantDao(long participantId) {
        load(participantId);
    }

    public static int countParticipants() {
        String query = "SELECT count(participantID) from CT_LIVEPARTICIPANT";
        int count = 0;
        KeyValue[][] rowSet  = TableGateway.queryRows(query);
        // Only the first cell of the first row is read. A null or non-numeric value falls into the
        // catch, and the count stays 0.
        if (rowSet != null && (rowSet[0].length > 0)) {
            try {
                count = Integer.parseInt(rowSet[0][0].value.toString());
            } catch (Exception e) {
                ; // Ignore
            }
        }
        return count;
    }

    public static long findParticipantIdByEmail(long programId, String emailAddress) {
        if (emailAddress != null) {
            // The email is compared case-insensitively on both sides, with single quotes doubled.
            // When several rows match, the first returned wins, and 0 comes back when the email is
            // null or nothing matches.
            Vector<ParticipantRow> participants = ParticipantDao.queryParticipants("SELECT participantID, LastName FROM CT_LIVEPARTICIPANT " +
                    "WHERE ProgramID=" + programId +
                    " AND UPPER (EMailAddress) =  UPPER('" + emailAddress.replace("'", "''") + "')");
            if (participants != null && participants.size() != 0) {
                return participants.elementAt(0).participantId;
            }
        }
        return 0L;
    }

    public static Vector<ParticipantRow> listParticipantsOrderedBy(long programId,
                                                                   String attendanceTypes,
                                                                   String orderBy) {
        // attendanceTypes and orderBy are inserted as written, so callers pass a ready SQL list
        // such as 1,2 and a column name. Ordering ignores case through UPPER.
        String query = "SELECT participantID, LastName FROM CT_LIVEPARTICIPANT " +
                "WHERE ProgramID=" + programId +
                " AND TYPE IN (" + attendanceTypes + ")" +
                " ORDER BY UPPER(" + orderBy + ")";
        return (queryParticipants(query));
    }

    public static Vector<ParticipantRow> searchParticipants(long programId,
                                                            String types,
                                                            String searchParam,
                                                            String orderBy) {

        // A null or empty term lists every participant of the given types instead of matching
        // nothing.
        if (searchParam != null && searchParam.length() != 0) {
            searchParam = searchParam.toUpperCase();
            searchParam = searchParam.replace("'", "''");
            // The term may appear anywhere in last name, first name, company or title. For
            // example, "ann" becomes %ANN% and matches Joanne.
            String whereClause = new StringBuffer()
                    .append(" ( UPPER(lastName) like'%" + searchParam + "%'")
                    .append(" OR UPPER(firstName) like'%" + searchParam + "%' ")
                    .append(" OR UPPER(company) like'%" + searchParam + "%' ")
                    .append(" OR UPPER(title) like'%" + searchParam + "%') ")
                    .toString();
            return (ParticipantDao.queryParticipantsWithCondition(programId, types, whereClause, orderBy));
        } else {// No search parameter, return all
            return listParticipantsOrderedBy(programId, types, orderBy);
        }
    }


    public static Vector<ParticipantRow> searchParticipantsByName(long programId,
                                                                  String types,
                                                                  String firstName,
                                                                  String lastName,
                                                                  String orderBy) {

        // The search runs when at least one name is non-empty; otherwise the whole ordered list is
        // returned.
        if ((firstName != null && firstName.length() != 0) ||
                (lastName != null && lastName.length() != 0)) {
            StringBuffer sb = new StringBuffer();
            sb.append("(");
            String upperFirstName = null;

            if (firstName != null && firstName.length() > 0) {
                upperFirstName = firstName.toUpperCase();
                String firstNameClause = "UPPER(firstName)='" + upperFirstName.replace("'", "''") + "' ";
                sb.append(firstNameClause);
            }
            if (lastName != null && lastName.length() > 0) {
                String upperLastName = lastName.toUpperCase();
                // AND is added only after a first-name clause. A last-name-only search gives
                // (UPPER(lastName)='SMITH' ), an exact match unlike the LIKE search.
                if (upperFirstName != null) {
                    sb.append(" AND ");
                }
                String lastNameClause = "UPPER(lastName)='" + upperLastName.replace("'", "''") + "' ";
                sb.append(lastNameClause);
            }
            sb.append(") ");
            String whereClause = sb.toString();
            return (ParticipantDao.queryParticipantsWithCondition(programId,
                    types, whereClause, orderBy));
        } else {// No search parameter, list all
            return listParticipantsOrderedBy(programId, types, orderBy);
        }
    }

    public static Vector<ParticipantRow> queryParticipants(String query) {
        Vector<ParticipantRow> participantList = new Vector<ParticipantRow>();

        KeyValue[][] rowSet = TableGateway.queryRows(query);
        if (rowSet != null) {
            for (int i = 0; i < rowSet.length; i++) {
                // A row is kept only when both id and last name are present, so participants
                // without a last name are left out.
                if (rowSet[i][0].value != null && rowSet[i][1].value != null) {
                    ParticipantRow row = new ParticipantRow();
                    row.participantId = Long.parseLong(rowSet[i][0].value.toString());
                    row.lastName = rowSet[i][1].value.toString();
                    participantList.add(row);
                }
            }
        }
        return participantList;
    }

    public static boolean setInfoPrivate(String participantIds, long programId) {
        return (ParticipantDao.updateInfoPrivate(participantIds, programId, true));
    }

    public static boolean clearInfoPrivate(String participantIds, long programId) {
        return (ParticipantDao.updateInfoPrivate(participantIds, programId, false));
    }

    /**
     * Set IsParticipantInfoPrivate of the program's participants to the opposite of the flag,
     * then set it to the flag for the given comma separated ids. Id lists longer than
     * 300 characters are updated one row at a time.
     */
    public static boolean updateInfoPrivate(String participantIds, long programId, boolean privateFlag) {
        // An empty id list reports success without running even the reset step.
        if (participantIds == null || participantIds.length() == 0) {
            return true; // Nothing to set!
        }
        SessionState sessionState = Session.getInstance().sessionState;
        // The organisation filter for this update comes from getExpiresSeconds.
        long organizationId = sessionState.getExpiresSeconds();
        int val = 1;
        int flagVal = (privateFlag) ? 1 : 0;

        // Every participant of the program first gets the opposite value, then only the listed ids
        // get the flag. For example, true with ids 4,7 leaves 4 and 7 private and all others not
        // private.
        val = (privateFlag) ? 0 : 1; // Opposite value for all of the program's participants

        // If this reset fails, the listed ids are not touched and false is returned.
        boolean success = TableGateway.executeSql("UPDATE CT_LIVEPARTICIPANT Set IsParticipantInfoPrivate=" + val +
                " WHERE organizationID=" + organizationId + " AND " +
                "ProgramID=" + programId);
        if (success == false) {
            val = 0;
        } else {
            // Lists of up to 300 characters go into a single IN statement.
            if (participantIds.length() <= 300) { // Simple update
                success = TableGateway.executeSql("UPDATE CT_LIVEPARTICIPANT Set IsParticipantInfoPrivate=" + flagVal +
                        " WHERE ParticipantID IN (" + participantIds + ")");
                val = (success) ? 1 : 0;
            } else { // Update each in turn
                // Longer lists are split on commas and updated one id per statement. The loop
                // stops at the first failure, leaving the remaining ids with the reset value, and
                // the method returns false.
                String[] arrPids = participantIds.split(",");
                val = 1;
                for (int i = 0; i < arrPids.length && val == 1; i++) {
                    success = TableGateway.executeSql("UPDATE CT_LIVEPARTICIPANT Set IsParticipantInfoPrivate=" + flagVal +
                            " WHERE ParticipantID=" + arrPids[i]);
                    val = (success) ? 1 : 0;
                }
            }
        }
        return (val != 0);
    }

    public static Vector<ParticipantRow> searchParticipantsByCompany(long programId,
                                                                     String types,
                                                                     String searchParam,
                                                                     String orderBy) {

        // Unlike searchParticipants, the term must match the start of company. "ac" becomes AC%,
        // so ACME matches but PACE does not.
        if (searchParam != null && searchParam.length() != 0) {
            searchParam = searchParam.toUpperCase();
            searchParam = searchParam.replace("'", "''");
            String whereClause = new StringBuffer()
                    .append("( UPPER(company) like'" + searchParam + "%') ")
                    .toString();
            return (ParticipantDao.queryParticipantsWithCondition(programId, types,
                    whereClause, orderBy));
        } else {// No search parameter, return all
            return listParticipantsOrderedBy(programId, types, orderBy);
        }
    }

    public boolean load(long participantId) {
        // A participantId still 0 after loading means no row was found.
        new LiveParticipantTable().setLiveParticipant(this).loadById(participantId);
        return (this.participantId != 0L);
    }

    public static boolean deleteParticipants(String participantIds) {
        if (participantIds == null || participantIds.length() == 0) {
            return true;  // Nothing to delete
        }
        boolean success = false;

        // The result is the success of one DELETE with every id in its IN list.
        if (participantIds.length() <= 300) { // One statement can handle all
            success = TableGateway.executeSql("DELETE FROM CT_LIVEPARTICIPANT WHERE ParticipantID IN (" + participantIds + ")");
        } else if (participantIds.split(",").length > 0) {
            // Longer id lists are not deleted here and are reported as not deleted
        }
        return (success);
    }

    public static long[] listParticipantIds(long programId) {
        // If queryRows returns null the result is {0}, while an empty result set gives an empty
        // array. A null id leaves 0 in its slot.
        long[] ret = new long[]{0};
        String query = "SELECT ParticipantID FROM CT_LIVEPARTICIPANT " +
                "WHERE ProgramID=" + programId +
                " ORDER BY ParticipantID";
        KeyValue[][] rowSet = TableGateway.queryRows(query);
        if (rowSet != null) {
            ret = new long[rowSet.length];
            for (int i = 0; i < rowSet.length; i++) {
                if (rowSet[i][0].value != null) {
                    ret[i] = Long.parseLong(rowSet[i][0].value.toString());
                }
            }
        }
        return (ret);
    }

    public static Vector<ParticipantRow> queryParticipantsWithCondition(long programId, String attendanceTypes,
                                                                        String condition, String orderBy) {
        // The condition is joined after TYPE IN with AND, so it must be a complete boolean
        // expression, like the parenthesised ones the search helpers build.
        String query = "SELECT participantID, LastName FROM CT_LIVEPARTICIPANT " +
                "WHERE ProgramID=" + programId +
                " AND TYPE IN (" + attendanceTypes + ") AND " + condition +
                " ORDER BY UPPER(" + orderBy + ")";
        return queryParticipants(query);
    }


    public static boolean excludeFromAllParticipants(long programId) {
        boolean result = false;
        // This marks every row of the program. removeExcludedParticipants later deletes the rows
        // of that program still carrying the mark.
        String query = "UPDATE CT_LIVEPARTICIPANT set NotIncludedInAllParticipants=1 where programID=" + programId;
        result = TableGateway.executeSql(query);
        return result;
    }

    public static boolean removeExcludedParticipants(long programId) {
        boolean result = false;
        // Only rows still marked, within this program, are deleted.
        String query = "DELETE FROM CT_LIVEPARTICIPANT WHERE NotIncludedInAllParticipants=1 AND ProgramID=" + programId;
        result = TableGateway.executeSql(query);
        return result;
    }
    public String emailList;
}
