package com.welvelia.utilities;

import com.welvelia.model.MapItem;

import java.util.Comparator;

/*
 * Compare and sort MapItems or subclass of MapItem by order value, ascending.
 */
public class MapItemOrderComparator implements Comparator {
	
	public int compareByOrder(MapItem a, MapItem b) {
		// Explicit comparisons avoid the overflow that subtraction could cause.
		return a.order > b.order ? +1 : a.order < b.order ? -1 : 0; // ascending order
	}
	
	@Override
	public int compare(Object a, Object b) {
		// A non-MapItem argument throws ClassCastException.
		return this.compareByOrder((MapItem) a, (MapItem) b);
	}
}
