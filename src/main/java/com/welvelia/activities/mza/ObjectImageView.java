/*
 * Full-screen viewer for one image, with an optional alternate image layered above it. The
 * alternate image starts fully transparent, and a seek bar in a transition panel sets its opacity.
 * The first tap on the image shows the panel, but only when an alternate exists. Later taps, or
 * any tap when there is no alternate, close the page. The panel fades out 1500 ms after the last
 * interaction, through a Timer whose task posts hideRunnable to the UI thread. Tapping the panel
 * or releasing the seek bar restarts that delay, and dragging the bar cancels it.
 */
package com.welvelia.activities.mza;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.edgellhtf.R;

import java.util.Timer;
import java.util.TimerTask;

public class ObjectImageView extends Activity implements SeekBar.OnSeekBarChangeListener {

	private String imagePath,alternateImagePath;
	private String imageFileName;
	private String alternateImageFileName;
	private Drawable image;
	private Drawable alternateImage;
	private SeekBar transitionSeekBar;
	private LinearLayout transitionPanel;
	private ImageView alternateImageView;
	private boolean noTransition;
	private Timer hideTimer = null;
	/**
	 * True while the transition panel is shown; hideRunnable clears it.
	 */
	boolean alternateShown = false;

	/**
	 * Each call cancels any pending timer and starts a new one, so the panel hides 1500 ms after
	 * the most recent call.
	 */
	private void scheduleHide() {
		if (hideTimer != null) {
			hideTimer.cancel();
		}
		// Delay hiding the transition panel
		//
		this.hideTimer = new Timer();
		this.hideTimer.schedule(
				new TimerTask() {

					@Override
					public void run() {
						// So we are on the background thread, we post the hide to the UI thread...
						onHideTimerFired();
					}
				}, 1500);
	}

	private void onHideTimerFired() {
		this.runOnUiThread(this.hideRunnable);
	}

	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			// Now we are in the UI thread, we hide the transition panel...
			hideTimer.cancel();
			// The panel is hidden only if it was shown, so a stale timer has no visible effect.
			if (alternateShown) {
				hideTransitionPanel();
				alternateShown = false;
			}
		}
	};

	private void showTransitionPanel() {
		Animation animation = AnimationUtils.loadAnimation(
				ObjectImageView.this, android.R.anim.fade_in);

		transitionPanel.startAnimation(animation);
		transitionPanel.setVisibility(View.VISIBLE);
	}

	private void hideTransitionPanel() {
		Animation animation = AnimationUtils.loadAnimation(
				ObjectImageView.this, android.R.anim.fade_out);
		transitionPanel.startAnimation(animation);
		transitionPanel.setVisibility(View.GONE);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		catch ( Exception e ) {
			// Any failure during base creation or window setup is logged and closes this page.
			Log.e("ObjectImageView", "Failed to create page", e);
			finish();
			return;
		}

		// imageFN takes priority and is resolved through the asset loader. imagePath is read only
		// when imageFN is absent.
		this.imageFileName = this.getIntent().getExtras().getString("imageFN");
		this.noTransition = this.getIntent().getExtras().getBoolean("noTransition");
		this.alternateImageFileName = this.getIntent().getExtras().getString("alternateImageFN");

		ImageAssetLoader loader = new ImageAssetLoader(this);

		if (this.imageFileName != null) {
			this.imagePath=loader.getFile(this.imageFileName);
		}
		else {
			this.imagePath = this.getIntent().getExtras().getString("imagePath");
		}
		Log.i("image", "path=" + this.imagePath);
		
		if (this.alternateImageFileName != null) {
			this.alternateImagePath = loader.getFile(this.alternateImageFileName);
		}

		// requestWindowFeature must be called before setContentView, which is why it comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.objectimage);

		this.transitionPanel = (LinearLayout) findViewById(R.id.transitionPanel);
		
		this.transitionSeekBar = (SeekBar) findViewById(R.id.transitionSeekBar);
		this.transitionSeekBar.setOnSeekBarChangeListener(this);
		
		TextView instructions = (TextView) findViewById(R.id.transitionInstructions);
		instructions.setText(R.string.strTransitionInstructions);
		
		ImageView imageView = (ImageView) findViewById(R.id.imageview);
		image = BitmapDrawable.createFromPath(this.imagePath);
		imageView.setImageDrawable(image);

		if (this.alternateImagePath != null) {
			this.alternateImageView = (ImageView) findViewById(R.id.alternateimageview);
			this.alternateImage = BitmapDrawable.createFromPath(this.alternateImagePath);
			this.alternateImageView.setImageDrawable(this.alternateImage);
			
			// Alpha 0 hides the alternate image until the seek bar raises it. setAlpha(int) takes
			// values from 0 to 255.
			this.alternateImageView.setAlpha(0);
		}

		transitionPanel.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						scheduleHide();				
					}
				}
		);

		imageView.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The first tap, when an alternate exists, opens the panel instead of
						// closing the page.
						if (!alternateShown && alternateImagePath != null) {
							showTransitionPanel();
							alternateShown = true;
							ImageView iv = (ImageView) findViewById(R.id.alternateimageview);
							// Hide the transition panel again after a delay
							scheduleHide();		
						}
						else {
							// The drawable references are dropped before the activity finishes.
							image = null;
							alternateImage = null;
							finish();
							if (!noTransition) {
								overridePendingTransition(R.anim.slide_right1,
										R.anim.slide_left1);
							}
						}
					}
				}
		);
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The seek position is applied directly as the alternate image's alpha.
		alternateImageView.setAlpha(progress);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the pending hide while the user drags; releasing the bar schedules it again.
		hideTimer.cancel();
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		scheduleHide();
	}

}
