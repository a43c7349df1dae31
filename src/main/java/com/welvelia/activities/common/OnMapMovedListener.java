/*
 * Callback pair for when a map starts moving and stops moving, each given a tag string.
 */
package com.welvelia.activities.common;

public interface OnMapMovedListener {
    public void onMapMoveBegin(String tag);

    public void onMapMoveEnd(String tag);
}
