/*
 * Queries a program's activities from the local SQLite tables and loads one activity into this
 * object through ActivityWriter. findActivityIds and findActivityTags build their SQL from the
 * same effective-date, inactive-window and weekday filters, and use dayOfWeekMask to test today's
 * bit in the recurring-days column. Each then filters the returned rows again in Java.
 * findActivityIds keeps an id when the row's comma-separated tags hold the second filter value and
 * the row is either not private or its public reference matches one of the caller's group ids.
 * findActivityTags gathers the distinct tags, compared case-insensitively, from the matching rows.
 */
package com.welvelia.content.db;

import android.util.Log;

import com.welvelia.database.tables.ActivityWriter;
import com.welvelia.model.ProgramItem;
import com.welvelia.model.Session;
import com.welvelia.utilities.KeyValue;
import com.welvelia.database.tables.TableGateway;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

public class ActivityQuery extends ProgramItem {
	private static final String LOG_TAG = ActivityQuery.class.getSimpleName();

	// Constructors.
	public ActivityQuery() {
		super();
	}

	/**
	 * Loads at construction and discards the boolean from load, so callers check the id field to
	 * learn whether a row was found.
	 */
	public ActivityQuery(long activityId) {
		load(activityId);
	}
	
    /**
     * Returns today's bit in the recurring-days column, whose name orders the days Sunday to
     * Saturday: Sunday is 0x40 and Saturday is 0x01. On a Wednesday the result is 0x08, so a
     * stored 0x2A (Monday 0x20, Wednesday 0x08, Friday 0x02) passes the SQL test 0x2A & 0x08 <> 0.
     */
    public static int dayOfWeekMask() {
    	int result = 0;
    	
    	// Calendar.getInstance uses the device's default time zone, which matches the 'localtime'
    	// dates in the SQL.
    	int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    	switch(dayOfWeek) {
   		   case Calendar.MONDAY: result = 0x20; break;
   		   case Calendar.TUESDAY: result = 0x10; break;
           case Calendar.WEDNESDAY: result = 0x08; break;
           case Calendar.THURSDAY: result = 0x04; break;
           case Calendar.FRIDAY: result = 0x02; break;
           case Calendar.SATURDAY: result = 0x01; break;
           case Calendar.SUNDAY: result = 0x40; break;
    	}
    	return result;
    }
    
	/**
	 * tag is a substring match done in SQL, and sortOrder is a second tag matched exactly against
	 * the split tags. objectId 0 turns off the object filter, and a null groupIds drops every
	 * private row. The result is never null and is ordered by activity date, then start time.
	 */
	public Vector<Long> findActivityIds(long programId, String tag, String sortOrder,
									    boolean todayOnly, boolean checkVisible, String[] groupIds, long objectId) {
		Vector<Long> activityIds = new Vector<Long>();

		Session session = Session.getInstance();
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT A.ActivityID, A.Tags, A.isPrivate, A.PublicReference FROM CM_ACTIVITY AS A INNER JOIN CM_PROGRAM_CM_ACTIVITY AS P ON (A.ActivityID=P.ActivityID)");
		// The organization filter value comes from the session state's getExpiresIn, as in the
		// other organization-scoped queries in this package.
		sql.append(" WHERE A.OrganizationID=" + session.sessionState.getExpiresIn() + " AND P.PROGRAMID=" + programId);
		
		// Filter tags and trigger dates...
		sql.append(" AND (A.EffectiveFromDate is NULL OR date(A.EffectiveFromDate) <= date('now', 'localtime')) AND (A.EffectiveToDate is NULL OR date(A.EffectiveToDate) >= date('now', 'localtime'))");
		// A row passes when it has no inactive window, when the window starts after today, or when
		// it ended before today. A row with only InactiveFromDate set in the past stays out.
		sql.append(" AND ((A.InactiveFromDate is NULL AND A.InactiveToDate is NULL) OR (A.InactiveFromDate is not NULL AND date(A.InactiveFromDate) > date('now', 'localtime')) OR (A.InactiveToDate is not NULL AND date(A.InactiveToDate) < date('now', 'localtime')))");
		// A null or 0 value means every day; otherwise today's bit from dayOfWeekMask must be set.
		sql.append(" AND (A.RecurringDays_SMTWTFS is NULL OR A.RecurringDays_SMTWTFS=0 OR (A.RecurringDays_SMTWTFS & " + dayOfWeekMask() + ") <> 0)");
		
		if (tag!=null) {
			// Single quotes are doubled so the tag stays inside the SQL literal. The match is by
			// substring, so "run" also matches "running".
			sql.append(" AND A.Tags like '%%%" + tag.replace("'", "''") + "%%'");
		}

		if (objectId != 0) {
		    // Zero means no object filter.
		    sql.append(" AND A.ObjectID=" + objectId + " ");
		}
		
		// Check for only visible activities.
		if (checkVisible) {
			sql.append(" AND A.Selected = 1");
		}

		if (todayOnly) {
			// Activities with no date count as today's.
			sql.append(" AND (A.ActivityDate is NULL OR date(ActivityDate) = date('now', 'localtime')) ");
		}

		sql.append(" ORDER BY A.activityDate, A.startTime");
		KeyValue[][] activityRows = TableGateway.queryRows(sql.toString());
		if ((activityRows != null) && (activityRows.length > 0)) {
			for (int i = 0; i < activityRows.length; i++) {
				String tags = activityRows[i][1].value==null?null:activityRows[i][1].value.toString();
				// Only the text "1", in any case, marks a row as private; this value is read
				// without a null check.
				boolean isPrivate = activityRows[i][2].value.toString().equalsIgnoreCase("1");
				String publicReference = activityRows[i][3].value==null?null:activityRows[i][3].value.toString();

				// When a second filter tag is given, only keep activities that carry it
				Log.i("ActivityRow", "Tags=" + tags + " Filter1=" + tag + " Filter2:" + sortOrder);
				String[] tagIds = (tags == null) ? null : tags.split(",");
				boolean justSetTagFilter = false;
				// An untagged row passes only when no second filter is given.
				if (tags == null) {
					if (sortOrder == null)
						justSetTagFilter = true;
				}
				else {
					for (int t = 0; t < tagIds.length; t++) {
						// Tags are trimmed and compared case-insensitively, so with sortOrder
						// "Kids" a row tagged "Family, kids" passes. A null sortOrder accepts
						// every tagged row.
						if (sortOrder == null || tagIds[t].trim().equalsIgnoreCase(sortOrder)) {
							justSetTagFilter = true;
							break;
						}
					}
				}
				
				// Filter out private groups if they do not belong to the user's group id list
				if (justSetTagFilter == true) {
					// A private row is kept only when its public reference equals one of the group
					// ids, ignoring case. The break adds the id at most once.
					if (isPrivate == false)
						activityIds.add(new Long(activityRows[i][0].value.toString()));
					else if (publicReference != null && groupIds != null) {
						for (int x = 0; x < groupIds.length; x++) {
							if (publicReference.equalsIgnoreCase(groupIds[x])) {
								activityIds.add(new Long(activityRows[i][0].value.toString()));
								break;
							}
						}
					}
				}
			}
		}	

		Log.i(LOG_TAG, "Number of activities selected:" + activityIds.size());
		return activityIds;
	}

	/**
	 * Rows must contain notTag in the SQL, but notTag itself is dropped from the output, so the
	 * result lists the other tags that appear alongside it. A null notTag lists every tag.
	 */
	public Vector<String> findActivityTags(long programId, String notTag, boolean todayOnly) {
		Vector<String> tags = new Vector<String>();

		Session session = Session.getInstance();
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT tags FROM CM_ACTIVITY AS A INNER JOIN CM_PROGRAM_CM_ACTIVITY AS P ON (A.ActivityID=P.ActivityID)");
		sql.append(" WHERE OrganizationID=" + session.sessionState.getExpiresIn() + " AND P.PROGRAMID=" + programId + " AND A.tags IS NOT NULL");
		if (notTag!=null) {
			// This LIKE narrows the rows to those whose tags contain notTag, with quotes doubled
			// as in findActivityIds.
			sql.append(" AND A.Tags like '%%%" + notTag.replace("'", "''") + "%%'");
		}
		
		// Check trigger state.
		sql.append(" AND (A.EffectiveFromDate is NULL OR date(A.EffectiveFromDate) <= date('now', 'localtime')) AND (A.EffectiveToDate is NULL OR date(A.EffectiveToDate) >= date('now', 'localtime'))");
		sql.append(" AND ((A.InactiveFromDate is NULL AND A.InactiveToDate is NULL) OR (A.InactiveFromDate is not NULL AND date(A.InactiveFromDate) > date('now', 'localtime')) OR (A.InactiveToDate is not NULL AND date(A.InactiveToDate) < date('now', 'localtime')))");
		
		if (todayOnly) {
			sql.append(" AND (A.ActivityDate is NULL OR date(ActivityDate) = date('now', 'localtime')) ");
		}

		// Uses the same weekday filter as findActivityIds. Ordering by the raw tags string sets
		// the order in which new tags are first seen.
		sql.append(" AND (A.RecurringDays_SMTWTFS is NULL OR A.RecurringDays_SMTWTFS=0 OR (A.RecurringDays_SMTWTFS & " + dayOfWeekMask() + ") <> 0) ORDER BY A.tags");
		KeyValue[][] tagRows = TableGateway.queryRows(sql.toString());
		if ((tagRows != null) && (tagRows.length > 0)) {
			for (int i = 0; i < tagRows.length; i++) {
				String tagList = tagRows[i][0].value == null ? null : tagRows[i][0].value.toString();;
                if (tagList != null) {
                    String tagItems[] = tagList.split(",");
                    for (int t = 0; t < tagItems.length; t++) {
                        // Tags are compared after trimming and ignoring case. For notTag "Kids", a
                        // row "Kids, Outdoor" contributes only "Outdoor".
                        if (notTag == null || tagItems[t].trim().equalsIgnoreCase(notTag) == false) {
                            // Is the tag not in the group?
                            String compareTag = tagItems[t].trim();
                            boolean addToGroup = true;
                            // A linear scan dedupes case-insensitively, so the first spelling seen
                            // is the one kept.
                            for (String currentTag : tags) {
                                if (currentTag.equalsIgnoreCase(compareTag)) {
                                    addToGroup = false;
                                    break;
                                }
                            }
                            
                            // Add to group.
                            if (addToGroup == true)
                                tags.add(compareTag);
                        }
                    }
                }
			}
		}	
		return tags;
	}

	/**
	 * ActivityWriter fills this object's fields from the row. A zero activityId afterwards is
	 * taken to mean no row was found.
	 */
	public boolean load(long activityId) {
		ActivityWriter query = new ActivityWriter();
		query.setActivity(this).loadById(activityId);
		
		return (this.activityId != 0);
	}	
    public String background;
    public String date;
    public boolean imported;
    public boolean privacy;
    public String thumbnail;
}
