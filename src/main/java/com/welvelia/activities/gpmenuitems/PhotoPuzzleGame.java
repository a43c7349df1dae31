/*
 * Runs a sliding-tile picture puzzle. The image from the ImagePath extra is scaled to fit the
 * screen and cut into a square grid of image buttons, and the tiles list maps each board slot to
 * the image piece it shows, with one blank during play. The toolbar's action button cycles the
 * game through stopped, playing and done. Playing makes a solvable shuffle and starts a one-second
 * Handler tick, and tapping a tile that may move swaps it with the blank. Done counts the tiles in
 * their home slots, scores them by the difficulty factor plus a time bonus, and can report the
 * score with a nickname or after registration.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.RegistrationDialog;
import com.welvelia.activities.live.ParamLiveSender;
import com.welvelia.content.db.DateUtils2;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.AppUtils;
import com.welvelia.utilities.ToastHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class PhotoPuzzleGame extends BaseMenuItem {

    private static final String TAG = SharePhotoMenuItem_FunPhoto.class.getSimpleName();
    /**
     * Static, so the chosen level is shared by every instance and kept while the process lives;
     * wrapDifficulty keeps it in 0 to 2 after each increment, and it drives the grid size, the
     * labels and the score factor.
     */
    private static int difficulty;
    /**
     * Scaled image for the puzzle
     */
    private Bitmap puzzleBitmap;
    /**
     * Colors
     */
    private int emptyTileColor;
    /**
     * Maximum size of dynamic puzzle board
     */
    private int maxBoardHeight;
    /**
     * Limits in dp, recomputed from the display size and orientation each time onPlaybackStopped
     * builds the board.
     */
    private int maxBoardWidth;
    /**
     * Actual size of dynamic puzzle board
     */
    private int boardHeight;
    /**
     * Taken straight from the scaled bitmap's pixel size, so the image's pixels are treated as dp
     * and go through dp2px for layout.
     */
    private int boardWidth;
    /**
     * Half of the unused space on each axis, so the board sits centred in the maximum area.
     */
    private int boardTopMargin;
    private int boardLeftMargin;
    /**
     * Set by setGridFromDifficulty, where rows always equals columns.
     */
    private int columns;
    /**
     * User interface components
     */
    private RelativeLayout boardLayout, toolbarLayout;
    private Button actionButton, difficultyButton;
    /**
     * Recreated along with the toolbar, so tickTask writes to whichever view buildToolbar made
     * last.
     */
    private TextView timerText;
    private int rows;
    /**
     * Variables for timer
     */
    private Date startTime;
    /**
     * Set by tickTask to the minutes part of the elapsed time (0 to 59); computeScore and the
     * bonus display compare it against 10.
     */
    private int elapsedSeconds;
    /**
     * Created on the main thread in onCreate; it carries the tick chain, which onDestroy cancels.
     */
    private Handler handler;
    /**
     * Game state: STOPPED, PLAYING, DONE
     */
    private int gameState;
    private String title;
    private String subtitle;
    private Options options;
    /**
     * Game identifier
     */
    private String gameName;
    /**
     * Leaderboard
     */
    private String leaderboard;
    /**
     * True when the Leaderboard option is present; it switches on the score button and the report
     * choice in the result dialog.
     */
    private boolean hasLeaderboard;
    private boolean registrationRequired;
    /**
     * Registration state from creation; onResume compares it with the current state to submit a
     * score once the user has registered.
     */
    private boolean wasSignedIn;
    private String nickName;
    private long menuItemId;
    /**
     * Title bar height in dp, 44 or 80 depending on the subtitle line, subtracted from the board's
     * height limit.
     */
    private int titleHeight;
    /**
     * When null, onPlaybackStopped finishes the activity; its file name is also sent with a
     * reported score.
     */
    private String imagePath = null;
    /**
     * Variables for score calculation
     */
    private int placedCount;
    /**
     * Cell count including the blank, so a solved board has tileCount - 1 placed tiles.
     */
    private int tileCount;
    private int score;
    /**
     * Integer part of the bonus included in score, shown in the result dialog.
     */
    private int timeBonus;
    /**
     * Recomputed in onCreate and onConfigurationChanged; it decides which display dimension limits
     * the board's height.
     */
    private boolean landscape;
    /**
     * Scales tile bitmaps from dp to px
     */
    private Matrix tileMatrix = new Matrix();
    /**
     * The tile whose move is still settling; while it is non-null, tile clicks are ignored so that
     * moves cannot overlap.
     */
    private GridDirection swappingTile;
    /**
     * Indexed by board slot; each entry's gridPosition is the image piece it shows (its home
     * slot), and the entry with selected set is the blank.
     */
    private ArrayList<GridDirection> tiles;

    /**
     * Timer goes off every second
     */
    Runnable tickTask = new Runnable() {
        // Re-posts itself every second only while playing, so moving to any other state ends the
        // chain on its next run.
        public void run() {
            if (gameState == 1) {
                Date currentTime = new Date();
                // Example: 125 s after the start gives seconds 5, minutes 2 and hours 0, shown as
                // 2:05.
                long diff = (currentTime.getTime() - startTime.getTime()) / 1000;
                int seconds = (int) (diff % 60);
                int minutes = (int) (diff / 60);
                int hours = minutes / 60;
                minutes = minutes % 60;
                elapsedSeconds = minutes;
                new Formatter();
                if (hours > 0) {
                    timerText
                            .setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
                } else {
                    timerText.setText(String.format("%d:%02d", minutes, seconds));
                }
                // During the first ten minutes, two ticks of every ten seconds replace the clock:
                // a seconds value ending in 3 shows Bonus, and one ending in 4 shows the bonus
                // earned so far, e.g. at minute 2 with factor 2 it shows + 16.
                if (elapsedSeconds < 10 && seconds % 10 == 3) {
                    timerText.setText("Bonus");
                    handler.postDelayed(tickTask, 1000);
                } else if (elapsedSeconds < 10 && seconds % 10 == 4) {
                    int bonusScore = (int) ((10 - elapsedSeconds) * getScoreFactor());
                    timerText.setText(String.format("+ %d", bonusScore));
                    handler.postDelayed(tickTask, 1000);
                } else {
                    handler.postDelayed(tickTask, 1000);
                }
            }
        }
    };
    Runnable refreshTask = new Runnable() {
        public void run() {
            closeActivity();
        }
    };

    /**
     * Count the number of correctly placed tiles
     */
    private int countPlacedTiles() {
        // A tile counts as placed when its home slot equals the slot it sits in; the blank is
        // never counted, so a solved board returns tileCount - 1.
        int placed = 0;
        for (int i = 0; i < tileCount; i++) {
            GridDirection t = tiles.get(i);
            if (t.gridPosition == i) {
                if (!t.selected) {
                    placed++;
                }
            } else {
                t.button.setAlpha(64);
            }
        }
        return placed;
    }

    private void resetTimerText() {
        timerText.setText("0:00");
    }

    private void wrapDifficulty() {
        // Wrap around to beginning if all modes have been cycled
        if (difficulty > 2) {
            difficulty = 0;
        }
    }

    /**
     * Names the next step for the action button: Stop while playing, Reset when done, Play when
     * stopped.
     */
    private String getActionText() {
        String message;
        switch (gameState) {
            case 1:
                message = getString(R.string.strPhotpPuz_Stop);
                break;
            case 2:
                message = getString(R.string.strPhotpPuz_Reset);
                break;
            default:
                message = getString(R.string.strPhotpPuz_Play);
                break;
        }
        return message;
    }

    /**
     * Shows the level name while stopped; once a game has started it shows the score multiplier
     * text instead.
     */
    private String getDifficultyLabel() {
        String message;
        if (gameState != 0) {
            message = getScoreMultiplierLabel();
        } else {
            switch (difficulty) {
                case 0:
                    message = getString(R.string.strPhotpPuz_Easy);
                    break;
                case 1:
                    message = getString(R.string.strPhotpPuz_Medium);
                    break;
                case 2:
                    message = getString(R.string.strPhotpPuz_Difficult);
                    break;
                case 3:
                    message = getString(R.string.strPhotpPuz_Crazy);
                    break;
                default:
                    message = getString(R.string.strPhotpPuz_Easy);
                    break;
            }
        }
        return message;
    }

    /**
     * Level 0 shows the Easy text; levels 1 to 3 show 2x, 4x and 8x texts, matching
     * getScoreFactor.
     */
    private String getScoreMultiplierLabel() {
        String message;
        switch (difficulty) {
            case 0:
                message = getString(R.string.strPhotpPuz_Easy);
                break;
            case 1:
                message = getString(R.string.strPhotpPuz_2xScore);
                break;
            case 2:
                message = getString(R.string.strPhotpPuz_4xScore);
                break;
            case 3:
                message = getString(R.string.strPhotpPuz_8xScore);
                break;
            default:
                message = getString(R.string.strPhotpPuz_Easy);
                break;
        }
        return message;
    }

    /**
     * Makes a square grid of 3, 4, 6 or 8 per side, with 3 for any other value.
     */
    private void setGridFromDifficulty() {
        switch (difficulty) {
            case 0:
                columns = 3;
                rows = 3;
                break;
            case 1:
                columns = 4;
                rows = 4;
                break;
            case 2:
                columns = 6;
                rows = 6;
                break;
            case 3:
                columns = 8;
                rows = 8;
                break;
            default:
                columns = 3;
                rows = 3;
                break;
        }
        // Example: level 1 gives 4 x 4 = 16 cells, which during play are 15 movable tiles and one
        // blank.
        tileCount = columns * rows;
        // The column count is also stored in GridDirection's static gridColumns, which all tiles
        // share.
        GridDirection.gridColumns = columns;
    }

    /**
     * Set score multiplier Harder difficulty levels give a higher multiplier to reward the player.
     */
    private double getScoreFactor() {
        // Doubles with each level (1, 2, 4, 8) and multiplies both the placed-tile count and the
        // time bonus.
        double f;
        switch (difficulty) {
            case 0:
                f = 1.0;
                break;
            case 1:
                f = 2.0;
                break;
            case 2:
                f = 4.0;
                break;
            case 3:
                f = 8.0;
                break;
            default:
                f = 1.0;
                break;
        }
        return f;
    }

    /**
     * Add the tile views to the board and attach their click listeners
     */
    private void attachTileListeners() {
        // Removing every view first stops old buttons from piling up when the board is rebuilt
        // after a shuffle or a level change.
        clearBoardViews();
        for (int i = 0; i < tileCount; i++) {
            GridDirection t = tiles.get(i);
            // The blank gets no view, so its cell shows the board's background, which
            // onPlaybackStopped sets to emptyTileColor.
            if (!t.selected) {
                boardLayout.addView(t.button, t.layoutParams);
                t.button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        GridDirection t1 = (GridDirection) v.getTag();
                        // Clicks count only while playing and while no move is settling; the
                        // button's tag carries the tile so that its current slot can be looked up.
                        if (gameState == 1 && swappingTile == null) {
                            GridDirection t = (GridDirection) v.getTag();
                            int index = indexOfTile(t);
                            // Only a nonzero directionBetween result, taken between this tile's
                            // slot and the blank's slot, leads to a move.
                            if (t.directionBetween(index, indexOfEmptyTile()) != 0) {
                                moveTile(index);
                            }
                        }
                    }
                });
            }
        }
    }

    private void clearBoardViews() {
        boardLayout.removeAllViews();
    }

    /**
     * Create tile views by slicing the bitmap
     */
    private void buildTileViews() {
        int tileHeight, tileWidth;
        // Integer division drops leftover pixels at the right and bottom; e.g. a 322-pixel-wide
        // image over 4 columns gives 80-pixel tiles and leaves 2 pixels unused.
        tileWidth = puzzleBitmap.getWidth() / columns;
        tileHeight = puzzleBitmap.getHeight() / rows;
        for (int i = 0; i < tileCount; i++) {
            GridDirection t = tiles.get(i);
            // The crop comes from the tile's home slot, while its screen position (x2, y2) comes
            // from the slot it occupies; e.g. with 80-pixel tiles and 4 columns, home slot 5 crops
            // from (80, 80).
            int x = (t.gridPosition % columns) * tileWidth;
            int y = (t.gridPosition / columns) * tileHeight;
            int x2 = (i % columns) * tileWidth;
            int y2 = (i / columns) * tileHeight;
            // create button with tile image and layout parameters from current difficulty level
            ImageButton b = new ImageButton(this);
            // Cropping one pixel in from each side leaves a thin gap between tiles, and tileMatrix
            // enlarges the crop from dp to px so that it matches the button size set below.
            b.setImageBitmap(Bitmap.createBitmap(puzzleBitmap, x + 1, y + 1, tileWidth - 2, tileHeight - 2, tileMatrix, true));
            b.setPadding(ScreenDims.dp2px(1), ScreenDims.dp2px(1), ScreenDims.dp2px(1),
                    ScreenDims.dp2px(1));
            b.setBackgroundColor(emptyTileColor);
            // The tag lets the shared click handler get back from a button to its tile.
            b.setTag(t);
            t.button = b;
            // Size and margins are in px after dp2px; moveTile swaps these params between tiles
            // and reads their margins to animate.
            t.layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(tileWidth),
                    ScreenDims.dp2px(tileHeight));
            t.layoutParams.setMargins(ScreenDims.dp2px(x2), ScreenDims.dp2px(y2), 0, 0);
        }
    }

    /**
     * Returns -1 when no tile is marked blank, which is the state after shuffleTiles(false);
     * moveTile then does nothing.
     */
    private int indexOfEmptyTile() {
        for (int i = 0; i < tileCount; i++) {
            GridDirection t = tiles.get(i);
            if (t.selected) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Show the result dialog with the score
     */
    private void showResultDialog() {
        // Builds the message from the score, timeBonus and placedCount set by computeScore, so it
        // must run after that.
        String message;
        message = "You scored: " + score + " !\n";
        String bonusText = "Your score includes " + timeBonus + " time bonus point(s) for completing within 10 minutes and a x"
                + getScoreFactor() + " difficulty factor.";
        if (placedCount == tileCount - 1)/* Solving the puzzle requires all but one tile be placed */ {
            message = "Congratulations!\nYou placed all " + (tileCount - 1) + " tiles.\n" + message + "\n" + bonusText;
        } else {
            message += "\nYou placed " + placedCount + " of " + (tileCount - 1) + " tiles.\n" + bonusText;
        }
        AlertDialog dialog;
        // show result dialog
        dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        // With a leaderboard and a positive score, Continue takes the negative slot and Report
        // score the positive one; otherwise Continue is the only button, in the neutral slot.
        dialog.setButton(
                hasLeaderboard && score > 0 ? DialogInterface.BUTTON_NEGATIVE
                        : DialogInterface.BUTTON_NEUTRAL, getResources()
                        .getString(R.string.txtContinue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (hasLeaderboard && score > 0) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
                    .getString(R.string.strReportScore), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    reportScore();
                }
            });
        }
        dialog.setIcon(R.drawable.android_app_icon);
        dialog.show();
    }

    private void reportScore() {
        // When registration is required, a false result from the registration check stops here,
        // and onResume later submits once the user has registered; otherwise a missing nickname
        // goes through promptNickname, which submits on OK.
        if (registrationRequired) {
            // check for registration before attempting to report score
            RegistrationDialog rd = new RegistrationDialog();
            boolean registered = rd.checkRegistrationRequired(this, title, false);
            if (!registered) {
                return;
            }
        } else if (nickName == null || nickName.length() < 1) {
            promptNickname();
            return;
        }
        submitScore();
    }

    private void submitScore() {
        ParamLiveSender liveSender = new ParamLiveSender();
        // The request carries the nickname, the game name, the score, the file name of the puzzle
        // image and the current ISO time; a false return only shows a failure toast.
        boolean sendEmail = liveSender.sendRequest(this, nickName, gameName, score,
                55, menuItemId, AppUtils.getFileName(imagePath), DateUtils2.nowIso());
        if (!sendEmail) {
            ToastHelper.showToastText(this,
                    getResources().getString(R.string.strScoreReportingFailed),
                    Toast.LENGTH_SHORT);
        } else {
            // After a successful send, a session nickname that differs from the local one replaces
            // it and is saved, with a dialog worded by whether the local one was empty; a matching
            // one is saved and confirmed by a toast, and with no session nickname nothing more
            // happens.
            if (Session.getInstance().nickname == null) {} else if (nickName == null
                    || !nickName.equals(Session
                    .getInstance().nickname)) {
                // the session holds a different nickname; adopt it and tell the user
                String title2;
                if (nickName == null || nickName.length() < 1) {
                    title2 = "We have assigned you a nickname based on your email:";
                } else {
                    title2 = "Your nickname was already in use, we have assigned you an alternate:";
                }
                nickName = Session.getInstance().nickname;
                SystemSettings.setNickName(nickName);
                String msg = "Your score has been reported.";
                String message = title2 + "\n\t\t" + nickName + "\n" + msg;
                AlertDialog dialog;
                dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(
                        R.string.txtContinue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.setIcon(R.drawable.android_app_icon);
                dialog.show();
            } else {
                SystemSettings.setNickName(nickName);
                ToastHelper.showToastText(this,
                        getResources().getString(R.string.strScoreReported),
                        Toast.LENGTH_SHORT);
            }
        }
    }

    private void promptNickname() {
        // OK trims the entry, saves it as the nickname and submits the score; Cancel only closes
        // the dialog, so nothing is reported.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        alert.setTitle(title);
        alert.setMessage("Please select a NickName");
        alert.setView(input);
        alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                nickName = input.getText().toString().trim();
                if (nickName != null) {
                    SystemSettings.setNickName(nickName);
                    submitScore();
                }
            }
        });
        alert.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.setIcon(R.drawable.android_app_icon);
        alert.show();
    }

    /**
     * Compares by identity, finding the slot that holds this exact tile object, or -1 if none
     * does.
     */
    private int indexOfTile(GridDirection t) {
        for (int i = 0; i < tileCount; i++) {
            if (t == tiles.get(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Used by the score button: starts HTMLPageMenuItem with the menu item id and game name,
     * adding the saved nickname only when it is non-empty, then applies the slide transition.
     */
    public static void launch(Activity activity, long menuItemId, String game) {
        Intent myIntent = new Intent(activity, HTMLPageMenuItem.class);
        myIntent.putExtra("MenuItemID", menuItemId);
        myIntent.putExtra("GameName", game);
        String nickname = SystemSettings.getNickName();
        if (nickname != null && nickname.length() > 0) {
            myIntent.putExtra("NickName", nickname);
        }
        activity.startActivity(myIntent);
        activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
    }

    private void shuffleTiles(boolean full) {
        // Builds a new list each time, so the old tiles and their buttons are dropped; callers
        // must run buildTileViews and attachTileListeners afterwards, before any button is used.
        tiles = new ArrayList<GridDirection>();
        Random rand = new Random();
        for (int i = 0; i < tileCount; i++) {
            int gridPosition = 0;
            boolean validPosition = false;
            // Unshuffled, slot i gets piece i and there is no blank; a full shuffle draws random
            // pieces and retries until it gets one not yet used.
            while (!validPosition) {
                int j;
                if (full) {
                    // Rejection sampling needs more draws for the last slots, but the grid holds
                    // at most 64 cells here.
                    gridPosition = rand.nextInt(tileCount);
                } else {
                    gridPosition = i;
                }
                validPosition = true;
                // reject grid positions already taken
                if (full) {
                    for (j = 0; j < tiles.size(); j++) {
                        if (tiles.get(j).gridPosition == gridPosition) {
                            validPosition = false;
                            break;
                        }
                    }
                }
            }
            // the tile for the last grid position becomes the blank tile
            GridDirection t = new GridDirection();
            t.gridPosition = gridPosition;
            if (full) {
                // Only a full shuffle marks a blank, so an unshuffled board shows every piece.
                if (t.gridPosition == tileCount - 1) {
                    t.selected = true;
                }
            }
            tiles.add(t);
        }
        if (full && !isSolvable()) {
            // swapping two non-blank tiles flips the parity and makes the board solvable
            int a = tiles.get(0).selected ? 1 : 0;
            int b = tiles.get(a + 1).selected ? a + 2 : a + 1;
            int p = tiles.get(a).gridPosition;
            tiles.get(a).gridPosition = tiles.get(b).gridPosition;
            tiles.get(b).gridPosition = p;
        }
    }

    private boolean isSolvable() {
        int inversions = 0, blank = 0;
        // Counts pairs of non-blank tiles whose home slots appear in reverse order along the
        // board, and records the blank's slot.
        for (int i = 0; i < tileCount; i++) {
            if (tiles.get(i).selected) {
                blank = i;
                continue;
            }
            for (int j = i + 1; j < tileCount; j++) {
                if (!tiles.get(j).selected && tiles.get(j).gridPosition < tiles.get(i).gridPosition) {
                    inversions++;
                }
            }
        }
        // With an odd column count a vertical move changes the inversion count by an even number,
        // so even inversions alone decide; with an even count each vertical move flips the parity,
        // so the blank's row plus rows - 1 (its home row) is added. Example: on 4 x 4 with the
        // blank in slot 5 this adds 1 + 3 = 4.
        if (columns % 2 == 0) {
            inversions += blank / columns + rows - 1;
        }
        return inversions % 2 == 0;
    }

    private void computeScore(int placed) {
        double timeBonus = 0;
        // The bonus needs a solved board (every tile but the blank placed) and a minute value
        // below 10 from tickTask.
        if (elapsedSeconds < 10 && placed >= tileCount - 1) {
            // In order to qualify for bonus player must complete puzzle and must do so quickly.
            // The elapsed minutes must be less than 10
            timeBonus = (10 - elapsedSeconds) * getScoreFactor();
        }
        // Example: level 1 (factor 2), a solved 4 x 4 board with 15 placed at minute 3 gives a
        // bonus of (10 - 3) x 2 = 14 and a score of 15 x 2 + 14 = 44; both fields keep the
        // truncated int.
        double score = (placed * getScoreFactor()) + timeBonus;
        this.timeBonus = (int) timeBonus;
        this.score = (int) score;
    }

    /**
     * Build layout for board
     */
    private void onPlaybackStopped() {
        if (boardLayout != null) {
            // Any earlier board is dropped by clearing the whole container before a new one is
            // built, as happens after rotation.
            middleLinearLayout.removeAllViews();
        }
        boardLayout = new RelativeLayout(this);
        boardLayout.setGravity(Gravity.CENTER);
        boardLayout.setBackgroundColor(Color.BLACK);
        // Landscape swaps which display dimension limits the height and which the width; the
        // height limit also loses the status bar, the title bar and a fixed 55 dp.
        if (landscape) {
            maxBoardHeight = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - ScreenDims.STATUS_BAR_HEIGHT_DIP
                    - titleHeight - 48 - 7;
            maxBoardWidth = ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP;
        } else {
            maxBoardHeight = ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - ScreenDims.STATUS_BAR_HEIGHT_DIP
                    - titleHeight - 48 - 7;
            maxBoardWidth = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;
        }
        boardHeight = maxBoardHeight;
        boardLayout.setBackgroundColor(emptyTileColor);
        if (imagePath != null) {
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            // Decoded at full size (inSampleSize 1) with a 16 KB scratch buffer.
            options2.inSampleSize = 1;
            options2.inTempStorage = new byte[16 * 1024];
            Bitmap tempBa = BitmapFactory.decodeFile(imagePath, options2);
            if (tempBa == null) {
                // The image file is missing or cannot be decoded: there is no picture to cut into
                // tiles.
                finish();
                return;
            }
            float widthHeightRatio, boardHeightRatio;
            widthHeightRatio = ((float) maxBoardWidth) / ((float) tempBa.getWidth());
            boardHeightRatio = ((float) maxBoardHeight) / ((float) tempBa.getHeight());

            Matrix matrix = new Matrix();
            // Uses the smaller ratio, so the whole image fits both limits and keeps its aspect;
            // e.g. a 640 x 480 image in a 320 x 400 area scales by 0.5 to 320 x 240.
            if (widthHeightRatio < boardHeightRatio) {
                matrix.postScale(widthHeightRatio, widthHeightRatio);
            } else {
                matrix.postScale(boardHeightRatio, boardHeightRatio);
            }
            puzzleBitmap = Bitmap.createBitmap(tempBa, 0, 0, tempBa.getWidth(),
                    tempBa.getHeight(), matrix, true);
            boardWidth = puzzleBitmap.getWidth();
            boardHeight = puzzleBitmap.getHeight();
        } else {
            // Without an image path there is no picture to cut into tiles.
            finish();
            return;
        }
        // puzzleBitmap must be set before the tiles are cut, and the tiles list must already
        // exist; onCreate shuffles before calling this method.
        buildTileViews();
        attachTileListeners();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ScreenDims.dp2px(boardWidth), ScreenDims.dp2px(boardHeight));
        boardTopMargin = 0;
        boardLeftMargin = 0;
        // Centres the board: in the example above, (400 - 240) / 2 gives an 80 dp top margin and
        // no left margin.
        if (boardWidth < maxBoardWidth) {
            boardLeftMargin = (maxBoardWidth - boardWidth) / 2;
        }
        if (boardHeight < maxBoardHeight) {
            boardTopMargin = (maxBoardHeight - boardHeight) / 2;
        }
        layoutParams.setMargins(ScreenDims.dp2px(boardLeftMargin),
                ScreenDims.dp2px(boardTopMargin), 0, 0);
        middleLinearLayout.addView(boardLayout, layoutParams);
    }

    private void moveTile(int v) {
        int i = indexOfEmptyTile();
        // v is the clicked tile's slot; when there is no blank (-1) nothing moves.
        if (i != -1) {
            GridDirection t1, t2;
            t1 = tiles.get(v);
            t2 = tiles.get(i);
            // swap tiles
            tiles.set(i, t1);
            tiles.set(v, t2);
            // perform a slide animation on tile being swapped
            t1.button.playSoundEffect(SoundEffectConstants.CLICK);
            // swap tile layout parameters
            RelativeLayout.LayoutParams lp1, lp2;
            lp1 = t1.layoutParams;
            lp2 = t2.layoutParams;
            // The blank has no view, so only the moving tile is animated; swapping the params
            // gives it the blank's cell and gives the blank the old cell.
            t2.layoutParams = lp1;
            t1.layoutParams = lp2;
            // Setting swappingTile blocks further clicks until the delayed step below clears it.
            swappingTile = t1;
            // The offsets are the px margin differences, which carry the button from its old cell
            // to the blank's cell on screen.
            TranslateAnimation ta = new TranslateAnimation(0, lp2.leftMargin - lp1.leftMargin, 0,
                    lp2.topMargin - lp1.topMargin);
            ta.setDuration(100);
            // make the animation stick after being performed so the button doesn't return to
            // original position
            ta.setFillAfter(true);
            t1.button.clearAnimation();
            t1.button.startAnimation(ta);
            // Waits 250 ms, longer than the 100 ms slide, then applies the real layout params and
            // removes the animation so that the button stays in place without the fill-after
            // transform.
            t1.button.postDelayed(new Runnable() {
                public void run() {
                    if (swappingTile != null) {
                        swappingTile.button.setLayoutParams(swappingTile.layoutParams);
                        swappingTile.button.clearAnimation();
                        swappingTile = null;
                    }
                }
            }, 250);
        }
    }

    private void buildToolbar() {
        // Build toolbar layout and place it at the bottom of screen
        if (toolbarLayout != null) {
            // The old toolbar is removed so that a rebuild after rotation does not stack toolbars.
            middleLayout.removeView(toolbarLayout);
        }
        toolbarLayout = new RelativeLayout(this);
        toolbarLayout.setId(R.id.photopuzzletoolbar);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ScreenDims.TOOLBAR_HEIGHT_PX);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        toolbarLayout.setPadding(0, ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5));
        middleLayout.addView(toolbarLayout, layoutParams);
        toolbarLayout.setBackgroundColor(Color.rgb(57, 57, 57));
        // create timer view
        timerText = new TextView(this);
        timerText.setTextColor(Color.WHITE);
        timerText.setTextSize(20);
        resetTimerText();
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ScreenDims.dp2px(100));
        layoutParams.setMargins(ScreenDims.dp2px(10), 0, 0, 0);
        timerText.setGravity(Gravity.CENTER);
        toolbarLayout.addView(timerText, layoutParams);
        // create action button (Play/Stop/Reset modes)
        actionButton = new Button(this);
        actionButton.setBackgroundColor(Color.TRANSPARENT);
        actionButton.setText(getActionText());
        actionButton.setTextColor(Color.WHITE);
        actionButton.setTextSize(18);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        toolbarLayout.addView(actionButton, layoutParams);
        actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                advanceGameState();
            }
        });
        // create difficulty button
        difficultyButton = new Button(this);
        difficultyButton.setBackgroundColor(Color.TRANSPARENT);
        difficultyButton.setText(getDifficultyLabel());
        difficultyButton.setTextColor(Color.WHITE);
        difficultyButton.setTextSize(18);
        layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(85),
                ScreenDims.dp2px(40));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        toolbarLayout.addView(difficultyButton, layoutParams);
        difficultyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Changing the level makes a new square grid in solved order on the current
                // picture; advanceGameState disables this button while playing and when done.
                difficulty++;
                wrapDifficulty();
                difficultyButton.setText(getDifficultyLabel());
                setGridFromDifficulty();
                shuffleTiles(false);
                buildTileViews();
                attachTileListeners();
            }
        });
    }

    /**
     * Advance game state in response to action button being pressed
     */
    private void advanceGameState() {
        // Cycles 0 stopped, 1 playing, 2 done, then back to 0.
        gameState++;
        if (gameState > 2) {
            gameState = 0;
        }
        actionButton.setText(getActionText());
        switch (gameState) {
            case 0:
                // Stopped: restores the solved picture with no blank, allows level changes again
                // and clears the clock.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                difficultyButton.setText(getDifficultyLabel());
                difficultyButton.setEnabled(true);
                shuffleTiles(false);
                buildTileViews();
                attachTileListeners();
                resetTimerText();
                break;
            case 1:
                difficultyButton.setText(getScoreMultiplierLabel());
                difficultyButton.setEnabled(false);
                // Playing: builds a solvable shuffle, records startTime and starts the tick chain
                // 300 ms later.
                shuffleTiles(true);
                buildTileViews();
                attachTileListeners();
                resetTimerText();
                // Start timer
                startTime = new Date();
                handler.postDelayed(tickTask, 300);
                break;
            case 2:
                difficultyButton.setText(getDifficultyLabel());
                difficultyButton.setEnabled(false);
                // Count the number of correctly placed tiles
                placedCount = countPlacedTiles();
                computeScore(placedCount);
                timerText.setText(String.format("Score: %d", score));
                showResultDialog();
                break;
        }
    }

    /**
     * Rebuilds the title, the board and the toolbar for the new orientation; the board keeps the
     * current tile arrangement because tiles is not reshuffled here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        super.setTitle4(title, (hasLeaderboard ? -50 : 0));
        super.setSubtitle(subtitle);
        // change background for new orientation
        onPlaybackStopped();
        // change toolbar layout for new orientation
        buildToolbar();
    }

    /**
     * Extras for the base class fields are read before super.onCreate runs; if that call throws,
     * the activity is finished and nothing else is set up.
     */
    @Override
    public void onCreate(Bundle icicle) {
        menuItemId = getIntent().getExtras().getLong("MenuItemID");
        title = getIntent().getExtras().getString("Title");
        subtitle = getIntent().getExtras().getString("Subtitle");
        customTitleBackgroundFile = getIntent().getExtras().getString("CustomTitleBackgroundImageFN");
        suppressTitleSubtitle = getIntent().getExtras().getBoolean("SuppressTitleSubtitleText");
        suppressSubtitleLine = getIntent().getExtras().getBoolean("SuppressSubtitleLine");
        syncEnabled = false;
        backgroundType = 0;
        // 44 dp without the subtitle line and 80 dp with it; used in the board's height limit.
        titleHeight = suppressSubtitleLine ? 44 : 80;
        String optionsString = getIntent().getExtras().getString("Options");
        try {
            super.onCreate(icicle);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create page", e);
            finish();
            return;
        }
        options = new Options(optionsString);
        String colorStr;
        colorStr = options.getStringValue("EmptyTileColor");
        emptyTileColor = Color.BLACK;
        if (colorStr != null) {
            // Color.parseColor accepts forms such as #RRGGBB and throws IllegalArgumentException
            // for other strings; without the option, the colour stays black.
            emptyTileColor = Color.parseColor(colorStr);
        }
        gameName = options.getStringValue("Game");
        if (gameName == null) {
            gameName = "game";
        }
        leaderboard = options.getStringValue("Leaderboard");
        hasLeaderboard = leaderboard != null;
        registrationRequired = options.getBooleanValue("RegistrationRequired");
        wasSignedIn = SystemSettings.isUserRegistered();
        nickName = SystemSettings.getNickName();
        if (nickName == null) {
            nickName = SystemSettings.getFirstName();
        }
        imagePath = getIntent().getExtras().getString("ImagePath");
        // Converts 1 dp to px, so tile crops are enlarged to the same px size that the layout
        // gives each tile.
        tileMatrix.postScale((float) ScreenDims.doubleDP2DoublePX(1.0), (float) ScreenDims.doubleDP2DoublePX(1.0));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // init score button
        if (hasLeaderboard) {
            ((ImageButton) findViewById(R.id.baseNextIBtn)).setVisibility(View.GONE);
            // With a leaderboard, the next button is hidden and the tour button becomes a score
            // button, labelled with the leaderboard text, that calls launch for this game.
            Button scoreButton = (Button) findViewById(R.id.baseTourBtn);
            scoreButton.setVisibility(View.VISIBLE);
            scoreButton.setPadding(ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5), 0);
            scoreButton.setText(leaderboard);
            scoreButton.setTextColor(Color.WHITE);
            scoreButton.setVisibility(View.VISIBLE);
            scoreButton.setGravity(Gravity.CENTER);
            scoreButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    launch(PhotoPuzzleGame.this, menuItemId, gameName);
                }
            });
        }
        super.setTitle4(title, (hasLeaderboard ? -50 : 0));
        super.setSubtitle(subtitle);
        middleLayout.setBackgroundColor(Color.BLACK);
        middleLinearLayout.setBackgroundColor(Color.BLACK);
        // Order matters: the static level is wrapped first because it may carry over from an
        // earlier instance, the grid size is needed before tiles are made, and tiles are needed
        // before onPlaybackStopped cuts the image.
        wrapDifficulty();
        setGridFromDifficulty();
        shuffleTiles(false);
        onPlaybackStopped();
        // Created before buildToolbar, so that the action button can post ticks.
        handler = new Handler();
        buildToolbar();
    }

    /**
     * Cancels any pending tick so that it does not run after the activity is gone.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(tickTask);
        super.onDestroy();
    }

    /**
     * If the user has registered since the last check, their first name becomes the nickname
     * (saved only when non-empty) and the score is submitted; setting wasSignedIn means this
     * happens only once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!wasSignedIn && SystemSettings.isUserRegistered()) {
            nickName = SystemSettings.getFirstName();
            if (nickName != null && nickName.length() > 0) {
                SystemSettings.setNickName(nickName);
            }
            wasSignedIn = true;
            submitScore();
        }
    }
}
