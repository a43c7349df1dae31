/*
 * Holds one customer's contact fields and subscribed flag in memory, filled either from stored
 * system settings through load or from an ItemDetails through loadFrom, which also writes them
 * back through saveToDb. Callers read and write single fields by a short source code through
 * getField, setField, setSubscribed and isSubscribed. sendResponses first stores the text fields
 * as responses tied to an event, then asks CustomerResponseSender to send pending responses.
 */
package com.welvelia.activities.intropages.customer;

import android.util.Log;

import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.EventKeys;
import com.welvelia.model.ItemDetails;
import com.welvelia.model.MenuItemData;
import com.welvelia.xml2.CustomerResponseSender;

public class CustomerInfo {

	private static final String TAG = CustomerInfo.class.getSimpleName();

	/**
	 * All fields start null so that updateResponses can skip values that were never set.
	 */
	private String firstName = null,
				    lastName = null, 
				       email = null,
				  postalCode = null,
				 phoneNumber = null,
				     option1 = null,
				     option2 = null;
	private boolean subscribed = false;
	
	/**
	 * Overwrites every field, including any set earlier through setField, by copying settings
	 * fields one to one, e.g. titleText becomes firstName.
	 */
	public void load() {

		MenuItemData system = new SystemSettings().getSettings();
		
		firstName = system.titleText;
		lastName = system.unitText;
		email = system.webUrl;
		postalCode = system.extraText;
		phoneNumber = system.yText;
		option1 = system.altText;
		option2 = system.badgeText;
		subscribed = system.expanded;

	}
	
	/**
	 * Writes each non-null text field under its EventKeys key for the given event. Null fields are
	 * skipped rather than stored, and the subscribed flag is not written here.
	 */
	public void updateResponses(long eventId) {
		Log.d(TAG, "Update Customer Responses");
		if( (firstName != null) ) CustomerResponseStore.saveOrUpdateResponse(EventKeys.FIRST_NAME_KEY, firstName, eventId, false);
		if( (lastName != null) ) CustomerResponseStore.saveOrUpdateResponse(EventKeys.LAST_NAME_KEY, lastName, eventId, false);
		if( (email != null) ) CustomerResponseStore.saveOrUpdateResponse(EventKeys.EMAIL_KEY, email, eventId, false);
		if( (postalCode != null) ) CustomerResponseStore.saveOrUpdateResponse(EventKeys.ZIP_KEY, postalCode, eventId, false);
		if( (phoneNumber != null) ) CustomerResponseStore.saveOrUpdateResponse(EventKeys.PHONE_KEY, phoneNumber, eventId, false);
		if( (option1 != null) ) CustomerResponseStore.saveOrUpdateResponse(EventKeys.OPTION_1, option1, eventId, false);
		if( (option2 != null) ) CustomerResponseStore.saveOrUpdateResponse(EventKeys.OPTION_2, option2, eventId, false);
		
	}
	
	/**
	 * Only four fields are replaced; postalCode, phoneNumber and the option fields keep their
	 * earlier values before being saved.
	 */
	public void loadFrom(ItemDetails details) {
		
		 firstName = details.firstName;
		  lastName = details.lastName;
		     email = details.emailAddress;
		subscribed = details.isParticipantInfoPrivate;

		saveToDb();

	}
	
	/**
	 * Each recognized code, compared without regard to case, sets one field, e.g. "pc" writes
	 * postalCode. An unknown code changes nothing, and a null source throws NullPointerException.
	 */
	public void setField(String source, String value) {
		Log.e(TAG, "Source:" + source + " Value:" + value);
		if(source.equalsIgnoreCase("FN")) firstName =  value;
		if(source.equalsIgnoreCase("LN")) lastName = value;
		if(source.equalsIgnoreCase("EA")) email =  value;
		if(source.equalsIgnoreCase("PC")) postalCode = value;
		if(source.equalsIgnoreCase("PN")) phoneNumber = value;
		if(source.equalsIgnoreCase("O1")) option1 =  value;
		if(source.equalsIgnoreCase("O2")) option2 = value;
		
	}
	
	public void setSubscribed(String source, boolean newValue) {
		if(source.equalsIgnoreCase("PR")) subscribed = newValue;
	}
	
	/**
	 * Any code other than "PR" reports false, whatever subscribed holds.
	 */
	public boolean isSubscribed(String source) {
		if(source.equalsIgnoreCase("PR")) { 
			return subscribed; 
		} else { 
			return false; 
		}
	}
	
	/**
	 * Returns null both for an unknown code and for a known field that was never set.
	 */
	public String getField(String source) {
		if(source.equalsIgnoreCase("FN"))  return firstName;
		if(source.equalsIgnoreCase("LN"))  return lastName;
		if(source.equalsIgnoreCase("EA"))  return email;
		if(source.equalsIgnoreCase("PC"))  return postalCode;
		if(source.equalsIgnoreCase("PN"))  return phoneNumber;
		if(source.equalsIgnoreCase("O1"))  return option1;
		if(source.equalsIgnoreCase("O2"))  return option2;
	
		return null;
	}
	
	/**
	 * The option fields are not passed here; they are stored only as responses.
	 */
	public void saveToDb() {

		Log.d(TAG, "Save info to DB");
		SystemSettings.setUserContactInfoWithPrivacy(firstName, lastName, email, postalCode, phoneNumber, subscribed);
		
	}
	
	/**
	 * Responses are written before sending so that the send sees this event's values as pending.
	 */
	public void sendResponses(long eventId) {
		 
		updateResponses(eventId);
		Log.d(TAG, "Send Customer Responses");
		CustomerResponseSender.sendPendingResponses(true);

	}
	
}
