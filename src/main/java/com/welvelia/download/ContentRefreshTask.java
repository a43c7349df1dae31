/*
 * Runs a full content refresh on a background thread. It takes a WiFi lock and parses the
 * content-control feed, then walks each program id through numbered sections 0 to 20. Each
 * section's XML is downloaded and parsed only when its stored revision is behind the latest or
 * refresh-all is set. Afterwards it may refresh notifications and downloads any assets queued
 * through setPendingAssets. Progress travels as string triples (title, message, count) to the
 * views given to bindViews. onPostExecute releases the lock, removes the progress container, drops
 * its references and reports a result code to the listener.
 */
package com.welvelia.download;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.activities.common.OnSynchDoneListener;
import com.welvelia.activities.live.NotificationQueue;
import com.welvelia.assets.AssetLoader;
import com.welvelia.content.db.ContentRevision;
import com.welvelia.content.db.DateUtils2;
import com.welvelia.content.db.ProgramQueries;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.RevisionControlTable;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.AppConfig;
import com.welvelia.model.TrackingRecord;
import com.welvelia.model.Session;
import com.welvelia.utilities.xml.XmlFeedLoader;
import com.welvelia.utilities.xml.XmlParserFactory;
import com.welvelia.xml.ActivityParser;
import com.welvelia.xml.ArtistXmlParser;
import com.welvelia.xml.BannerXmlParser;
import com.welvelia.xml.ContentParser;
import com.welvelia.xml.EmbeddedContentsHandler;
import com.welvelia.xml.GuideListParser;
import com.welvelia.xml.IBeaconParser;
import com.welvelia.xml.IntroPageParser;
import com.welvelia.xml.LocationParser;
import com.welvelia.xml.MenuHandler;
import com.welvelia.xml.ObjectListParser;
import com.welvelia.xml.PhotoGalleryParser;
import com.welvelia.xml.PlayerParser;
import com.welvelia.xml.ProgramXmlParser;
import com.welvelia.xml.SurveyXmlHandler;
import com.welvelia.xml.SyncResponseHandler;
import com.welvelia.xml.TabBarXmlHandler;
import com.welvelia.xml.TourParser;
import com.welvelia.xml.TrackedObjectParser;
import com.welvelia.xml.XmlValueHandler;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ContentRefreshTask extends AsyncTask<Void, String, Void> {

	private static final String TAG = ContentRefreshTask.class.getSimpleName();

	private Activity activity;
	private OnSynchDoneListener listener = null;
	private long lastSyncTime; // passed in on the constructor.
	private XmlFeedLoader xmlParser;
	private SourceUrlBuilder requestBuilder;
	private ContentRevision dataStore;
	private boolean succeeded = false;
	private String errorMessage = null;
	private boolean revisionsUpdated = false;
	private WifiManager.WifiLock wifiLock;
	private WifiManager wifiManager;
	/**
	 * Lower bound for the progress bar maximum. onPreExecute sets it to 20, the highest section
	 * state, and the asset download phase replaces it with the number of queued assets.
	 */
	private int maxProgress;
	private ViewGroup progressContainer = null;
	private ProgressBar progressBar = null;
	private TextView titleView;
	private TextView messageView;
	private String language;
	private String progressLabel;
	private boolean downloadingAssets;
	private int accentColor;
	/**
	 * Static, so it is shared by every instance. Each constructor clears it, so only
	 * requestLiveRefresh calls made after a task is constructed cause that run to refresh
	 * notifications.
	 */
	private static boolean liveRefreshNeeded;

	// Process States
	private int processState;

	private boolean showProgress = false;
	private boolean isTeamApp = false;
	/**
	 * Static and overwritten for each program the loop visits, so it holds the id of the program
	 * being processed.
	 */
	private static long currentProgramId;
	/**
	 * Zero means every program id is refreshed and program tables are cleared afterwards; any
	 * other value restricts the loop to that id.
	 */
	private long singleProgramId;
	private boolean refreshAll = false;
	private String appType;
	private Vector<Long> programIds;
	private boolean pendingFlag = false;
	/**
	 * Static queue of assets to download after all programs. onPreExecute clears it, so only a
	 * list set after execution starts is downloaded.
	 */
	private static Vector<AssetLoader> pendingAssets;

	public ContentRefreshTask(Activity activity, OnSynchDoneListener listener, long singleProgramId, long lastSyncTime,
			boolean showProgress) {
		this.singleProgramId = singleProgramId;
		this.activity = activity;
		this.showProgress = showProgress;
		this.listener = listener;
		this.lastSyncTime = lastSyncTime;
		liveRefreshNeeded = false;
		xmlParser = XmlParserFactory.create(XmlParserFactory.ParserType.ANDROID_SAX);
		Session session = Session.getInstance();
		this.language = session.query.getLanguage();
		this.appType = session.query.getAppType();
		// Team apps take the players section instead of the tours, objects, tracked objects and
		// artists sections.
		this.isTeamApp = this.appType.equalsIgnoreCase(activity.getResources().getString(R.string.strAppTypeTEAM));
		this.refreshAll = session.query.isRefreshAll(); 
		Log.i(TAG,"Refreshing \"All\":"+this.refreshAll); 
		// -1 is kept when no usable accent colour is configured. Only a seven-character value such
		// as "#RRGGBB" is parsed.
		this.accentColor = -1;
		if (session.query.getAccentColor() != null && session.query.getAccentColor().length() == 7) {
			this.accentColor = Color.parseColor(session.query.getAccentColor());
		}

		this.requestBuilder = new SourceUrlBuilder();
		this.dataStore = new ContentRevision();
	}

	public static void requestLiveRefresh() {
		liveRefreshNeeded = true;
	}

	/**
	 * Loads the revision record for one section of one program into dataStore, then downloads and
	 * parses the section only when it is stale. The parameter progressLabel shadows the field: the
	 * field (program title or null) is sent as the title and the parameter as the message.
	 */
	private void refreshSection(String progressLabel, int revisionCount, String sectionName, long lastSyncTime,
			long programId, XmlValueHandler handler) throws IOException, ParserConfigurationException, SAXException {
		 this.dataStore.setRevision(sectionName, lastSyncTime, programId);
		 this.dataStore.loadRevisions();
		 // The record is the dataStore object itself, so the fields written below are what
		 // saveOrUpdate stores.
		 TrackingRecord rev = this.dataStore;

		// The count is the state plus one, e.g. state 3 moves the bar to 4 of 20. A blank message
		// is shown until the section is known to be stale.
		this.publishProgress(new String[] { this.progressLabel, " ", Integer.toString(revisionCount + 1) });

		if (rev == null) {
			Log.e(TAG, "Error - " + sectionName + " No Revision Control Row");
		} else {
			Log.i(TAG, "Refresh:" + sectionName);
			// refreshAll forces a download even when the revisions already match.
			if (rev.currentRevisionNumber < rev.latestRevisionNumber || refreshAll) {
				this.publishProgress(new String[] { this.progressLabel, progressLabel,
						Integer.toString(revisionCount + 1) });
				// The file name depends on refreshAll and the language read in the constructor.
				String fn2 = this.dataStore.getFileName(this.refreshAll, this.language);
				Log.i(TAG, "Parse:" + fn2);
				this.xmlParser.parse(this.requestBuilder.getSourceUrl(fn2, lastSyncTime, programId), handler,
						activity);
				// If the handler did not finish, the revision is left behind, so the next run
				// tries the section again.
				if (handler.isFinished()) {
					Log.i(TAG, "Update Revision numbers:" + rev.componentName + " Cur:" + rev.currentRevisionNumber + "  latest:"
							+ rev.latestRevisionNumber + " ID" + rev.revisionControlId);
					// E.g. current 3 and latest 5 becomes 5/5, so later runs skip the section
					// until the latest revision rises.
					rev.currentRevisionNumber = rev.latestRevisionNumber;
					rev.lastUpdatedDateTime = DateUtils2.nowIso();
					RevisionControlTable revTable = new RevisionControlTable();
					revTable.saveOrUpdate(rev);

					this.revisionsUpdated = true;
				}
			} else {
				// An up-to-date PROGRAM section still marks the program as refreshed.
				if (sectionName.equalsIgnoreCase("PROGRAM")) {
					ProgramQueries.setRefreshedByCs(programId);
				}
			}
		}
	}

	/**
	 * Replaces the shared queue; its items are downloaded at the end of refreshPrograms.
	 */
	public static void setPendingAssets(Vector<AssetLoader> assets) {
		ContentRefreshTask.pendingAssets = assets;
	}

	/**
	 * Builds ContentControl_<appType>_<language>.xml and parses it with SyncResponseHandler. Any
	 * exception records its message and returns false, and runInBackground then skips every
	 * program section.
	 */
	private boolean refreshContentControl() {
		boolean refreshedOk = true;
		Log.i(TAG, "Refresh revision control");
		try {
			StringBuilder controlFile = new StringBuilder();
			controlFile.append("ContentControl_");
			controlFile.append(this.appType);
			controlFile.append("_");
			controlFile.append(this.language);
			controlFile.append(".xml");
			this.xmlParser.parse(this.requestBuilder.getSourceUrl(controlFile.toString(), this.lastSyncTime),
					(new SyncResponseHandler(this.activity)), this.activity);
		} catch (Exception e) {
			Log.e(TAG, "Exception for Content Control Refresh:" + e.getLocalizedMessage());
			refreshedOk = false;
			this.errorMessage = e.getLocalizedMessage();
		}
		return refreshedOk;
	}

	/**
	 * Returns early when the WiFi lock cannot be taken; onSyncFinished then reports 0 with the
	 * error to the listener on the UI thread.
	 */
	protected Void runInBackground(Void... nothings) {
		// The lock is created from the application context. onSyncFinished later releases it only
		// if it is still held.
		try {
			this.wifiManager = (WifiManager) this.activity.getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
			this.wifiLock = this.wifiManager.createWifiLock("Locking Wifi For refresh");
			this.wifiLock.acquire();
		} catch (Exception e) {
			Log.e(TAG, "Exception for process state:" + this.processState + ":" + e.getLocalizedMessage());
			this.errorMessage = e.getLocalizedMessage();
			this.wifiLock = null;
			return null;
		}

		// The shared counter is reset to 1 before the control feed is parsed.
		SyncResponseHandler.revisionCounter = 1;
		if (refreshContentControl()) {
			ProgramXmlParser.initDefaults();
			// The program ids are read only after the control feed has been parsed.
			programIds = ContentRevision.getProgramIds();
			refreshPrograms();
		}
		return null;
	}

	/**
	 * Must be called before execute when showProgress is true, because onPreExecute uses these
	 * views without null checks; updateProgress ignores updates while any of them is null.
	 */
	public void bindViews(ViewGroup progressContainer, ProgressBar progressBar, TextView titleView, TextView message) {
		this.progressContainer = progressContainer;
		this.progressBar = progressBar;
		this.titleView = titleView;
		this.messageView = message;
	}

	/**
	 * Runs on the UI thread after the background work, whether it succeeded or not; the last
	 * refresh time is updated even after a failure.
	 */
	protected void onSyncFinished(Void result) {
		if (this.wifiLock != null && this.wifiLock.isHeld())
			this.wifiLock.release();
		SystemSettings.updateLastRefreshTime();
		if (this.progressContainer != null) {
			ViewGroup parent = (ViewGroup) this.progressContainer.getParent();
			if (null != parent)
				parent.removeView(this.progressContainer);
			progressContainer = null;
		}

		// References are dropped here, so the task cannot be reused once it has finished.
		this.xmlParser = null;
		this.requestBuilder = null;
		this.dataStore = null;
		this.activity = null;

		// Result codes: 0 means no WiFi lock was taken and nothing ran, 2 means at least one section
		// revision advanced, 1 means the run finished with no section updated. errorMessage may be
		// non-null in either case.
		this.listener.onSynchDone(this.wifiLock == null ? 0 : this.revisionsUpdated ? 2 : 1, this.errorMessage);
		this.listener = null;
	}

	/**
	 * bucket holds title, message and a decimal count; updates are ignored until the three views
	 * are bound.
	 */
	protected void updateProgress(String... bucket) {
		if (this.titleView == null || this.messageView == null || this.progressBar == null)
			return;
		// A null title, sent when only one program is refreshed, shows the default refreshing
		// text.
		if (bucket[0] == null)
			this.titleView.setText(R.string.txtRefreshingMain);
		else
			this.titleView.setText(bucket[0]);
		
		this.messageView.setText(bucket[1]);
		// During asset downloads the message is a file name, shown small and left-aligned.
		if (this.downloadingAssets) {
			this.messageView.setTextSize(8);
			messageView.setGravity(Gravity.LEFT);
		}
		// The bar maximum is the larger of the count and maxProgress, e.g. count 3 with
		// maxProgress 20 gives 3 of 20, and asset 5 of 12 gives 5 of 12.
		int progressMax = Integer.parseInt(bucket[2]);
		this.progressBar.setMax(progressMax > this.maxProgress ? progressMax : this.maxProgress);
		this.progressBar.setProgress(progressMax);
	}

	/**
	 * For each program id runs states 0 to 20, one section per state, and the switch may move
	 * processState forward. Then it clears program tables when all programs were refreshed,
	 * refreshes notifications if requested and downloads queued assets.
	 */
	public void refreshPrograms() {

		Enumeration<Long> e = programIds.elements();
		Log.i(TAG, "Refresh:" + programIds.size() + " programs");

		while (e.hasMoreElements()) {
			ContentRefreshTask.currentProgramId = (long) e.nextElement();
			if (singleProgramId == 0 || ContentRefreshTask.currentProgramId == singleProgramId) {
				this.processState = 0;
				// The label is reset for each program, so each program's title is looked up once.
				this.progressLabel = null;
				while (this.processState <= 20) {
					Log.i(TAG, "Refresh Process state:" + this.processState);
					// Program titles are shown only when more than one program exists.
					if (this.programIds.size() > 1 && this.progressLabel == null) {
						AppConfig prog = new ProgramQueries(ContentRefreshTask.currentProgramId);
						if (prog != null) {
							this.progressLabel = prog.title;
						}
					}

					try {
						switch (this.processState) {
						case 0:
							refreshSection("Summary", this.processState, "PROGRAM", this.lastSyncTime,
									ContentRefreshTask.currentProgramId, new ProgramXmlParser(0, this.activity));
							break;
						case 1:
							refreshSection("Introductory Pages", this.processState, "INTROPAGES", this.lastSyncTime,
									ContentRefreshTask.currentProgramId, new IntroPageParser(this.activity));
							break;
						case 2:
							refreshSection("Introductory Page Content", this.processState, "INTROPAGES_HTMLPAGES",
									this.lastSyncTime, ContentRefreshTask.currentProgramId,
									new ContentParser(this.activity));
							break;
						case 3:
							refreshSection("Tabbars", this.processState, "TABBARS", this.lastSyncTime,
									ContentRefreshTask.currentProgramId, new TabBarXmlHandler(this.activity));
							break;
						case 4:
							refreshSection("Guides", this.processState, "GUIDES", this.lastSyncTime,
									ContentRefreshTask.currentProgramId, new GuideListParser(this.activity));
							break;
						case 5:
							refreshSection("Guide Content", this.processState, "GUIDES_HTMLPAGES", this.lastSyncTime,
									ContentRefreshTask.currentProgramId, new ContentParser(this.activity));
							break;
						case 6:
							refreshSection("Locations", this.processState, "LOCATIONS", this.lastSyncTime,
									ContentRefreshTask.currentProgramId, new LocationParser(this.activity));
							break;
						case 7:
							// For team apps, states 7 to 11 each add one and fall through,
							// reaching case 12 with processState 12. The players section then runs
							// and the loop moves on to 13.
							if (!this.isTeamApp) {
								refreshSection("Tours", this.processState, "TOURS", this.lastSyncTime,
										ContentRefreshTask.currentProgramId, new TourParser(this.activity));
								break;
							}
							this.processState++;
							// team apps fall through to the players section
						case 8:
							if (!this.isTeamApp) {
								refreshSection("Objects", this.processState, "OBJECTS", this.lastSyncTime,
										ContentRefreshTask.currentProgramId, new ObjectListParser(this.activity));
								break;
							}
							this.processState++;
						case 9:
							if (!this.isTeamApp) {
								refreshSection("Object Content", this.processState, "OBJECTS_HTMLPAGES",
										this.lastSyncTime, ContentRefreshTask.currentProgramId, new ContentParser(
												this.activity));
								break;
							}
							this.processState++;
						case 10:
							if (!this.isTeamApp) {
								refreshSection("Tracked Objects", this.processState, "TRACKEDOBJECTS",
										this.lastSyncTime, ContentRefreshTask.currentProgramId,
										new TrackedObjectParser(this.activity));
								break;
							}
							this.processState++;

						case 11:
							if (!this.isTeamApp) {
								refreshSection("Artist", this.processState, "ARTISTS", this.lastSyncTime,
										ContentRefreshTask.currentProgramId, new ArtistXmlParser(this.activity));
								break;
							}
							this.processState++;

						case 12:
							if (this.isTeamApp) {
								refreshSection("Players", this.processState, "PLAYERS", this.lastSyncTime,
										ContentRefreshTask.currentProgramId, new PlayerParser(this.activity));
								break;
							}
							this.processState++;
							// other apps skip the players section and go on to the menu items
						case 13:
							refreshSection("Menu Items", this.processState, "GPMENUITEMS", this.lastSyncTime,
									ContentRefreshTask.currentProgramId, new MenuHandler(this.activity));
							break;
						case 14:
							refreshSection("Menu Item Content", this.processState, "GPMENUITEMS_HTMLPAGES",
									this.lastSyncTime, ContentRefreshTask.currentProgramId,
									new ContentParser(this.activity));
							break;
						case 15:
							refreshSection("Banners", this.processState, "BANNERS", this.lastSyncTime,
									ContentRefreshTask.currentProgramId, new BannerXmlParser(this.activity));
							break;
						case 16:
							refreshSection("Surveys", this.processState, "SURVEYS", this.lastSyncTime,
									ContentRefreshTask.currentProgramId, new SurveyXmlHandler(this.activity));
							break;
						case 17:
							refreshSection("Photo Galleries", this.processState, "PHOTOGALLERYIMAGES",
									this.lastSyncTime, ContentRefreshTask.currentProgramId, new PhotoGalleryParser(
											this.activity, ContentRefreshTask.currentProgramId));
							break;
						case 18:
							refreshSection("Activities", this.processState, "ACTIVITIES", this.lastSyncTime,
									ContentRefreshTask.currentProgramId, new ActivityParser(this.activity));
							break;
						case 19:
							refreshSection("iBeacons", this.processState, "IBEACONS", this.lastSyncTime,
									ContentRefreshTask.currentProgramId, new IBeaconParser(this.activity));
							break;

						
						case 20:
							// When refresh type is 1 the embedded content section runs. Otherwise
							// the extra increment plus the one below give 22, which ends the loop
							// either way.
							if (SystemSettings.getRefreshType() == 1)
							{
								refreshSection("Images, audio, movies and other", this.processState, "EMBEDDED_CONTENT",
										this.lastSyncTime, ContentRefreshTask.currentProgramId,
										new EmbeddedContentsHandler(this.activity));
							}
							else this.processState++;;
							break;
						}
						
					} catch (Exception ex) {
						// Any failure abandons every remaining section and program, as well as the
						// table clearing, the notification refresh and the asset downloads.
						// Revisions already saved stay saved.
						Log.e(TAG, "Exception for process state:" + this.processState + ":" + ex.getLocalizedMessage());
						this.succeeded = false;
						this.errorMessage = ex.getLocalizedMessage();
						/* Force this task to EXIT */
						return;
					}
					
					/*
					 * Programs with both a load time and an end date skip
					 * ahead to the iBeacons section.
					 */
					
					if (this.processState == 0 && this.singleProgramId == 0) {
						// Only after state 0 in all-programs mode: setting 18 and then adding one
						// makes iBeacons (19) the next section, followed by 20.
						ProgramQueries pg = new ProgramQueries(ContentRefreshTask.currentProgramId);
						if (pg.programId != 0 && pg.endDate != 0) {
							this.processState=18;
						}
					}

					this.processState++;
				}
			}
		}
		
		// In single-program mode the program tables are left as they are.
		if (this.singleProgramId==0) ProgramXmlParser.clearProgramTables();
		
		if (ContentRefreshTask.liveRefreshNeeded) {
			(new NotificationQueue(this.activity)).refreshNotifications();
		}
		
		// The bar switches to asset counting: maxProgress becomes the queue size and each step
		// shows the asset's file name.
		if (pendingAssets != null && pendingAssets.size() > 0) {
			int s = ContentRefreshTask.pendingAssets.size();
			Log.e(TAG, "Need to download " + s + " cloud assets");
			Iterator<AssetLoader> iter = ContentRefreshTask.pendingAssets.iterator();
			maxProgress = ContentRefreshTask.pendingAssets.size();
			int counter = 0;
			FileDownloader downloader = new FileDownloader();
			downloadingAssets = true;
			while (iter.hasNext()) {
				AssetLoader item = iter.next();
				counter++;
				this.progressLabel = "Downloading " + counter + "/" + s + " assets";
				this.publishProgress(new String[] { this.progressLabel, item.getCurrentFileName(),
						Integer.toString(counter) });
				downloader.download(item.getCurrentUrl(), item.getAssetType(), null);
			}
		}

		// Reached only when no section threw.
		this.succeeded = true; /* completed */

	}

	@Override
	protected Void doInBackground(Void... nothings) {
		return runInBackground(nothings);
	}

	@Override
	protected void onPostExecute(Void result) {
		onSyncFinished(result);
	}

	@Override
	protected void onPreExecute() {
		ContentRefreshTask.pendingAssets = null;
		this.maxProgress = 20;
		if (this.showProgress) {
			this.titleView.setTextColor(this.accentColor);
			this.titleView.setText(R.string.txtRefreshingMain);
			this.messageView.setTextColor(this.accentColor);
			this.messageView.setText(" ");
			this.messageView.setSingleLine();
			this.progressBar.setMax(this.maxProgress);
			this.progressBar.setProgress(0);
		}
	}

	@Override
	protected void onProgressUpdate(String... bucket) {
		this.updateProgress(bucket);
	}
}
