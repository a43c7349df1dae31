/*
 * Declares one query that reports whether a rental session is pending.
 */
package com.welvelia.activities.intropages;

public interface RentalSessionCheck {

	public boolean isRentalPending();
}
