package com.welvelia.utilities;

import android.os.Debug;

/*
 * reports the memory use of this process
 */
public class MemoryReport {
	
	/*
	 * Memory Report
	 *
	 * one line with total Pss, private dirty and shared dirty memory in MB.
	 */
	
	public static String describe() {				
		Debug.MemoryInfo DebugMemoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(DebugMemoryInfo);
		// getTotalPss reports KB, so dividing by 1024.0 gives MB; for example 51200 KB is 50.00
		// MB.
		Double memoryPss = DebugMemoryInfo.getTotalPss() / 1024.0;
		Double memoryPrivateDirty = DebugMemoryInfo.getTotalPrivateDirty() / 1024.0;
		Double memorySharedDirty = DebugMemoryInfo.getTotalSharedDirty() / 1024.0;			
		return String.format("Memory: Pss=%.2f MB, Private=%.2f MB, Shared=%.2f MB", memoryPss, memoryPrivateDirty, memorySharedDirty);
	}
}
