/*
 * Reads a "Section" option into a flag and a numeric section kind, taken either from a tour's
 * options or from a menu item's option string. Both load methods pass those options to
 * applyOptions, which resets both public fields before reading the value.
 */
package com.welvelia.activities.mza;

import com.welvelia.activities.common.Options;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.TourObjectQuery;
import com.welvelia.model.TourSettings;
import com.welvelia.model.TransactionItem;

public class SectionFilter {

	public boolean hasSection = false;
	/**
	 * Codes are 0 for none or unrecognized, 1 for Floor, 2 for Building and 3 for Floor-Building,
	 * matched ignoring case. An unrecognized value such as "Room" still sets hasSection.
	 */
	public int sectionType = 0;

	public void loadSection(long tourID)
	{
		TourSettings tour = new TourObjectQuery(tourID);
		if (tour != null)
		{
			tour.loadOptions();
			applyOptions(tour.options);
		}
		
	}
	
	public void applyOptions(Options o)
	{
		this.hasSection = false;
		sectionType = 0;
		String sectionStr = o.getStringValue("Section");
		if (sectionStr != null)
		{
			this.hasSection = true;
			if (sectionStr.equalsIgnoreCase("Floor"))
				this.sectionType = 1;
			else if (sectionStr.equalsIgnoreCase("Building"))
				this.sectionType = 2;
			if (sectionStr.equalsIgnoreCase("Floor-Building"))
				this.sectionType = 3;
		}
	}
	
	//Menu item id
	public void loadFromMenuItem(long miID)
	{
		// An id of zero or below skips loading and leaves both fields as they were.
		if (miID > 0)
		{
			TransactionItem mi = new GpMenuItem(miID);
			if (mi != null)
			{
				applyOptions(new Options(mi.options));
			}
		}
	}
}
