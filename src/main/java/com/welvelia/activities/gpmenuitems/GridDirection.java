package com.welvelia.activities.gpmenuitems;

import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * Basic list of buttons which record which direction they
 * are from the selected button
 * 
 */

public class GridDirection {
	public static int gridColumns;
	
	public ImageButton button;
	public RelativeLayout.LayoutParams layoutParams;
	public int gridPosition;
	public boolean selected;
	
	// 1 right, 2 left, 3 above, 4 below, 0 not adjacent
	public int directionBetween(int gridPosition, int fromGridPosition) {
		// Positions are row-major. For example, with 4 columns, position 6 is at x=2, y=1.
		int y = gridPosition / gridColumns;
		int x = gridPosition % gridColumns;
		int y2 = fromGridPosition / gridColumns;
		int x2 = fromGridPosition % gridColumns;
		int dx = x2 - x;
		int dy = y2 - y;
		
		// Only direct horizontal or vertical neighbours count; diagonal cells return 0.
		if(y2 == y) {
			if(dx == 1) {
				return 1;
			} else if(dx == -1) {
				return 2;
			}
		} else if(x2 == x) {
			if(dy == 1) {
				return 4;
			} else if(dy == -1) {
				return 3;
			}
		}
		
		return 0;
	}
}
