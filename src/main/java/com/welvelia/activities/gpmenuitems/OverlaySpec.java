/*
 * Parses a comma-separated frame spec: frame id, frame name, overlay count, then that many overlay
 * paths. For example, "f1,Frame,2,a.png,b.png" yields two overlays.
 */
package com.welvelia.activities.gpmenuitems;

import android.util.Log;

import java.util.ArrayList;

public class OverlaySpec {
	public String frameId;
	public String frameName;
	public int overlayCount;
	public ArrayList<Overlay> overlays;
	private static final String TAG = OverlaySpec.class.getSimpleName();
	
	public static OverlaySpec parse(String s)
	{
		Log.i(TAG,"Raw String:"+s);
		
		String []tokens = s.split("[,]");
		
		int index = 2;
		
		OverlaySpec o = new OverlaySpec();
		o.overlays = new ArrayList<Overlay>();
		o.frameId = tokens[0];
		o.frameName = tokens[1];
		
		// An unparsable count leaves overlayCount at 0, giving a spec with no overlays.
		try {
			o.overlayCount = Integer.parseInt(tokens[index++]);
		}
		catch (Exception ex)
		{
			Log.e(TAG,"failure parsing numOverlays:"+ex.getLocalizedMessage());
		}
		index = 3;
		int limit = o.overlayCount + index;
		
		// Reads exactly overlayCount paths starting at token 3, so the string needs at least 3 +
		// overlayCount tokens.
		while (index < limit) {

			Overlay o1 = new Overlay();
			
			o1.path = tokens[index++];

			o.overlays.add(o1);
		}
		
		return o;
	}
}
