/*
 * Checks GPMenuItemType.isGPMenuItemTypeImplemented. GUIDE_GEN and the upper bound
 * LAST_GPMENUITEM_TYPE must count as implemented, while SPORTSDIRECT_GEN and PASSBOOK_ADD_CARD
 * must not.
 */
package com.welvelia.activities.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GPMenuItemTypeTest
{
	@Test
	public void implementedTypesStopAtTheBoundAndSkipTheListedOnes()
	{
		assertTrue(GPMenuItemType.isGPMenuItemTypeImplemented(GPMenuItemType.GUIDE_GEN));
		// The bound itself is inside the implemented range.
		assertTrue(GPMenuItemType.isGPMenuItemTypeImplemented(GPMenuItemType.LAST_GPMENUITEM_TYPE));
		assertFalse(GPMenuItemType.isGPMenuItemTypeImplemented(GPMenuItemType.SPORTSDIRECT_GEN));
		assertFalse(GPMenuItemType.isGPMenuItemTypeImplemented(GPMenuItemType.PASSBOOK_ADD_CARD));
	}
}
