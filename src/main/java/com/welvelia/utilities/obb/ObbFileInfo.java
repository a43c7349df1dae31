/*
 * Describes the app's expansion files using the session state, one entry per file the state
 * reports.
 */
package com.welvelia.utilities.obb;

import com.welvelia.model.Session;
import com.welvelia.model.SessionState;

import java.util.ArrayList;

public class ObbFileInfo
{
    public final boolean isMain;
    public final int version;
    public final long fileSize;
    
    ObbFileInfo(boolean isM, int v, long sz)
    {
        isMain = isM;
        version = v;
        fileSize = sz;
    }
    
    public static ArrayList<ObbFileInfo> getFiles()
    {
        ArrayList<ObbFileInfo> list = new ArrayList<ObbFileInfo>();
        SessionState state = Session.getInstance().state;
        // The main entry takes level as its version and quota as its size; the non-main entry
        // takes stride and offset.
        if (state.hasQuota())
            list.add(new ObbFileInfo(true, state.getLevel(), state.getQuota()));
        if (state.hasOffset())
            list.add(new ObbFileInfo(false, state.getStride(), state.getOffset()));
        // The list holds zero, one or two entries, with the main entry first.
        return list;
    }
}
