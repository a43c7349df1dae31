/*
 * Callback for when a get-AM-row operation finishes; it receives FAILURE or SUCCESS and the
 * operation name.
 */
package com.welvelia.activities.common;

public interface OnGetAMRowCompleteListener {
    public final static int FAILURE = 0;
    public final static int SUCCESS = 1;

    public void onGetAMRowComplete(int feedbackOPResult, String operation);
}
