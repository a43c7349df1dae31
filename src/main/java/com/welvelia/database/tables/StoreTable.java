/*
 * Maps store rows of CM_STORE to Store objects and back, covering address, location, contact,
 * opening and waitlist details. The constructor hands the gateway the table, key, select list and
 * insert and update clauses. bindValues writes a Store's fields into those statements, and readRow
 * fills a Store from a result row, including a JSON value and a date. findById fills the working
 * store, getStore returns it only when it holds a non-zero ID, and updateStore replaces or inserts
 * the row keyed by storeId.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Session;
import com.welvelia.model.Store;

import java.util.Vector;

public class StoreTable extends TableGateway implements RowBinding {
	private static final String TAG = StoreTable.class.getSimpleName();

	/**
	 * Working record shared by bindValues, readRow, getStore and updateStore. Each call that sets
	 * it replaces the previous one.
	 */
	private Store store;
	/**
	 * Optional collector. When it is non-null, readRow appends each row to it and leaves store
	 * null afterwards.
	 */
	private Vector<Store> stores;
	
	/**
	 * Constructs a Store Table.
	 */
	public StoreTable() {		
		// The select list and insert clause each name 36 columns, and the update clause 34.
		// StoreID and OrganizationID appear only in the insert and are not bound by bindValues.
		super.setTableInfo(Session.getInstance().sessionState.getId(),
				"CM_STORE",
				"StoreID",  // primary key
				"StoreID, OrganizationID, StoreIdentifier, ZSId, StoreName, AddressLine1, AddressLine2, AddressLine3, City, State, " +
				"PostalCode, Country, Latitude, Longitude, " +
				"PhoneNumber, EmailAddress, AcceptsAppointments, AppointmentEmailAddress, Hours, Services, " +
				"ImageFN, ThumbnailImageFN, distance, distanceInMeters, StoreType, Description, ClosedDays, Admissions, " +
				"WebURL, FacebookName, TwitterScreenName, AppInfo, JSONOrXMLSource, WaitlistTime, WaitlistTimeRxdDT, WaitlistLocationClosed", 				
				"(StoreID, OrganizationID, StoreIdentifier, ZSId, StoreName, AddressLine1, AddressLine2, AddressLine3, City, State, " +
				"PostalCode, Country, Latitude, Longitude, " +
				" PhoneNumber, EmailAddress, AcceptsAppointments, AppointmentEmailAddress, Hours, Services, " +
				"ImageFN, ThumbnailImageFN, distance, distanceInMeters, StoreType, Description, ClosedDays, Admissions, " +
				"WebURL, FacebookName, TwitterScreenName, AppInfo, JSONOrXMLSource, WaitlistTime, WaitlistTimeRxdDT, WaitlistLocationClosed) values(?,?,?,?,?,?,?,?,?,?,  ?,?,?,?,?,?,?,?,?,?, " +
				"?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?)",
				"StoreIdentifier=?, ZSId=?, StoreName=?, AddressLine1=?, AddressLine2=?, AddressLine3=?, City=?, State=?, "+
				"PostalCode=?, Country=?, Latitude=?, Longitude=?, " +
				" PhoneNumber=?, EmailAddress=?, AcceptsAppointments=?, AppointmentEmailAddress=?, Hours=?, Services=?, " +
				"ImageFN=?, ThumbnailImageFN=?, distance=?, distanceInMeters=?, StoreType=?, Description=?, ClosedDays=?, Admissions=?, " +
				"WebURL=?, FacebookName=?, TwitterScreenName=?, AppInfo=?, JSONOrXMLSource=?, WaitlistTime=?, WaitlistTimeRxdDT=?, WaitlistLocationClosed=?");
	}
	
	@Override
	public int bindValues(SQLiteStatement st, int i) {
		// Binds 34 values from index i in update-clause order and returns i + 34. Latitude comes
		// before Longitude here, as in the clauses; readRow reads them the other way round, which
		// does not matter because it reads by name. Typed binders handle the doubles, booleans,
		// the int distance, the JSON source and the date.
		super.bindString(i++, st, store.storeIdentifier);
		super.bindString(i++, st, store.zsId);
		super.bindString(i++, st, store.storeName);
		super.bindString(i++, st, store.addressLine1);
		super.bindString(i++, st, store.addressLine2);
		super.bindString(i++, st, store.addressLine3);		
		super.bindString(i++, st, store.city);
		super.bindString(i++, st, store.state);
		super.bindString(i++, st, store.postalCode);
		super.bindString(i++, st, store.country);
		super.bindDouble(i++, st, store.latitude);
		super.bindDouble(i++, st, store.longitude);
		super.bindString(i++, st, store.phoneNumber);
		super.bindString(i++, st, store.emailAddress);
		super.bindBoolean(i++, st, store.acceptsAppointments);
		super.bindString(i++, st, store.appointmentEmailAddress);
		super.bindString(i++, st, store.hours);
		super.bindString(i++, st, store.services);
		super.bindString(i++, st, store.imageFN);
		super.bindString(i++, st, store.thumbnailImageFN);
		super.bindString(i++, st, store.distance);
		super.bindInt(i++, st, store.distanceInMeters);
		super.bindString(i++, st, store.storeType);		
		super.bindString(i++, st, store.description);
		super.bindString(i++, st, store.closedDays);
		super.bindString(i++, st, store.admissions);		
		super.bindString(i++, st, store.webUrl);
		super.bindString(i++, st, store.facebookName);
		super.bindString(i++, st, store.twitterScreenName);
		super.bindString(i++, st, store.appInfo);
		super.bindJsonObject(i++, st, store.jsonOrXmlSource);
		super.bindString(i++, st, store.waitlistTime);
		super.bindDate(i++, st, store.waitlistTimeRxdDT);
		super.bindBoolean(i++, st, store.waitlistLocationClosed);
		
	    return i;
	}
	

	public Store getStore() {
		// A store with storeId 0 is treated as not found, so callers get null rather than an empty
		// record. For example, if findById matched no row while a blank Store from setStore was in
		// place, this returns null.
		if (store != null && store.storeId != 0) return store;
		else return null;
	}

	// database - call
	public StoreTable findById(long storeID) {
		super.queryAndParse(super.buildSelectQuery(storeID), this);
		return this;
	}
	
	public StoreTable setStore(Store store) {
		this.store = store;
		return this;
	}
	
	@Override
	public void readRow(CursorReader cr) {
		// Reuses a store given to setStore, so the row overwrites its fields. With no list set,
		// each further row overwrites it again.
		if (store == null) store = new Store();
		
		store.storeId = cr.getLong("StoreID");
		store.organizationId = cr.getLong("OrganizationID");
		store.storeIdentifier = cr.getString("StoreIdentifier");
		store.zsId = cr.getString("ZSId");
		store.storeName = cr.getString("StoreName");
		store.addressLine1 = cr.getString("AddressLine1");
		store.addressLine2 = cr.getString("AddressLine2");
		store.addressLine3 = cr.getString("AddressLine3");
		store.city = cr.getString("City");
		store.state = cr.getString("State");
		store.postalCode = cr.getString("PostalCode");
		store.country = cr.getString("Country");
		store.longitude = cr.getDouble("Longitude");
		store.latitude = cr.getDouble("Latitude");
		store.phoneNumber = cr.getString("PhoneNumber");
		store.emailAddress = cr.getString("EmailAddress");
		store.acceptsAppointments = cr.getBoolean("AcceptsAppointments");
		store.appointmentEmailAddress = cr.getString("AppointmentEmailAddress");
		store.hours = cr.getString("Hours");
		store.services = cr.getString("Services");
		store.imageFN = cr.getString("ImageFN");
		store.thumbnailImageFN = cr.getString("ThumbnailImageFN");
		// distance is kept as text and distanceInMeters as an int; they are separate columns.
		store.distance = cr.getString("Distance");
		store.distanceInMeters = cr.getInt("DistanceInMeters");
		store.storeType = cr.getString("StoreType");
		store.description = cr.getString("Description");
		store.closedDays = cr.getString("ClosedDays");
		store.admissions = cr.getString("Admissions");
		store.webUrl = cr.getString("WebURL");
		store.facebookName = cr.getString("FacebookName");
		store.twitterScreenName = cr.getString("TwitterScreenName");
		store.appInfo = cr.getString("AppInfo");
		// The JSON and date columns go through the reader's own converters, matching
		// bindJsonObject and bindDate on the write side.
		store.jsonOrXmlSource = cr.getJsonObject("JSONOrXMLSource");
		store.waitlistTime = cr.getString("WaitlistTime");
		store.waitlistTimeRxdDT = cr.getDate("WaitlistTimeRxdDT");
		store.waitlistLocationClosed = cr.getBoolean("WaitlistLocationClosed");

	    if (stores != null) {
	    	stores.addElement(store);
	    	store = null;
	    }
	}

	// database - call
	public void updateStore(Store store) {
        this.store = store;
        // rowId is taken from storeId so the replace targets that key; a store with storeId 0 is
        // written under key 0.
        super.rowId = this.store.storeId;        
	    super.insertOrReplaceRow(this);	
	}
}
