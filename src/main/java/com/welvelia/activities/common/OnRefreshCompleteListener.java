/*
 * Callbacks a refresh process uses to report progress text with a progress value, move on to the
 * next program and check whether the refresh has finished.
 */
package com.welvelia.activities.common;

public interface OnRefreshCompleteListener {

    public void updateProgressLabelsAndStatus(String output, float progress);

    public void refreshNextProgram();

    public void checkIfRefreshCompletedAndThenContinue();
}
