/*
 * Refreshes participant data for one program id on a background thread. It takes a WiFi lock and
 * parses ParticipantsControl.xml with RevisionParser. It then refreshes the PARTICIPANTS and
 * PARTICIPANTS_PRIVACY sections, each downloaded only when its stored revision is behind the
 * latest. A progress dialog is shown only when fewer than 10 participants were stored at
 * construction time, and the listener gets code 0, 1 or 2 as the content task uses.
 */
package com.welvelia.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.welvelia.activities.common.OnSynchDoneListener;
import com.welvelia.content.db.ContentRevision;
import com.welvelia.content.db.DateUtils2;
import com.welvelia.content.db.ParticipantDao;
import com.welvelia.database.tables.RevisionControlTable;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.TrackingRecord;
import com.welvelia.utilities.xml.XmlFeedLoader;
import com.welvelia.utilities.xml.XmlParserFactory;
import com.welvelia.xml.ParticipantListParser;
import com.welvelia.xml.ParticipantsParser;
import com.welvelia.xml.RevisionParser;
import com.welvelia.xml.SyncResponseHandler;
import com.welvelia.xml.XmlValueHandler;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ParticipantsRefreshTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = ParticipantsRefreshTask.class.getSimpleName();
	private Context context;
	private OnSynchDoneListener listener = null;
	private long lastSyncTime; // passed in on the constructor.
	private XmlFeedLoader xmlParser;
	private SourceUrlBuilder requestBuilder;
	private ContentRevision dataStore;
	private boolean succeeded = false;
	private String errorMessage = null;
	private boolean revisionsUpdated = false;
	private boolean showProgress = false;
	private ProgressDialog progressDialog;
	private WifiManager.WifiLock wifiLock;
	private WifiManager wifiManager;
	/**
	 * Static, so it holds the id given to the most recently constructed task and is shared with
	 * any caller of getProgramId.
	 */
	private static long programId;

	// Process States
	private int processState;

	public static long getProgramId() {
		return programId;

	}

	public ParticipantsRefreshTask(Context context, OnSynchDoneListener listener, long lastSyncTime, long participantId) {
		this.context = context;
		this.listener = listener;
		// The participantId argument becomes the program id used for both sections.
		ParticipantsRefreshTask.programId = participantId;
		this.lastSyncTime = lastSyncTime;
		Log.i(TAG,"Refresh participants for programID:"+ParticipantsRefreshTask.programId); 	
		this.xmlParser = XmlParserFactory.create(XmlParserFactory.ParserType.ANDROID_SAX);
		this.requestBuilder = new SourceUrlBuilder();
		this.requestBuilder.flatPaths = true;
		this.dataStore = new ContentRevision();
		// Decided once here, so the dialog choice does not change during the run.
		this.showProgress =  (ParticipantDao.countParticipants() < 10 )
				;

	}

	/**
	 * Unlike the content task there is no refresh-all override: a section is fetched only when
	 * current is below latest, and the revision advances only when the handler reports finished.
	 */
	public void refreshSection(String sectionName, long lastSyncTime, long participantId, XmlValueHandler handler)
			throws IOException, ParserConfigurationException, SAXException {

		this.dataStore.setRevision(sectionName, lastSyncTime, participantId);
		this.dataStore.loadRevisions();
		TrackingRecord rev = this.dataStore;

		if (rev == null) {
			Log.e(TAG, "Error - " + sectionName + " No Revision Control Row");
		} else {
			if (rev.currentRevisionNumber < rev.latestRevisionNumber) {

				// The plain file name is used, without language or refresh-all variants.
				String fn2 = this.dataStore.getSimpleFileName();
				Log.i(TAG, "Parse:" + fn2);
				this.xmlParser.parse(
						this.requestBuilder.getSourceUrl(fn2, lastSyncTime, participantId),
						handler, this.context);

				if (handler.isFinished()) {
					Log.i(TAG, "Update Revsion numbers:" + rev.componentName + " Cur:" + rev.currentRevisionNumber + "  latest:"
							+ rev.latestRevisionNumber + " ID" + rev.revisionControlId);
					rev.currentRevisionNumber = rev.latestRevisionNumber;
					rev.lastUpdatedDateTime = DateUtils2.nowIso();
					RevisionControlTable revTable = new RevisionControlTable();
					revTable.saveOrUpdate(rev);

					this.revisionsUpdated = true;
				}
			}
		}
	}

	protected Void runInBackground(Void... nothings) {

		try {
			// The system service is looked up on the given context directly.
			this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
			this.wifiLock = this.wifiManager.createWifiLock("Locking Wifi For refresh");
			this.wifiLock.acquire();
		} catch (Exception e) {
			Log.e(TAG, "Exception for process state:" + this.processState + ":" + e.getLocalizedMessage());
			// This path records the error; onSyncFinished reports it to the listener with code 0.
			this.errorMessage = e.getLocalizedMessage();
			this.wifiLock = null;
			return null;
		}

		this.processState = 0;
		this.refreshParticipants();
		return null;
	}

	/**
	 * Runs on the UI thread and dismisses the dialog only when onPreExecute showed it.
	 */
	protected void onSyncFinished(Void result) {
		if (showProgress) this.progressDialog.dismiss();
		this.progressDialog = null;
		// 0 means no lock and nothing ran, 2 means a section revision advanced, 1 means nothing
		// advanced; the error message may be set in any case.
		this.listener.onSynchDone(this.wifiLock == null ? 0 : this.revisionsUpdated ? 2 : 1, this.errorMessage);
	}

	public void refreshParticipants() {

		// States run in order: control feed, participants list, then privacy.
		while (this.processState <= 2) {

			try {
				switch (this.processState) {
				case 0:
				/* Run Control first */
					Log.e(TAG, "Control");
					// The shared counter is reset before the control feed is parsed, as the
					// content refresh also does.
					SyncResponseHandler.revisionCounter = 1;
					this.xmlParser.parse(this.requestBuilder.getSourceUrl("ParticipantsControl.xml", this.lastSyncTime),
							(new RevisionParser(this.context)), this.context);
					break;
				case 1:
					Log.e(TAG, "Particpants:" + ParticipantsRefreshTask.programId);

					refreshSection("PARTICIPANTS", this.lastSyncTime, ParticipantsRefreshTask.programId,
							new ParticipantListParser(this.context, ParticipantsRefreshTask.programId));
					break;
				case 2:
					Log.e(TAG, "Privacy:" + ParticipantsRefreshTask.programId);

					refreshSection("PARTICIPANTS_PRIVACY", this.lastSyncTime, ParticipantsRefreshTask.programId,
							new ParticipantsParser(this.context, ParticipantsRefreshTask.programId));

				}
			} catch (Exception e) {
				// A failure stops the remaining states, but a section already saved keeps its new
				// revision.
				Log.e(TAG, "Exception for process state:" + this.processState + ":" + e.getLocalizedMessage());
				this.succeeded = false;
				this.errorMessage = e.getLocalizedMessage();
				/* Force this task to EXIT */
				return;
			}

			this.processState++;

		}

		this.succeeded = true; /* completed */
	}

	@Override
	protected Void doInBackground(Void... nothings) {
		return this.runInBackground(nothings);
	}

	@Override
	protected void onPostExecute(Void result) {
		this.onSyncFinished(result);
	}

	@Override
	protected void onPreExecute() {
		if (this.showProgress){
		this.progressDialog = new ProgressDialog(this.context, R.style.ProgressDialog);

		this.progressDialog.setMessage(this.context.getResources().getString(R.string.txtRefreshingParticipants));

		this.progressDialog.show();
		}
	}

	protected void publishUpdate(Void... nothings) {
	}

	@Override
	protected void onProgressUpdate(Void... nothings) {
		this.publishUpdate(nothings);
	}
}
