/*
 * Holds references to a player layout's artwork, play and skip buttons, time labels and root, as
 * plain public fields.
 */
package com.welvelia.activities.controls;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PlayerViews {
    public ImageView artwork;
    public ImageView playButton;
    public ImageView skipButton;
    public TextView elapsedText;
    public TextView remainingText;
    public RelativeLayout root;
}
