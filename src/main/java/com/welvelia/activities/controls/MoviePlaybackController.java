/*
 * Plays one movie, found by id, either in FlashMovie on platform 4 or by starting XCOMediaPlayer.
 * startNativePlayback loads the movie row, fetching it through AmRowFetchTask when it is absent.
 * playMovie then plays a local copy, an optimized stream, or a download chosen by
 * MediaSourceResolver. Downloads that finish later come back through onAssetDownloadComplete,
 * which records the local path and plays it; the movieData field carries the row between these
 * calls.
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
import com.welvelia.assets.VideoAssetLoader;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.RecordData;
import com.welvelia.content.db.MovieDao;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.download.AmRowFetchTask;
import com.welvelia.utilities.KeyValue;
import com.welvelia.utilities.MediaSourceResolver;

public class MoviePlaybackController implements
OnAssetDownloadCompleteListener,
OnGetAMRowCompleteListener {
	private static final String TAG = MoviePlaybackController.class.getSimpleName();

	private Activity activity;
	private long movieId;
	private RecordData movieData;
	/**
	 * When true, the host activity finishes after starting the player and no transition is
	 * applied; when false, the push-up transition runs.
	 */
	private boolean finishOnPlay;

	public MoviePlaybackController(Activity activity, long movieId, boolean finishOnPlay)
	{
		this.activity = activity;
		this.movieId = movieId;
		movieData = null;

		this.finishOnPlay = finishOnPlay;
	}

	private void playStream(String streamUrl)
	{
		if(streamUrl != null)
		{
			Intent intentMediaPlayer = new Intent();
			intentMediaPlayer.setClass(activity.getApplicationContext(), XCOMediaPlayer.class);
			intentMediaPlayer.putExtra("StreamURL", streamUrl);
			intentMediaPlayer.putExtra("MediaType", "movie");
			activity.startActivity(intentMediaPlayer);
			if(!finishOnPlay)
			{
				activity.overridePendingTransition(R.anim.push_up_out1, R.anim.push_up_in1);
			}
			if(finishOnPlay)
			{
				activity.finish();
			}			
		}
	}

	private void playFlashMovie()
	{
		// Reads columns by position: index 0 is FileName and index 1 is StreamURL, so the select
		// order must stay as written; with no row both extras are null.
		KeyValue[][] records = TableGateway.queryRows("select FileName, StreamURL, targetDescription from CM_MOVIE where movieid =" + movieId);

		movieData = new RecordData();

		if(records != null && records.length > 0)
		{
			movieData.fileName = (String) records[0][0].value;
			movieData.streamUrl = (String) records[0][1].value;
		}
		Intent intent = new Intent(activity, FlashMovie.class);
		intent.putExtra("StreamURL", movieData.streamUrl);
		intent.putExtra("FileName", movieData.fileName);
		activity.startActivity(intent);
	}

	private void playMovie()
	{
		movieData = new MovieDao(movieId);

		if(movieData.localMovieData != null)
		{
			playStream(movieData.localMovieData);
		}else 
		{
			Log.i(TAG, "Movie is not loaded, check there is an internet connection");
			ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean isConnected = (conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isAvailable() && conn.getActiveNetworkInfo().isConnected());
			if(!isConnected)
			{
				Toast.makeText(activity.getBaseContext(), R.string.NoNetworkConnection,  Toast.LENGTH_SHORT).show();
			} else 
			{
				MediaSourceResolver mediaResolver = new MediaSourceResolver(activity, movieData);
				// The returned key picks the route: OptimizedStreaming plays the value directly,
				// NativeDownload and OptimizedDownload download streamUrl, and any other key or a
				// null result plays nothing.
				KeyValue keyValue = mediaResolver.resolveDownload();
				if(keyValue != null)
				{
					if(keyValue.key.equalsIgnoreCase("OptimizedStreaming"))
					{
						playStream(keyValue.value.toString());
					}
					else if(keyValue.key.equalsIgnoreCase("NativeDownload") ||
							keyValue.key.equalsIgnoreCase("OptimizedDownload"))
					{
						VideoAssetLoader videoLoader = new VideoAssetLoader(activity);					
						// A non-null path plays now; null leaves playback to
						// onAssetDownloadComplete on this listener.
						String urlTemp = videoLoader.getFileOrDownload(movieData.streamUrl, false, activity, this);
						if(urlTemp != null)
						{
							playStream(urlTemp);
						}
					}					
				}
			}			
		}	

	}
	
	public void startPlayback()
	{
		// platform 4 plays movies through FlashMovie
		if(DeviceInfo.platform == 4)
		{
			playFlashMovie();
		}else 
		{
			startNativePlayback();
		}		
	}

	public void startNativePlayback()
	{
		Log.i(TAG, "Play Movie with native player:" + movieId);
		movieData = new MovieDao(movieId);
		// With movieId 0 the row is fetched first; any other value plays directly.
		if(movieData != null && movieData.movieId != 0)
		{
			playMovie();
		} else 
		{
			// fetch the movie row first (table type 3), then play it
			AmRowFetchTask tOGetAMRowMovie = new AmRowFetchTask(activity.getBaseContext(), 3, movieId, this);
			tOGetAMRowMovie.execute(new Void[] {});
		}
	}

	/**
	 * resultCode is not checked. The movie plays only if streamUrl from the earlier playMovie call
	 * now has a cached file, and that path is stored with setLocalMovieData first.
	 */
	@Override
	public void onAssetDownloadComplete(int resultCode, String variantID) {
		VideoAssetLoader videoLoader = new VideoAssetLoader(activity);
		String urlTemp = videoLoader.getCachedFile(movieData.streamUrl);
		if(urlTemp != null)
		{
			MovieDao.setLocalMovieData(movieId, urlTemp);
			playStream(urlTemp);
		}			
	}

	/**
	 * Runs for any result code, so playMovie reloads the row and, if local data is still missing,
	 * goes through the network checks.
	 */
	@Override
	public void onGetAMRowComplete(int resultCode, String variantID) {
		playMovie();			
	}
}
