package com.welvelia.activities.intropages.map;

import android.graphics.Matrix;

import com.welvelia.model.MapItem;

import java.util.ArrayList;

// The something like a model class, to hold the saved state of the map
public class MarkerState {
	/**
	 * The map transform in use; along with zoomLevel, this restores the view.
	 */
	public Matrix matrix;
	public ArrayList<MapItem> pois;
	public int zoomLevel;
}
