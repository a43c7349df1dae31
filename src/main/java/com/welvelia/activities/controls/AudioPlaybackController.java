/*
 * Plays one audio item, found by id, either through a caller-supplied AudioPlayer or by starting
 * XCOMediaPlayer. startNativePlayback loads the row; if it is absent, an AmRowFetchTask fetches it
 * and calls back onGetAMRowComplete, which retries playAudio. playAudio prefers a local copy, then
 * a stream URL, then a download. The download either returns a path at once or later triggers
 * onAssetDownloadComplete, which records the path and plays it. The audioData field carries the
 * loaded row between these steps.
 */
package com.welvelia.activities.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import com.welvelia.activities.common.OnAssetDownloadCompleteListener;
import com.welvelia.activities.common.OnGetAMRowCompleteListener;
import com.welvelia.assets.AudioAssetLoader;
import com.welvelia.model.AnswerRecord;
import com.welvelia.content.db.AudioData;
import com.welvelia.edgellhtf.R;
import com.welvelia.download.AmRowFetchTask;
import com.welvelia.utilities.MediaSourceResolver;

public class AudioPlaybackController implements
OnAssetDownloadCompleteListener,
OnGetAMRowCompleteListener {
	private static final String TAG = AudioPlaybackController.class.getSimpleName();

	private Activity activity;
	private long itemId;
	private AnswerRecord audioData;
	/**
	 * When set, URLs go to callback.loadUrl and no activity is started; only the first constructor
	 * sets it.
	 */
	private AudioPlayer callback;
	/**
	 * Only the second constructor sets this; when true, the host activity finishes right after the
	 * player starts.
	 */
	private boolean finishOnPlay;
	private String backgroundImageFn;

	public AudioPlaybackController(Activity activity, long itemId, String backgroundImageFn, AudioPlayer callback)
	{
		this.activity = activity;
		this.itemId = itemId;
		audioData = null;

		this.backgroundImageFn = backgroundImageFn;
		this.callback = callback;
	}
	
	public AudioPlaybackController(Activity activity, long itemId, String backgroundImageFn, boolean finishOnPlay)
	{
		this.activity = activity;
		this.itemId = itemId;
		audioData = null;

		this.backgroundImageFn = backgroundImageFn;
		this.finishOnPlay = finishOnPlay;
	}

	private void playStream(String streamUrl)
	{
		if(streamUrl != null)
		{
			if(callback != null)
			{
				callback.loadUrl(streamUrl);
			} else 
			{
				Intent intentMediaPlayer = new Intent();
				intentMediaPlayer.setClass(activity.getApplicationContext(), XCOMediaPlayer.class);
				intentMediaPlayer.putExtra("StreamURL", streamUrl);
				intentMediaPlayer.putExtra("BackgroundImageFN", backgroundImageFn);
				intentMediaPlayer.putExtra("MediaType", "audio");
				activity.startActivity(intentMediaPlayer);
				if(finishOnPlay)
				{
					activity.finish();
				}		
			}
		}
	}

	/**
	 * Builds a fresh AudioData from itemId on each call rather than reusing the field, then tries
	 * local data, stream URL and download in that order.
	 */
	private void playAudio()
	{
		audioData = new AudioData(itemId);

		Log.i(TAG, "Play audio LocalAudioData:" + audioData.localAudioData + " StreamURL:" + audioData.streamUrl);
		if(audioData.localAudioData != null)
		{
			playStream(audioData.localAudioData);
		} else if(audioData.streamUrl != null)
		{
			playStreamUrl();
		} else 
		{
			Log.i(TAG, "Audio is not loaded, check there is an internet connection");
			ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			// All three checks must pass; with no active network a short toast is shown and
			// nothing plays.
			boolean isConnected = (conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isAvailable() && conn.getActiveNetworkInfo().isConnected());
			if(!isConnected)
			{
				Toast.makeText(activity.getBaseContext(), R.string.NoNetworkConnection,  Toast.LENGTH_SHORT).show();
			} else 
			{
				AudioAssetLoader audioLoader = new AudioAssetLoader(activity);
				Log.i(TAG, "Get audio file at:" + audioData.fileName);
				// A non-null path plays at once; with null nothing plays here, and playback
				// depends on this listener's onAssetDownloadComplete.
				String audioDataString = audioLoader.getFileOrDownload(audioData.fileName, false, activity, this);
				if(audioDataString != null)
				{
					playStream(audioDataString);
				}
			}
		}
	}

	private void playStreamUrl()
	{
		// The server stream URL is combined with the file name and key before playback; a null
		// result plays nothing.
		String streamUrl = MediaSourceResolver.buildVideoUrl(audioData.streamUrl, audioData.fileName, audioData.fileKey);
		if(streamUrl != null)
		{
			if(callback != null)
			{
				callback.loadUrl(streamUrl);
			} else 
			{
				Intent intentMediaPlayer = new Intent();
				intentMediaPlayer.setClass(activity.getApplicationContext(), XCOMediaPlayer.class);
				intentMediaPlayer.putExtra("StreamURL", streamUrl);
				intentMediaPlayer.putExtra("MediaType", "audio");
				intentMediaPlayer.putExtra("BackgroundImageFN", backgroundImageFn);
				activity.startActivity(intentMediaPlayer);
				if(finishOnPlay)
				{
					activity.finish();
				}		
			}
		}
	}
	
	public void startNativePlayback()
	{
		Log.i(TAG, "Play Audio with native player:" + itemId + "  with backgroundImageFN:" + backgroundImageFn);
		audioData = new AudioData(itemId);
		// audioId 0 sends control to the row fetch below; any other value plays straight away.
		if(audioData != null && audioData.audioId != 0)
		{
			playAudio();
		} else 
		{
			// fetch the audio row first (table type 4), then play it
			AmRowFetchTask tOGetAMRowAudio = new AmRowFetchTask(activity.getBaseContext(), 4, itemId, this);
			tOGetAMRowAudio.execute(new Void[] {});
		}
	}

	/**
	 * resultCode is not checked, so playback happens only if the file is now cached. It uses
	 * audioData.fileName from the earlier playAudio call and records the path for itemId through
	 * AudioData.setAudioData before playing.
	 */
	@Override
	public void onAssetDownloadComplete(int resultCode, String variantID) {
		AudioAssetLoader audioLoader = new AudioAssetLoader(activity);
		String audioDataString = audioLoader.getCachedFile(audioData.fileName);
		if(audioDataString != null)
		{
			AudioData.setAudioData(itemId, audioDataString);
			playStream(audioDataString);
		}			
	}

	/**
	 * Runs whatever the result code, so a failed fetch still re-enters playAudio with the same
	 * itemId.
	 */
	@Override
	public void onGetAMRowComplete(int resultCode, String variantID) {
		playAudio();			
	}
}
