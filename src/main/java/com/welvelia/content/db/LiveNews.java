/*
 * Loads live news items through LiveNewsTable and lists their IDs for the current organization,
 * newest LiveDateTime first, optionally limited to one banner. markCancelled sets the ID,
 * organization and status, then saves through LiveNewsTable.saveOrUpdate.
 */
package com.welvelia.content.db;

import android.content.Context;

import com.welvelia.database.tables.LiveNewsTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.Schedule;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

public class LiveNews extends Schedule {
	private static final String TAG = LiveNews.class.getSimpleName();

	public LiveNews() {
		super();
	}

	public LiveNews(long liveNewsID) {
		loadLiveNews(liveNewsID);
	}

	public static Vector<Long> getAllLiveNewsIds() {
		// A banner ID of 0 turns off the banner filter, so every item of the organization is
		// listed.
		return getLiveNewsIds(0);
	}

	public static Vector<Long> getLiveNewsIds(long bannerID) {
		Vector<Long> livenewsIds = new Vector<Long>(); 
		SessionState state = Session.getInstance().sessionState;
		String sql = "SELECT LiveNewsID FROM CT_LIVENEWS Where OrganizationID=" + state.getExpiresIn()
				+ ((bannerID != 0)? " AND BannerID=" + bannerID : "")
				+ " ORDER BY LiveDateTime DESC";
		KeyValue rows[][] = TableGateway.queryRows(sql);
		if(rows != null) {
			for(int i=0; i < rows.length; i++) {
				if( rows[i][0].value != null)
					livenewsIds.add(new Long(rows[i][0].value.toString()));
			}
		}	
		return livenewsIds;
	}	

	/**
	 * Only the ID, organization and status are set here. Any other field values already held by
	 * the instance are passed to saveOrUpdate as they are.
	 */
	public void markCancelled(long livenewsID, long orgID, Context ctx) {
		liveNewsId = livenewsID;
		organizationId = orgID;
		status = "Cancelled";
		LiveNewsTable lt = new LiveNewsTable();
		lt.saveOrUpdate(this);
	}

	public boolean loadLiveNews(long livenewsID) {
		LiveNewsTable lt = new LiveNewsTable();

		lt.setLiveNews(this).loadById(livenewsID);
		// Success means liveNewsId is non-zero after the load.
		return liveNewsId != 0;
	}	
    public int guideId;
    public boolean registered;
    public boolean requiresRegistration;
    public String status;
}
