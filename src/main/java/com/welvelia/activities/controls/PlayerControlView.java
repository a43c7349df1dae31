/*
 * Draws an audio control strip: three image buttons, elapsed and remaining time labels, a seek dot
 * and a progress track painted in onDraw. All positions are worked out in dp and converted with
 * ScreenDims.dp2px. Compact mode puts the buttons in the left half and the track in the right
 * half, while full mode puts the buttons above a full-width track. The views are added with zero
 * size, so layoutControls must run before they show. A driver sets progressPx in pixels, then
 * calls updateSeekDot, setTimes and invalidate to move the dot, relabel the times and repaint the
 * track.
 */
package com.welvelia.activities.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.edgellhtf.R;

public class PlayerControlView extends RelativeLayout {
    private static final String TAG = PlayerControlView.class.getSimpleName();
    /**
     * Left inset in dp of the seek dot before any progress is set.
     */
    private static int dotInset = 4;
    public ImageView playPauseButton;
    public ImageView stopButton;
    public ImageView replayButton;
    public ImageView seekDot;
    public int controlHeight;
    public int widthDp;
    /**
     * Pixel offset of playback along the track, written by the driver before updateSeekDot and
     * redraws.
     */
    public float progressPx = 0;
    /**
     * Left edge of the track in dp: 0 in full mode, half the device width in compact mode.
     */
    public int startOffset = 0;
    public boolean dark = false;
    public int trackWidth;
    RelativeLayout.LayoutParams layoutParams;
    private TextView remainingLabel;
    private TextView elapsedLabel;
    private boolean compact = false;

    public PlayerControlView(Context context) {
        this(context, false);
    }

    public PlayerControlView(Context context, boolean compact) {
        super(context);
        this.compact = compact;
        widthDp = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;
        // In compact mode the track width is half the screen width while startOffset is also half,
        // so it spans from half width to half plus track width.
        trackWidth = this.compact ? ScreenDims.DEVICE_DISPLAY_WIDTH_DIP / 2 : ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;
        startOffset = this.compact ? ScreenDims.DEVICE_DISPLAY_WIDTH_DIP / 2 : 0;
        controlHeight = this.compact ? 40 : 80;

        playPauseButton = new ImageView(context);
        playPauseButton.setImageResource(R.drawable.ic_action_pause);
        replayButton = new ImageView(context);
        replayButton.setImageResource(R.drawable.ic_action_replay);
        stopButton = new ImageView(context);
        stopButton.setImageResource(R.drawable.ic_action_stop);
        // Zero-size params hide these views until layoutControls gives them sizes and margins.
        layoutParams = new RelativeLayout.LayoutParams(0, 0);

        addView(replayButton, layoutParams);
        addView(playPauseButton, layoutParams);
        addView(stopButton, layoutParams);

        elapsedLabel = new TextView(context);
        elapsedLabel.setTextSize(12);
        elapsedLabel.setTextColor(Color.WHITE);
        elapsedLabel.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        elapsedLabel.setText("0:00");

        remainingLabel = new TextView(context);
        remainingLabel.setTextSize(12);
        remainingLabel.setTextColor(Color.WHITE);
        remainingLabel.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        remainingLabel.setText("0:00");

        addView(elapsedLabel, layoutParams);
        addView(remainingLabel, layoutParams);

        seekDot = new ImageView(context);
        seekDot.setImageResource(R.drawable.playercontrol_seekbardot);
        layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(7), ScreenDims.dp2px(10));
        layoutParams.setMargins(ScreenDims.dp2px((this.compact ? ScreenDims.DEVICE_DISPLAY_WIDTH_DIP / 2 + dotInset : dotInset)), ScreenDims.dp2px((this.compact ? 22 : 50)), 0, 0);
        addView(seekDot, layoutParams);

        // The colour is chosen only here; dark is read once at construction, so setting it later
        // does not change the background. Having a background also keeps this layout's onDraw
        // running, since Android skips drawing a ViewGroup without one by default.
        if (dark) {
            setBackgroundColor(Color.argb(255, 0, 0, 0));
        } else {
            setBackgroundColor(Color.argb(190, 0, 0, 0));
        }
    }

    /**
     * 0 makes setWidthDp fall back to the device width.
     */
    public void resetWidth() {
        setWidthDp(0);
    }

    public void setWidthPx(int width) {
        this.setWidthDp(ScreenDims.px2dp(width));
    }

    /**
     * Both arguments are whole seconds. Remaining is elapsed minus duration, shown with a leading
     * minus when negative: duration 125 and elapsed 30 give 0:30 and -1:35. Once elapsed passes
     * duration the value shows with no sign.
     */
    public void setTimes(int duration, int elapsed) {
        Log.i(TAG, "SetTimes:" + elapsed + " " + duration);
        int minutes = elapsed / 60;
        int seconds = elapsed - (minutes * 60);
        elapsedLabel.setText(String.format("%d:%02d", minutes, seconds));
        int remaining = elapsed - duration;
        boolean sign = false;
        if (remaining < 0) sign = true;
        remaining = StrictMath.abs(remaining);
        minutes = remaining / 60;
        seconds = remaining - (minutes * 60);
        remainingLabel.setText(String.format("%s%d:%02d", (sign ? "-" : ""), minutes, seconds));
    }

    public void layoutControls() {

        // Compact: 30 dp buttons 40 dp apart around a quarter of widthDp. With widthDp 360, half
        // is 180 and the left margins are 30, 70 and 110 dp. The labels sit at the two ends of the
        // right-half track, the first at half plus 10 dp.
        if (compact) {
            int half = widthDp / 2;
            layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(30), ScreenDims.dp2px(30));
            layoutParams.setMargins(ScreenDims.dp2px(half / 2 - 40 - 20), ScreenDims.dp2px(5), 0, 0);
            replayButton.setLayoutParams(layoutParams);

            layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(30), ScreenDims.dp2px(30));
            layoutParams.setMargins(ScreenDims.dp2px(half / 2 - 20), ScreenDims.dp2px(5), 0, 0);
            playPauseButton.setLayoutParams(layoutParams);

            layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(30), ScreenDims.dp2px(30));
            layoutParams.setMargins(ScreenDims.dp2px(half / 2 + 40 - 20), ScreenDims.dp2px(5), 0, 0);
            stopButton.setLayoutParams(layoutParams);

            layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(50), ScreenDims.dp2px(20));
            layoutParams.setMargins(ScreenDims.dp2px((half + 10)), ScreenDims.dp2px(6), 0, 0);
            elapsedLabel.setLayoutParams(layoutParams);

            layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(50), ScreenDims.dp2px(20));
            layoutParams.setMargins(ScreenDims.dp2px(half + trackWidth - 10 - 50), ScreenDims.dp2px(6), 0, 0);
            remainingLabel.setLayoutParams(layoutParams);
            remainingLabel.setGravity(Gravity.RIGHT);
        } else {
            // Full width: buttons 50 dp apart near the middle, so widthDp 360 gives left margins
            // of 110, 160 and 210 dp, with the labels at both ends of the track.
            layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(30), ScreenDims.dp2px(30));
            layoutParams.setMargins(ScreenDims.dp2px(widthDp / 2 - 50 - 20), ScreenDims.dp2px(13), 0, 0);
            replayButton.setLayoutParams(layoutParams);

            layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(30), ScreenDims.dp2px(30));
            layoutParams.setMargins(ScreenDims.dp2px(widthDp / 2 - 20), ScreenDims.dp2px(13), 0, 0);
            playPauseButton.setLayoutParams(layoutParams);

            layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(30), ScreenDims.dp2px(30));
            layoutParams.setMargins(ScreenDims.dp2px(widthDp / 2 + 50 - 20), ScreenDims.dp2px(13), 0, 0);
            stopButton.setLayoutParams(layoutParams);

            layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(50), ScreenDims.dp2px(20));
            layoutParams.setMargins(ScreenDims.dp2px(10), ScreenDims.dp2px(30), 0, 0);
            elapsedLabel.setLayoutParams(layoutParams);

            layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(50), ScreenDims.dp2px(20));
            layoutParams.setMargins(ScreenDims.dp2px(trackWidth - 10 - 50), ScreenDims.dp2px(30), 0, 0);
            remainingLabel.setLayoutParams(layoutParams);
            remainingLabel.setGravity(Gravity.RIGHT);
        }
    }

    /**
     * Compact mode ignores the given width for the track, which stays half the device width; in
     * full mode the track matches widthDp. Call layoutControls afterwards to move the views.
     */
    public void setWidthDp(int width) {
        if (width != 0) {
            widthDp = width;
        } else widthDp = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;
        trackWidth = compact ? ScreenDims.DEVICE_DISPLAY_WIDTH_DIP / 2 : widthDp;
        controlHeight = compact ? 40 : 80;
        startOffset = compact ? ScreenDims.DEVICE_DISPLAY_WIDTH_DIP / 2 : 0;
    }

    public void showPauseIcon() {
        playPauseButton.setImageResource(R.drawable.ic_action_pause);
    }

    public void showPlayIcon() {
        playPauseButton.setImageResource(R.drawable.ic_action_play_white);
    }

    /**
     * progressPx is already in pixels, so it is rounded up and added to the track start moved 3 dp
     * left: with startOffset 0, progressPx 120.3 gives 121 px plus dp2px(-3).
     */
    public void updateSeekDot() {
        RelativeLayout.LayoutParams seekDotLayoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(7), ScreenDims.dp2px(7));
        int startLeft = ScreenDims.dp2px(startOffset - 3);
        seekDotLayoutParams.setMargins((int) Math.ceil(progressPx) + startLeft, ScreenDims.dp2px(compact ? 22 : 50), 0, 0);
        seekDot.setLayoutParams(seekDotLayoutParams);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Log.e(TAG, "ON DRAW ***************************************************************");
        RectF trackRect, progressRect, innerProgressRect;
        Paint trackPaint, progressPaint, innerProgressPaint;
        trackPaint = new Paint();
        progressPaint = new Paint();
        innerProgressPaint = new Paint();

        // In compact mode the progress bars end at the track start plus progressPx; in full mode
        // progressPx is used directly as their right edge.
        if (compact) {
            trackRect = new RectF(ScreenDims.dp2px(startOffset), ScreenDims.dp2px(23), ScreenDims.dp2px(startOffset + trackWidth - 5), ScreenDims.dp2px(29));
            progressRect = new RectF(ScreenDims.dp2px(startOffset), ScreenDims.dp2px(23), ScreenDims.dp2px(startOffset) + progressPx, ScreenDims.dp2px(29));
            innerProgressRect = new RectF(ScreenDims.dp2px(startOffset), ScreenDims.dp2px(25), ScreenDims.dp2px(startOffset) + progressPx, ScreenDims.dp2px(28));
        } else {
            trackRect = new RectF(ScreenDims.dp2px(5), ScreenDims.dp2px(51), ScreenDims.dp2px(trackWidth - 5), ScreenDims.dp2px(57));
            progressRect = new RectF(ScreenDims.dp2px(5), ScreenDims.dp2px(51), progressPx, ScreenDims.dp2px(57));
            innerProgressRect = new RectF(ScreenDims.dp2px(5), ScreenDims.dp2px(53), progressPx, ScreenDims.dp2px(56));
        }

        trackPaint.setColor(Color.argb(65, 127, 127, 127));
        trackPaint.setStrokeCap(Paint.Cap.BUTT);
        progressPaint.setColor(Color.rgb(107, 164, 204));
        progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        innerProgressPaint.setColor(Color.rgb(11, 62, 148));
        innerProgressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        innerProgressPaint.setStrokeCap(Paint.Cap.ROUND);

        // Drawn back to front: the faint grey track, the light blue progress, then a thinner dark
        // blue core. The buttons and dot are children drawn after onDraw, so they appear above
        // these bars.
        canvas.drawRoundRect(trackRect, 5, 5, trackPaint);
        canvas.drawRoundRect(progressRect, 5, 5, progressPaint);
        canvas.drawRoundRect(innerProgressRect, 1, 1, innerProgressPaint);
        super.onDraw(canvas);
    }
}
