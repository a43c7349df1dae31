/*
 * Full-screen activity that plays a movie or an audio stream from a path passed in the intent
 * extras. For a movie it shows a surface scaled to the screen; for audio it shows a centered
 * background image, and either way a control bar sits on top. onCreate reads the extras and shows
 * a loading dialog, and surfaceCreated builds the controls and calls playVideo. playVideo prepares
 * a MediaPlayer asynchronously and starts a thread that polls the position every 250 ms and posts
 * seek-bar updates to the UI thread. Playback starts from onPrepared or onVideoSizeChanged, and
 * every teardown path sets stopped, interrupts the poll thread, releases the player and, except
 * onPause, finishes the activity.
 */
package com.welvelia.activities.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.AndroidVersion;
import com.welvelia.utilities.GeneralUtils;

/**
 * Registers itself as every MediaPlayer and SurfaceHolder callback, so player events, surface
 * events and lifecycle methods all update the same fields.
 */
public class XCOMediaPlayer extends Activity implements OnBufferingUpdateListener, OnCompletionListener,
		OnPreparedListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback, OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener
{
	/**
	 * Seek-dot offset in pixels, written by the poll thread and read by seekBarUpdater on the UI
	 * thread.
	 */
	protected float					progress;
	/**
	 * Posted to handler by the poll thread, because only the UI thread may move views.
	 */
	protected Runnable				seekBarUpdater;
	protected boolean				ready;
	protected boolean				paused						= false;
	protected boolean				controlsVisible				= false;

	/**
	 * Both values are in seconds. The duration stays 0 until the position first passes 250 ms, and
	 * no progress is computed before then.
	 */
	private float					positionSeconds;
	private float					durationSeconds;

	// width and height to be used for the movie when added to screen
	private int						surfaceWidth;
	/**
	 * Set to zero by resetState, then filled in by layoutSurface, or set to the screen size for
	 * audio by onPrepared.
	 */
	private int						surfaceHeight;

	// width and height of the device screen
	private int						screenWidth;
	/**
	 * Pixels, refreshed in onCreate and at the start of every layoutSurface call.
	 */
	private int						screenHeight;

	// keep controls visible even after inactivitiy?
	private boolean					keepControlsVisible			= false;
	/**
	 * When true, surfaceCreated makes the controls visible after laying them out, overriding the
	 * hidden state that updateControlsLayout sets for movies.
	 */
	private boolean					showControlsOnStart			= true;

	/**
	 * errorOccurred makes onCompletion skip its teardown. bufferReady and prepared let whichever
	 * of onBufferingUpdate or onPrepared arrives second dismiss the loading dialog.
	 */
	private AlertDialog.Builder		errorDialog					= null;
	boolean							errorOccurred				= false;
	boolean							bufferReady					= false;
	boolean							prepared					= false;

	// interrupted when the loading dialog is cancelled
	private Thread					dialogThread;

	// number of milliseconds after which the controls are hidden
	private static int				hideDelayMillis				= 5000;

	// when true, no loading dialog is shown while the media is loading
	private static boolean			loadingDisabled				= false;

	// hides buttons view after the specified interval
	private Runnable				hideControlsRunnable;

	// image shown while playing audio
	private ImageView				audioImage;

	// path and background image filename to be used, this information is passed via intent.putExtras
	private String					mediaPath;
	/**
	 * keepControlsVisible only takes effect when mediaType is not "movie"; both the toggle
	 * listener and hideControlsRunnable test it that way.
	 */
	private String					backgroundImagePath;

	// identifies the type of the media resource to be shown which can be either movie or audio
	private String					mediaType;
	public SurfaceView				surfaceView;

	private static final String		TAG							= XCOMediaPlayer.class.getSimpleName();
	/**
	 * Both handlers are created in onCreate on the main thread. handler carries seek-bar updates
	 * and uiHandler carries the delayed hide.
	 */
	private Handler					handler;
	private Runnable				seekRunnable;
	/**
	 * Loop condition of the poll thread; every teardown path sets it to true before interrupting
	 * the thread.
	 */
	private boolean					stopped;
	/**
	 * Guards dismissLoadingDialog, so repeated calls from the poll thread and the player callbacks
	 * do nothing after the first one.
	 */
	private boolean					loadingShown;
	/**
	 * videoReady is set by onPrepared and videoSizeKnown by a size callback; resetState clears
	 * both for each new player.
	 */
	private boolean					videoReady;
	private boolean					videoSizeKnown;
	/**
	 * Size of the audio image in dp, taken from the drawable's intrinsic pixel size and turned
	 * back into pixels whenever it is laid out.
	 */
	private int						audioWidthDp;
	private int						audioHeightDp;
	private SurfaceHolder			surfaceHolder;
	private Bundle					intentExtras;
	private ProgressDialog			loadingDialog;
	private Handler					uiHandler;
	/**
	 * A new thread is created on play, replay and resume. Interrupting it wakes Thread.sleep,
	 * whose InterruptedException ends the poll loop through its catch.
	 */
	private Thread					seekThread;
	/**
	 * Rebuilt on each surfaceCreated; the previous instance is removed from rootLayout first.
	 */
	private PlayerControlView		controlView;
	private RelativeLayout			rootLayout;
	/**
	 * Scratch params that several methods reassign before applying them to the audio image, the
	 * seek dot or the control bar.
	 */
	private RelativeLayout.LayoutParams	layoutParams;
	public MediaPlayer				mediaPlayer;

	/**
	 * Attached to rootLayout, so a tap anywhere on the screen shows or hides the control bar.
	 */
	public class ControlsToggleListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// keep controls visible?
			if (!mediaType.equalsIgnoreCase("movie") && keepControlsVisible)
			{
				// don't hide controls
				return;
			}

			// prevent automatic hide if controls visible...cancel it
			if (hideControlsRunnable != null)
			{
				// Cancels any pending hide, so controls shown now are not hidden early by an older
				// post, and two hides never queue up.
				uiHandler.removeCallbacks(hideControlsRunnable);
			}

			if (!controlsVisible)
			{
				controlsVisible = true;
				controlView.setVisibility(View.VISIBLE);
				// hide in x seconds
				uiHandler.postDelayed(hideControlsRunnable, hideDelayMillis);
			}
			else
			{
				controlsVisible = false;
				controlView.setVisibility(View.INVISIBLE);
			}
		}
	}

	// lay out the surface for the provided video size, scaled to fit the screen keeping the aspect ratio
	private void layoutSurface(int nativeVideoW, int nativeVideoH)
	{
		// get the latest device screen dims
		refreshScreenDims();

		// Scales by the larger of the two ratios so the video fits both dimensions. For example, a
		// 1280x720 video on a 1080x1920 screen gives xScale 1.185 and yScale 0.375, so the surface
		// is 1080 wide and 720/1.185 = 607 tall, with a top margin of (1920-607)/2 = 656.
		Log.v(TAG, "nativeVideoW=" + nativeVideoW + "heigth=" + nativeVideoH);
		Log.v(TAG, "VideoByOrW=" + screenWidth + " Height=" + screenHeight);

		float xScale = (float) nativeVideoW / screenWidth;
		float yScale = (float) nativeVideoH / screenHeight;
		// Audio ignores the native size: the image is centered at its own size and the video
		// surface is removed from the layout.
		if (mediaType.equals("audio"))
		{
			surfaceHeight = screenHeight;
			surfaceWidth = screenWidth;
			layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(audioWidthDp),
					ScreenDims.dp2px(audioHeightDp));
			layoutParams.setMargins((screenWidth - ScreenDims.dp2px(audioWidthDp)) / 2, (screenHeight - ScreenDims.dp2px(audioHeightDp)) / 2, 0, 0);
			audioImage.setLayoutParams(layoutParams);
			audioImage.invalidate();
			surfaceView.setVisibility(SurfaceView.GONE);
		}
		else
		{
			if (xScale > yScale)
			{
				surfaceHeight = (int) (nativeVideoH / xScale);
				surfaceWidth = screenWidth;
			}
			else
			{
				surfaceHeight = screenHeight;
				surfaceWidth = (int) (nativeVideoW / yScale);
			}
			Log.v(TAG, "surface width PX=" + surfaceWidth + " height PX=" + surfaceHeight);
			LayoutParams surfaceLayoutParams = new LayoutParams(surfaceWidth, surfaceHeight);
			surfaceLayoutParams.setMargins(((screenWidth - surfaceWidth) / 2), ((screenHeight - surfaceHeight) / 2), 0, 0);
			surfaceView.setLayoutParams(surfaceLayoutParams);
			// Makes the holder's buffer follow the new layout size rather than a previously fixed
			// size.
			surfaceHolder.setSizeFromLayout();
		}

	}

	// start a new movie from the path stored in mediaPath
	private void playVideo()
	{
		// Clears the sizes and ready flags so the new player's callbacks compute them afresh.
		resetState();
		stopped = false;
		Log.i(TAG, "Start playVideo @ path:" + mediaPath);
		// This local shadows the prepared field. It only records that prepareAsync returned
		// without throwing, while the field is set later by onPrepared.
		boolean prepared = false;
		try
		{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(mediaPath);
			mediaPlayer.setDisplay(surfaceHolder);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Config exception error: " + e.getMessage(), e);
			e.printStackTrace();
			dismissLoadingDialog();
			showError(-1, e.getMessage());
		}

		try
		{
			// Returns at once; onPrepared and the size callback arrive later, delivered on the
			// main looper because the player is created on the main thread.
			mediaPlayer.prepareAsync();
			prepared = true;
		}
		catch (Exception e)
		{
			errorOccurred = true;
			Log.e(TAG, "Prepare exception error: " + e.getMessage(), e);
			e.printStackTrace();
			dismissLoadingDialog();
			showError(-1, e.getMessage());
		}

		if (prepared)
		{
			Log.i(TAG, "Start play video - prepared");
			// Listeners are attached again for each new player, because surfaceCreated may have
			// replaced controlView.
			controlView.playPauseButton.setOnClickListener(new PlayPauseClickListener());
			controlView.replayButton.setOnClickListener(new SeekToStartClickListener());
			controlView.stopButton.setOnClickListener(new StopClickListener());

			// background task to update the progress bar
			seekRunnable = new Runnable()
			{
				public void run()
				{
					try
					{
						// Wakes every 250 ms until stopped, and does work only while the player
						// reports it is playing.
						while (!stopped)
						{
							if (mediaPlayer != null && (mediaPlayer.isPlaying()))
							{
								float currentPosition = mediaPlayer.getCurrentPosition();
								// A position above 250 ms is taken as playback having really
								// begun, so the duration is read and the loading dialog closed.
								if (currentPosition > 250)
								{
									if (durationSeconds == 0)
									{
										// Integer division gives whole seconds, for example 95400
										// ms becomes 95.
										durationSeconds = mediaPlayer.getDuration() / 1000;
									}
									// dismiss loading dialog
									dismissLoadingDialog();
								}
								positionSeconds = (currentPosition / 1000);

								// The track length passed to scaleValue is 300 dp for audio or the
								// surface width for movies, in both cases less 5 dp.
								if (durationSeconds > 0)
								{
									// scale based on the position
									progress = GeneralUtils.scaleValue(positionSeconds, durationSeconds, (mediaType.equalsIgnoreCase("audio") ? ScreenDims.dp2px(300) : surfaceWidth) - (ScreenDims.dp2px(5)));
								}

								// only update bar if visible
								if (controlsVisible)
								{
									handler.post(seekBarUpdater);
								}
							}
							// An interrupt here throws InterruptedException, which the catch below
							// turns into the end of the thread.
							Thread.sleep(250);
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "Seek update, exception:" + e.getMessage());

					}
				}
			};
			// moves the seek dot and updates the times on the controls
			seekBarUpdater = new Runnable()
			{
				public void run()
				{

					controlView.progressPx = progress;
					// set the dot to progress location
					layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(7), ScreenDims.dp2px(7));
					// The left margin is the rounded-up progress minus 7 raw pixels; the top
					// margin is 50 dp.
					layoutParams.setMargins((int) Math.ceil(progress) - (7), ScreenDims.dp2px(50), 0, 0);
					controlView.seekDot.setLayoutParams(layoutParams);
					controlView.setTimes((int) durationSeconds, (int) positionSeconds);
					controlView.invalidate();
				}
			};

			// hides the controls while playing, posted with a delay
			hideControlsRunnable = new Runnable()
			{
				// Hides the controls unless a non-movie has keepControlsVisible, and only while
				// playing, so controls stay up on a paused player.
				public void run()
				{
					if (!(!mediaType.equalsIgnoreCase("movie") && keepControlsVisible))
					{
						if (mediaPlayer != null)
						{
							if (mediaPlayer.isPlaying())
							{
								// simply set as invisible
								controlsVisible = false;
								controlView.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			};

			// Started before playback begins; the thread idles until isPlaying becomes true.
			seekThread = new Thread(seekRunnable);
			seekThread.start();
			Log.i(TAG, "Start play video - seek bar thread started");
		}
	}

	private void releasePlayer()
	{
		// Setting stopped before the interrupt ends the poll loop even if the interrupt lands
		// between two checks.
		stopped = true;
		if (seekThread != null)
		{
			seekThread.interrupt();
			seekThread = null;
		}
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
		}
		mediaPlayer = null;
	}

	private void resetState()
	{
		// Zero sizes mean unknown until a size callback or onPrepared supplies them.
		surfaceWidth = 0;
		surfaceHeight = 0;
		videoReady = false;
		videoSizeKnown = false;
	}

	private void startVideoPlayback()
	{
		Log.v(TAG, "startVideoPlayback");
		// On the platform range named by this check, the dialog is closed as soon as playback
		// starts, instead of waiting for buffering or the 250 ms position check.
		if (AndroidVersion.isIceCreamSandwichToKitKat())
		{
			dismissLoadingDialog();
		}
		// Fixes the buffer to the computed size; for audio this is the full screen size set in
		// onPrepared.
		surfaceHolder.setFixedSize(surfaceWidth, surfaceHeight);
		mediaPlayer.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, otherwise the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xcomediaplayerlayout);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// get the latest device screen dims
		refreshScreenDims();

		rootLayout = (RelativeLayout) findViewById(R.id.absMain);

		ready = false;
		stopped = false;
		surfaceView = (SurfaceView) findViewById(R.id.surface);
		audioImage = (ImageView) findViewById(R.id.audioImage);
		// Stays hidden until surfaceCreated shows it for audio.
		audioImage.setVisibility(ImageView.GONE);
		handler = new Handler();
		uiHandler = new Handler();

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers were required for video on older platforms; newer platforms ignore this
		// setting.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// get extras from intent
		intentExtras = getIntent().getExtras();
		// Extras read are MediaType (defaulting to "movie"), BackgroundImageFN and StreamURL.
		if (intentExtras != null)
		{
			mediaType = intentExtras.getString("MediaType");
			if (mediaType == null)
			{
				mediaType = "movie";
			}
			backgroundImagePath = intentExtras.getString("BackgroundImageFN");
			mediaPath = intentExtras.getString("StreamURL");
			Log.v(TAG, "MediaPath=" + mediaPath + " Background image FN:" + backgroundImagePath);
			if (mediaType.equalsIgnoreCase("audio"))
			{
				Drawable audioImageDrawable;
				BitmapFactory.Options bmOpt;

				String backgroundImageFilePath = null;
				if (backgroundImagePath != null)
				{
					// A null result here leaves the bundled musicbg drawable in use.
					backgroundImageFilePath = new ImageAssetLoader(this).getFile(backgroundImagePath);
				}
				System.gc();

				if (backgroundImageFilePath == null)
				{
					audioImageDrawable = getResources().getDrawable(R.drawable.musicbg);
				}
				else
				{
					bmOpt = new BitmapFactory.Options();
					bmOpt.inSampleSize = 2;
					audioImageDrawable = (BitmapDrawable)BitmapDrawable.createFromPath(backgroundImageFilePath);
				}
				// size of the audio image
				audioWidthDp = ScreenDims.px2dp(audioImageDrawable.getIntrinsicWidth());
				// Converting to dp and back with dp2px on layout keeps the image at its intrinsic
				// pixel size.
				audioHeightDp = ScreenDims.px2dp(audioImageDrawable.getIntrinsicHeight());
				Log.i(TAG, "audioBackgroundImageWidth:" + audioWidthDp + " height:" + audioHeightDp);

				audioImage.refreshDrawableState();
				audioImage.setImageDrawable(audioImageDrawable);

			}
			// Shown immediately; buffering, prepare, the poll thread or an error closes it later.
			showLoadingDialog();
			rootLayout.setOnClickListener(new ControlsToggleListener());
		}
	}

	// when rotate from horizontal to vertical or back
	// rearrange all the components to fit with current
	// screen orientation
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// When no player exists, for example after a pause, the call on mediaPlayer throws and the
		// catch only logs, so the layout stays as it was.
		super.onConfigurationChanged(newConfig);
		try
		{
			layoutSurface(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
			updateControlsLayout();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception at on cofig changed:" + e.getMessage());
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releasing in onDestroy covers exits that do not go through stopPlayback.
		releasePlayer();
		resetState();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		Log.e(TAG, "On error called, error#:" + what);
		// Only the pair what == 1 with extra == Integer.MIN_VALUE is ignored; for example, what 1
		// with extra -1004 still shows the dialog. Returning true marks the error handled, so
		// MediaPlayer does not go on to call onCompletion.
		if (what != 1 || extra != Integer.MIN_VALUE)
		{
			errorOccurred = true;
			dismissLoadingDialog();
			showError(what, Integer.toString(extra));
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		switch (keyCode)
		{
			// Back stops playback and finishes the activity; other keys are returned as unhandled.
			case KeyEvent.KEYCODE_BACK:
				stopPlayback();
				handled = true;
				break;
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The player is released on every pause; onResume creates a new one if the surface is still there.
		releasePlayer();
		// After a pause the next player starts with fresh sizes.
		resetState();
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		Log.v(TAG, "onPrepared called");

		videoReady = true;
		// For audio no usable video size is reported, so the surface takes the full screen here.
		if (!videoSizeKnown)
		{
			if (mediaType.equalsIgnoreCase("audio"))
			{
				surfaceWidth = screenWidth;
				surfaceHeight = screenHeight;
				videoSizeKnown = true;
			}
		}
		prepared = true;
		if (bufferReady)
		{
			dismissLoadingDialog();
		}
		Log.v(TAG, "isVideoReadyToBePLayed:" + videoReady + " isVideoSizeKnown:" + videoSizeKnown);
		// videoReady was just set, so every prepare starts playback; a later size callback calls
		// startVideoPlayback again, which re-applies the fixed size and start.
		if (videoReady)
		{
			Log.v(TAG, "Start Video Playback");
			startVideoPlayback();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// onResume also runs on first launch, when controlView is still null, so that first start
		// comes from surfaceCreated. After a pause it restarts only if the surface survived.
		if (mediaPlayer == null && controlView != null && surfaceHolder.getSurface().isValid())
		{
			playVideo();
		}
	}

	public void onSeekComplete(MediaPlayer arg0)
	{

	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		Log.v("OnVideoSizeChanged", "size=" + width + "," + height);

		if (width == 0 || height == 0)
		{
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
		}

		// Only audio swaps a zero size for the screen size; a movie reporting zero passes it
		// straight to layoutSurface.
		if (width == 0 || height == 0)
		{
			if (mediaType.equalsIgnoreCase("audio"))
			{
				width = screenWidth;
				height = screenHeight;
			}
		}

		layoutSurface(width, height);
		updateControlsLayout();

		// Set after the relayout so startVideoPlayback applies the new dimensions.
		videoSizeKnown = true;

		if (videoReady && videoSizeKnown)
		{
			startVideoPlayback();
		}
	}

	public void showError(int code, String message)
	{
		errorDialog = new AlertDialog.Builder(this);
		// 200 and 100 match MediaPlayer's not-valid-for-progressive-playback and server-died
		// codes. The format text has "[URL/]" replaced by the media type, and the -1 from
		// playVideo falls through to the generic message with the exception text appended.
		if (code == 200)
		{
			String txt = getResources().getString(R.string.txtFormatError);
			errorDialog.setMessage(txt.replace("[URL/]", mediaType));
		}
		else if (code == 100)
		{
			errorDialog.setMessage("Sorry, the connection to the server has been lost");
		}
		else
		{
			errorDialog.setMessage("Sorry, the audio/video cannot be received, please try again later.   " + ((message != null) ? " <" + message + ">" : ""));
		}
		// The dialog cannot be cancelled, so Continue, which tears down and finishes, is the only
		// way out.
		errorDialog.setCancelable(false);
		errorDialog.setPositiveButton("Continue", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				stopped = true;
				uiHandler.removeCallbacks(hideControlsRunnable);
				if (mediaPlayer != null)
				{
					try
					{
						mediaPlayer.stop();
					}
					catch (IllegalStateException e)
					{
						Log.e(TAG, "Stop error:" + e.getMessage());
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
				if (seekThread != null)
				{
					seekThread.interrupt();
					seekThread = null;
				}
				controlView.progressPx = 0;
				progress = 0;
				controlView.trackWidth = 0;
				finish();
			}
		});
		// Closes the loading dialog before the error dialog opens, so the two never stack.
		dismissLoadingDialog();
		errorDialog.show();
	}

	public class StopClickListener implements OnClickListener
	{
		public void onClick(View v)
		{
			// stop button was clicked
			stopPlayback();
		}
	}

	public class SeekToStartClickListener implements OnClickListener
	{
		public void onClick(View v)
		{
			// Sets the play/pause icon to pause, restarts the poll thread and parks the dot at 7
			// raw pixels and a 40 dp top until the next seekBarUpdater run moves it.
			controlView.showPauseIcon();
			if (seekThread != null)
			{
				seekThread.interrupt();
				seekThread = null;
			}
			controlView.progressPx = 0;
			progress = 0;

			// reset dot
			layoutParams = new RelativeLayout.LayoutParams(7, 7);
			layoutParams.setMargins((int) Math.ceil(controlView.progressPx) - 1, ScreenDims.dp2px(40), 0, 0);
			controlView.seekDot.setLayoutParams(layoutParams);

			if (mediaPlayer != null)
			{
				// The seek completes asynchronously; the loading dialog stays up until the poll
				// thread sees the position past 250 ms again.
				mediaPlayer.seekTo(0);
				showLoadingDialog();
			}
			seekThread = new Thread(seekRunnable);
			seekThread.start();
		}
	}

	public class PlayPauseClickListener implements OnClickListener
	{
		public void onClick(View v)
		{
			// Pausing interrupts the poll thread so the bar freezes; resuming starts a new thread
			// and schedules the hide.
			if (mediaPlayer != null)
			{
				if (mediaPlayer.isPlaying())
				{
					controlView.showPlayIcon();

					mediaPlayer.pause();
					if (seekThread != null)
					{
						seekThread.interrupt();
						seekThread = null;
					}
				}
				else
				{
					controlView.showPauseIcon();

					mediaPlayer.start();
					seekThread = new Thread(seekRunnable);
					seekThread.start();
					// hide in x seconds
					uiHandler.postDelayed(hideControlsRunnable, hideDelayMillis);
				}
			}
		}
	}

	public void onBufferingUpdate(MediaPlayer arg0, int percent)
	{
		Log.i(TAG, "onBufferingUpdate percent:" + percent);
		// The first positive percent marks the buffer as ready.
		if (percent > 0)
		{
			// dismiss loading dialog
			bufferReady = true;
			if (prepared)
			{
				dismissLoadingDialog();
			}
		}
	}

	/**
	 * The parameter shadows the mediaPlayer field, so the field is not cleared here.
	 */
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		Log.i(TAG, "onCompletion called");
		// After an error the dialog's Continue button handles teardown instead.
		if (!errorOccurred)
		{
			try
			{
				stopped = true;
				uiHandler.removeCallbacks(hideControlsRunnable);
				if (mediaPlayer != null)
				{
					// Stop runs while the player is still in the completed state; the reset and
					// release that follow free it.
					mediaPlayer.stop();
					mediaPlayer.reset();
					mediaPlayer.release();
				}
				if (seekThread != null)
				{
					seekThread.interrupt();
					seekThread = null;
				}
				controlView.progressPx = 0;
				progress = 0;
				controlView.trackWidth = 0;
				this.finish();
			}
			catch (Exception e)
			{
				Log.e(TAG, "OnComletion error:" + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	private void showLoadingDialog()
	{
		// no need to show dialog
		if (loadingDisabled == true)
		{
			return;
		}

		// Built lazily with a media-specific message; dismissal sets it to null, so the next show
		// builds a fresh one.
		if (loadingDialog == null)
		{
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setOnKeyListener(new DialogKeyListener());
			loadingDialog.setCancelable(true);
			if (mediaType.equals("audio"))
			{
				loadingDialog.setMessage(getResources().getString(R.string.txtAudioLoading));
			}
			else
			{
				loadingDialog.setMessage(getResources().getString(R.string.txtVideoLoading));
			}
		}

		if (loadingDialog != null)
		{
			Log.e(TAG, "actually show dialog");
			loadingDialog.show();
			loadingShown = true;
		}
	}

	private void dismissLoadingDialog()
	{
		// Once loading ends, the hide is scheduled if the controls are showing, because
		// surfaceCreated shows them at start without scheduling one.
		if (loadingDialog != null && loadingShown)
		{
			Log.e(TAG, "actually dismissed dialog");
			loadingDialog.dismiss();
			loadingDialog = null;
			loadingShown = false;
			if (controlsVisible)
			{
				uiHandler.postDelayed(hideControlsRunnable, hideDelayMillis);
			}
		}
	}

	// back key on the loading dialog stops playback and closes the player
	public class DialogKeyListener implements OnKeyListener
	{
		/**
		 * Back dismisses the dialog and then runs the same teardown as stopPlayback while holding
		 * the activity's lock.
		 */
		public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
		{
			boolean handled = false;
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					loadingDialog.dismiss();

					synchronized (XCOMediaPlayer.this)
					{
						if (dialogThread != null)
						{
							try
							{
								dialogThread.interrupt();
								dialogThread = null;
							}
							catch (Exception e)
							{
								// can be safely ignored
							}
						}
						stopped = true;
						if (hideControlsRunnable != null)
						{
							uiHandler.removeCallbacks(hideControlsRunnable);
						}
						if (seekThread != null)
						{
							seekThread.interrupt();
							seekThread = null;
						}
						if (mediaPlayer != null)
						{
							mediaPlayer.reset();
							mediaPlayer.release();
							mediaPlayer = null;
						}
						controlView.progressPx = 0;
						progress = 0;
						controlView.trackWidth = 0;
						XCOMediaPlayer.this.finish();
						handled = true;
					}
					break;
			}
			return handled;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3)
	{
		Log.v(TAG, "Surface changed called");
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0)
	{
		Log.v(TAG, "Surface created");

		// The surface can be created again, for example on returning from the background, so the
		// old control view is removed before the new one is added.
		if (controlView != null)
		{
			rootLayout.removeView(controlView);
		}
		controlView = new PlayerControlView(this);

		RelativeLayout.LayoutParams params;
		if (mediaType.equalsIgnoreCase("audio"))
		{
			// Audio uses a 300 dp control bar at the bottom of the screen under the centered
			// image.
			controlView.trackWidth = 300;
			params = new RelativeLayout.LayoutParams(ScreenDims.dp2px(audioWidthDp), ScreenDims.dp2px(audioHeightDp));
			params.setMargins(screenWidth - ScreenDims.dp2px(audioWidthDp) / 2, screenHeight - ScreenDims.dp2px(audioHeightDp) / 2, 0, 0);
			audioImage.setLayoutParams(params);
			audioImage.setVisibility(ImageView.VISIBLE);

			params = new RelativeLayout.LayoutParams(ScreenDims.dp2px(300), ScreenDims.dp2px(60));
			params.setMargins(screenWidth - ScreenDims.dp2px(300) / 2, screenHeight - (ScreenDims.dp2px(60)), 0, 0);

			rootLayout.addView(controlView, params);

			if (keepControlsVisible)
			{
				controlView.setVisibility(View.VISIBLE);
				controlsVisible = true;
			}
			else
			{
				controlView.setVisibility(View.INVISIBLE);
				controlsVisible = false;
			}
		}
		else
		{
			controlView.setWidthPx(screenWidth);
			// surfaceWidth is still zero on first creation, so the movie bar has zero width until
			// onVideoSizeChanged calls updateControlsLayout.
			params = new RelativeLayout.LayoutParams(surfaceWidth, ScreenDims.dp2px(60));
			params.setMargins((screenWidth - surfaceWidth) / 2, ((screenHeight - (ScreenDims.dp2px(60))) / 2) + surfaceHeight - ScreenDims.dp2px(80), 0, 0);
			rootLayout.addView(controlView, params);
			controlView.setVisibility(View.INVISIBLE);
			controlsVisible = false;
		}

		updateControlsLayout();
		// Runs after updateControlsLayout, which hides the movie bar, so the controls appear at
		// start anyway.
		if (showControlsOnStart)
		{
			controlView.setVisibility(View.VISIBLE);
			controlsVisible = true;
		}

		// Playback is started only once a surface exists, because setDisplay needs the holder's
		// surface.
		playVideo();

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0)
	{
		Log.v(TAG, "Surface destroyed called");
	}

	// get the current dims of device screen this is needed when rotate from
	// horizontal to vertical
	private void refreshScreenDims()
	{
		// Both are pixel sizes for the current orientation.
		screenWidth = GeneralUtils.getScreenWidth(this);
		screenHeight = GeneralUtils.getScreenHeight(this);
		Log.e(TAG, "Refresh Screen Dims in PX:" + screenWidth + "," + screenHeight);
	}

	// when screen rotate from horizontal to vertical or vice versaz
	// put the controlView at the right place
	private void updateControlsLayout()
	{
		// Audio centers the image and puts the 300 dp bar flush with the bottom of the screen.
		if (mediaType.equalsIgnoreCase("audio"))
		{
			// place the audio image at center of screen
			controlView.setWidthDp(300);
			layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(audioWidthDp), ScreenDims.dp2px(audioHeightDp));
			layoutParams.setMargins((screenWidth - ScreenDims.dp2px(audioWidthDp)) / 2, (screenHeight - ScreenDims.dp2px(audioHeightDp)) / 2, 0, 0);
			audioImage.setLayoutParams(layoutParams);

			// place the play control at bottom of screen
			layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(300), ScreenDims.dp2px(60));

			layoutParams.setMargins((screenWidth - (ScreenDims.dp2px(300))) / 2, screenHeight - ScreenDims.dp2px(60), 0, 0);
		}
		else
		{
			controlView.setWidthPx(surfaceWidth);
			// Every relayout hides the movie bar until the next tap.
			controlView.setVisibility(View.INVISIBLE);
			controlsVisible = false;
			layoutParams = new RelativeLayout.LayoutParams(surfaceWidth, ScreenDims.dp2px(60));
			// If 60 dp is 180 px on a 1920 px screen, a 607 px video gives padding 656 and
			// 656+607+180 = 1443, which fits, so the bar sits just below the video at 1263. A 1920
			// px tall video overflows, so the bar overlaps its bottom at 1740.
			int topBottomPadding = (screenHeight - surfaceHeight) / 2;
			int offset = topBottomPadding + surfaceHeight + ScreenDims.dp2px(60);
			if (offset > screenHeight)
			{
				offset = (topBottomPadding + surfaceHeight) - ScreenDims.dp2px(60);
			}
			else
			{
				offset = topBottomPadding + surfaceHeight;
			}
			layoutParams.setMargins((screenWidth - surfaceWidth) / 2, offset, 0, 0);
		}
		controlView.setLayoutParams(layoutParams);
		controlView.layoutControls();
		controlView.invalidate();
	}

	public void stopPlayback()
	{
		// Set first so the poll loop ends even before the interrupt below.
		stopped = true;
		uiHandler.removeCallbacks(hideControlsRunnable);
		if (mediaPlayer != null)
		{
			try
			{
				// stop throws IllegalStateException on a player that is not yet prepared; catching
				// it lets reset and release still run.
				mediaPlayer.stop();
			}
			catch (IllegalStateException e)
			{
				Log.e(TAG, "Stop error:" + e.getMessage());
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (seekThread != null)
		{
			seekThread.interrupt();
			seekThread = null;
		}
		// Clears the shared progress so nothing redraws the dot at its old position before the
		// activity finishes.
		controlView.progressPx = 0;
		progress = 0;
		controlView.trackWidth = 0;
		// break out and stop Media
		finish();
	}
}
