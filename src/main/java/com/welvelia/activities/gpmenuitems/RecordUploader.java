/*
 * Uploads each selected pending capture record in turn while a dialog and a bottom progress popup
 * show progress. A record goes through up to three steps: the movie file, then the image (the
 * movie's thumbnail or the photo), then an info post with comments, location and category. Each
 * step's FileUploadTask, or the info thread, reports to this object's onSynchDone. That method
 * advances the step, marks the record uploaded after step 2 and moves on to the next record. The
 * outer listener gets 0 with a message on failure or an empty list, and 2 once every record is
 * done.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.OnSynchDoneListener;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.live.ImageLiveSender;
import com.welvelia.content.db.PhotoMovieCaptureDao;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.MediaRecord2;
import com.welvelia.edgellhtf.R;
import com.welvelia.net.FileUploadTask;

import java.io.File;
import java.util.Vector;

public class RecordUploader implements OnSynchDoneListener {
	private static final String TAG = RecordUploader.class.getSimpleName();
	private OnSynchDoneListener listener;
	
	private PopupWindow progressPopup;
	private Vector<MediaRecord2> records;
	/**
	 * recordIndex picks the entry in records, and stepIndex is the step within that record, 0 to
	 * 2, reset to 0 for each record.
	 */
	private int recordIndex=0;
	private int stepIndex=0;
	private PhotoMovieCaptureDao repository;
	private AlertDialog.Builder menu;
	private Activity activity;
	private AlertDialog dialog;
	private FileUploadTask uploadTask;
	private long sessionId;
	private String title;
	private String uploadFolder;
	private long uploadId;
	private MediaRecord2 currentRecord;
	private ProgressBar progressBar;
	private RelativeLayout.LayoutParams layoutParams;
	private TextView titleText;
	private TextView descriptionText;
	
	public RecordUploader(OnSynchDoneListener listener,Activity activity,String sActivityTitle,long sessionId,long lUploadId )
	{
		this.listener = listener;
		this.title = sActivityTitle;
		repository = new PhotoMovieCaptureDao();
		this.activity = activity;
		this.sessionId = sessionId;
		uploadId = lUploadId;
		uploadFolder = uploadFolderFor(uploadId);
	}
	
	private String uploadFolderFor(long lUploadId)
	{
		String u = SystemSettings.getUploadServerUrl();
		// Uses the upload server URL if it has at least 5 characters; otherwise it builds a path
		// under the dynamic content server. Either way the upload id ends the path, so id 42 gives
		// a folder ending in "/42/". The uploadId field is read, and the constructor assigns it
		// before the call, so it equals the argument.
		if (u == null || u.length() < 5)
			u = SystemSettings.getDynamicContentServerUrl()+"/ContentServices/Upload/"+uploadId+"/";
		else 
			u+="/"+uploadId+"/";
		
		return u;
	}
	
	private void showDialog(String sTitle,String sMessage)
	{
		// Replaces any dialog shown earlier; menu becomes non-null only once a first call has also
		// set dialog.
		if (menu != null) dialog.dismiss();
		
		menu = new AlertDialog.Builder(activity);
		menu.setIcon(R.drawable.android_app_icon);
		menu.setTitle(sTitle);
		
		menu.setMessage(sMessage);
		
		dialog = menu.create();
		dialog.show();
	}
	
	private void uploadCurrentStep()
	{
		// Assumes records is not empty and recordIndex is in range; start reports an empty list
		// instead of calling this.
		currentRecord = records.elementAt(recordIndex);
		
		// This prefix appears only for batches of more than one record, such as "Record 2 of 3"
		// followed by a newline.
		String currentRecordMessage = records.size() > 1 ? "Record " + (recordIndex+1)+ " of "+records.size() +"\n" : "";
		
		switch (stepIndex) {
		case 0:
			// Photos skip the movie step: stepIndex becomes 1 and control falls through into case
			// 1.
			if (currentRecord.isMovie ) {
				String message = activity.getResources().getString(R.string.strCortinaCamUploadingVideo);
				dialog.setMessage(currentRecordMessage + message);
				uploadTask = new FileUploadTask(this,currentRecord.photoOrMoviePath,uploadFolder,"video/mp4");
				showProgressPopup();
				uploadTask.setViews(progressBar, titleText, descriptionText);
				uploadTask.execute();
				break;
			}
			stepIndex++;
		
		case 1:
			String message = activity.getResources().getString(R.string.strCortinaCamUploadingPhoto);
			dialog.setMessage(currentRecordMessage + message);
			// Movies send their thumbnail here, and photos send the photo itself.
			uploadTask = new FileUploadTask(this, currentRecord.isMovie?currentRecord.thumbnailImagePath:currentRecord.photoOrMoviePath,uploadFolder,"image/jpeg");
			showProgressPopup();
			uploadTask.setViews(progressBar, titleText, descriptionText);
			uploadTask.execute();
			break;
		case 2:
			
			message = activity.getResources().getString(R.string.strCortinaCamUploadingInfo);
			dialog.setMessage(currentRecordMessage + message);
			// Only the file name of the photo or movie path is sent with the info.
			final File file = new File(currentRecord.photoOrMoviePath);
			final ImageLiveSender sender = new ImageLiveSender();
			// The info post runs on a worker thread, then reports back on the UI thread through
			// this object's own onSynchDone(2) so the next record starts.
			new Thread(new Runnable() {
				public void run() {
					final boolean success = sender.sendLiveItem(activity, file.getName(), currentRecord.comments, currentRecord.latitude, currentRecord.longitude,null,sessionId,currentRecord.category);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (success)
								onSynchDone(2, null);
							else {
								dialog.dismiss();
								listener.onSynchDone(0,"Failure posting information");
							}
						}
					});
				}
			}).start();
			break;
		}
	}
	private void showProgressPopup()
	{
		// Each upload step inflates a new popup; onSynchDone dismisses the previous one before the
		// next step runs.
		View popupView = activity.getLayoutInflater().inflate(R.layout.parsing_progress_popup,(ViewGroup)activity.findViewById(R.id.parsingPopup));

		progressPopup = new PopupWindow(popupView,ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP),ScreenDims.dp2px(75),true);		
		progressPopup.setAnimationStyle(android.R.style.Animation_Dialog);		
		progressPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);		

		RelativeLayout mainLayout = (RelativeLayout)popupView.findViewById(R.id.progressMain);
		mainLayout.setBackgroundColor(Color.argb(190,0,0,0));

		progressBar = (ProgressBar)popupView.findViewById(R.id.progressBar);

		int progressBarWidth = 250;
		layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(progressBarWidth), ScreenDims.dp2px(10));
		// Centres the 250 dp bar: if the display width were 360 dip, the left margin would be (360
		// - 250) / 2 = 55 dp.
		layoutParams .setMargins(ScreenDims.dp2px((ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - progressBarWidth) / 2),ScreenDims.dp2px(40), 0, 0);
		progressBar.setLayoutParams(layoutParams);
		progressBar.setProgress(0);

		titleText = (TextView)popupView.findViewById(R.id.titleText);

		titleText.setGravity(Gravity.CENTER_HORIZONTAL);
		titleText.setTextSize(16);
		titleText.setTextColor(Color.WHITE);
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0,ScreenDims.dp2px(15),0,0);
		titleText.setLayoutParams(layoutParams);

		descriptionText = (TextView)popupView.findViewById(R.id.titleDescription);

		descriptionText.setGravity(Gravity.CENTER_HORIZONTAL);
		descriptionText.setTextSize(13);
		descriptionText.setTextColor(Color.WHITE);
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0,ScreenDims.dp2px(55),0,0);
		descriptionText.setLayoutParams(layoutParams);
		

	}
	
	public void start()
	{
		// Reloaded on every call, so calling start again re-reads the pending list and restarts
		// from the first record.
		records = repository.listSelectedPendingCaptures();
		if (records.isEmpty()) {
			listener.onSynchDone(0, "Nothing to upload");
			return;
		}
		recordIndex = 0;
		stepIndex = 0;
		// A non-empty placeholder makes the dialog build its message view, so later steps can
		// replace the text through dialog.setMessage.
		showDialog(title, " ");
		uploadCurrentStep();
	}

	@Override
	public void onSynchDone(int result, String message) {
		
		switch (result) {
		// On failure at any step, close both windows and pass the message up. No further steps
		// run, and the current record is not marked uploaded.
		case 0:
			progressPopup.dismiss();
			dialog.dismiss();
			listener.onSynchDone(0, message);
			break;
		// Codes 1 and 2 both count as a finished step and advance to the next one.
		case 1:
		case 2:
			stepIndex++;
			
			progressPopup.dismiss();
			
			// Past step 2 the record is finished. For example, with 2 records, after record 2's
			// info post recordIndex becomes 2, equal to the size, so the batch ends and the
			// listener gets 2.
			if (stepIndex > 2)
			{
				stepIndex=0;
				repository.markUploaded(currentRecord.livePhotoMovieCaptureId);
				recordIndex++;
				if (recordIndex >= records.size())
				{
					dialog.dismiss();
					progressPopup.dismiss();
					listener.onSynchDone(2, null);
					return;
				}
			}
			uploadCurrentStep();
			
			break;
		}		
	}
}
