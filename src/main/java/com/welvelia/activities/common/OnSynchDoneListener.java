/*
 * Callback for the end of a sync; it receives FAILURE, SUCCESS_NO_DATACHANGE or
 * SUCCESS_DATACHANGED, along with the operation name.
 */
package com.welvelia.activities.common;

public interface OnSynchDoneListener {
    public final static int FAILURE = 0;
    public final static int SUCCESS_NO_DATACHANGE = 1;
    public final static int SUCCESS_DATACHANGED = 2;

    public void onSynchDone(int synchOPResult, String operation);
}
