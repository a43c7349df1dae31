/*
 * Callback for the end of an asset download; it receives FAILURE, SUCCESS_NO_DATACHANGE or
 * SUCCESS_DATACHANGED, along with the operation name.
 */
package com.welvelia.activities.common;

public interface OnAssetDownloadCompleteListener {
    public final static int FAILURE = 0;
    public final static int SUCCESS_NO_DATACHANGE = 1;
    public final static int SUCCESS_DATACHANGED = 2;

    public void onAssetDownloadComplete(int synchOPResult, String operation);
}
