/*
 * Collects iBeacon and IBeaconNotification records from a SAX payload into Stat and SurveySettings
 * objects, and inserts them into their tables when CS2Payload closes. The state field picks the
 * record being filled. startElement moves it from 0 to 1 or 2 at a record's start, and endElement
 * assigns each closed child's text to the matching field, returning to 0 when the record closes.
 * Beacons are written before notifications, each in its own insert batch, and finished is set
 * afterwards.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.database.tables.IBeaconNotificationTable;
import com.welvelia.database.tables.IBeaconTable;
import com.welvelia.model.Session;
import com.welvelia.model.Stat;
import com.welvelia.model.SurveySettings;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Parses CS2Payload for iBeacon and IBeaconNotification elements and creates representing objects as well as
 * inserting them into corresponding database tables.
 */
public class IBeaconParser extends XmlValueHandler {

    private static final String TAG = IBeaconParser.class.getSimpleName();
    /**
     * Both start with an object, but each record start replaces it and each record end sets it to
     * null.
     */
    Stat currentBeacon = new Stat();
    SurveySettings currentNotification = new SurveySettings();
    /**
     * Each list is created on the first record of its kind, so with no such record it stays null
     * and that table is skipped.
     */
    private Vector<Stat> beacons = null;
    private Vector<SurveySettings> notifications = null;
    StringBuffer textBuffer = null;
    /**
     * 0 between records, 1 inside an iBeacon, 2 inside an IBeaconNotification; records do not
     * nest, so each record end returns to 0.
     */
    private int state = 0;

    Session cache = Session.getInstance();

    public IBeaconParser(Context context) {
        super(context);
    }

    /**
     * Insert all iBeacons into database.
     */
    private void initDefaults() {
        if (null == beacons || beacons.size() == 0) {
            return;
        }
        IBeaconTable beaconTable = new IBeaconTable();
        beaconTable.prepareInsertStatement();
        // finishBatch runs in finally, so a failing update stops the remaining beacons but still
        // closes the batch.
        try {
            for (int i = 0; i < beacons.size(); i++) {
                beaconTable.update(beacons.elementAt(i));
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "IB Save exception:" + e.getMessage());
        } finally {
            beaconTable.finishBatch();
        }
    }

    /**
     * Insert all iBeacon notifications into Database.
     */
    private void saveNotifications() {
        // A null or empty list returns before any batch is prepared.
        if (notifications == null || notifications.size() == 0) return;
        IBeaconNotificationTable notificationTable = new IBeaconNotificationTable();
        notificationTable.prepareInsertStatement();
        try {
            // A failing update ends the loop; the remaining notifications are skipped, and finally
            // still closes the batch.
            for (int i = 0; i < notifications.size(); i++) {
                notificationTable.update(notifications.elementAt(i));
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "IBN Save exception:" + e.getMessage());
        } finally {
            notificationTable.finishBatch();
        }
    }

    // SAX parsing handling --------------------------------------------------
    @Override
    public void characters(char[] ch, int start, int length) {
        // Text between records is ignored, as are null or empty chunks.
        if (state != 0 && ch != null && length != 0 && textBuffer != null) {
            try {
                textBuffer.append(ch, start, length);
            } catch (Exception e) {
                Log.e(getClass().getName(), "XML ch[] appending exception:" + e.getMessage());
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {

        // The state picks the object for the closed child's text: the beacon in state 1, the
        // notification in state 2.
        switch (state) {
            case 0:
                break;
            case 1:
                // Names are matched case-insensitively; ID and OID fill different objects in state
                // 1 and state 2.
                if (localName.equalsIgnoreCase("ID")) {
                    currentBeacon.iBeaconId = bufferToLong(textBuffer);
                } else if (localName.equalsIgnoreCase("OID")) {
                    currentBeacon.oid = bufferToLong(textBuffer);
                } else if (localName.equalsIgnoreCase("N")) {
                    currentBeacon.name = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("UUID")) {
                    currentBeacon.proximityUuid = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("Major")) {
                    currentBeacon.majorNumber = bufferToInt(textBuffer);
                } else if (localName.equalsIgnoreCase("Minor")) {
                    currentBeacon.minorNumber = bufferToInt(textBuffer);
                } else if (localName.equalsIgnoreCase("IT")) {
                    currentBeacon.inTestStartRangingImmediately = bufferToBoolean(textBuffer);
                } else if (localName.equalsIgnoreCase("iBNID")) {
                    currentBeacon.iBeaconNotificationId = bufferToLong(textBuffer);
                } else if (localName.equalsIgnoreCase("IBeacon")) {
                    // The record end adds the beacon to the list and leaves currentBeacon null
                    // until the next iBeacon start.
                    state = 0;
                    beacons.addElement(currentBeacon);
                    currentBeacon = null;
                } else {
                    // Unknown children are logged and otherwise ignored.
                    Log.e(getClass().getName(), "iBeacon Element name<"+localName+"> not found");
                }
                break;

            case 2:
                if (localName.equalsIgnoreCase("ID")) {
                    currentNotification.iBeaconNotificationId = bufferToLong(textBuffer);
                } else if (localName.equalsIgnoreCase("OID")) {
                    currentNotification.oid = bufferToLong(textBuffer);
                } else if (localName.equalsIgnoreCase("TT")) {
                    currentNotification.targetTitle = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("EFD")) {
                    currentNotification.effectiveFromDate = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("ETD")) {
                    currentNotification.effectiveToDate = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("NC")) {
                    currentNotification.notificationCategory = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("NT")) {
                    currentNotification.notificationText = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("iBID")) {
                    currentNotification.iBeaconId = bufferToLong(textBuffer);
                } else if (localName.equalsIgnoreCase("LID")) {
                    currentNotification.locationId = bufferToLong(textBuffer);
                } else if (localName.equalsIgnoreCase("Opt")) {
                    // The Opt text is stored as given in the json field; it is not parsed here.
                    currentNotification.json = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("BID")) {
                    currentNotification.bannerId = bufferToLong(textBuffer);
                } else if (localName.equalsIgnoreCase("IID")) {
                    currentNotification.promoIntroPageId = bufferToLong(textBuffer);
                } else if (localName.equalsIgnoreCase("GID")) {
                    currentNotification.guideId = bufferToLong(textBuffer);
                } else if (localName.equalsIgnoreCase("HID")) {
                    currentNotification.htmlPageId = bufferToLong(textBuffer);
                } else if (localName.equalsIgnoreCase("URL")) {
                    currentNotification.webPageUrl = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("oBID")) {
                    currentNotification.objectId = bufferToLong(textBuffer);
                } else if (localName.equalsIgnoreCase("MF")) {
                    currentNotification.maxFrequencyInSecs = bufferToInt(textBuffer);
                } else if (localName.equalsIgnoreCase("OVBL")) {
                    currentNotification.overrideViewButtonLabel = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("SND")) {
                    currentNotification.skipNotifDialogIfInApp = bufferToBoolean(textBuffer);
                } else if (localName.equalsIgnoreCase("DW")) {
                    currentNotification.dwellTimeInSecs = bufferToInt(textBuffer);
                } else if (localName.equalsIgnoreCase("P")) {
                    currentNotification.proximityType = bufferToInt(textBuffer);
                } else if (localName.equalsIgnoreCase("VPS")) {
                    currentNotification.numSecsPromoValid = bufferToInt(textBuffer);
                } else if (localName.equalsIgnoreCase("GAEL")) {
                    currentNotification.googleAnalyticsEventLabel = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("IBeaconNotification")) {
                    // Same ending as for beacons: the notification is listed and the next record
                    // must start from state 0.
                    state = 0;
                    notifications.addElement(currentNotification);
                    currentNotification = null;
                } else {
                    Log.e(getClass().getName(), "IBeacon Notification Element name<" + localName +
                            "> not found");
                }
                break;
        }

        // Both saves run only once the whole payload has been read; beacons are inserted before
        // notifications.
        if (localName.equalsIgnoreCase("CS2Payload")) {
            initDefaults();
            saveNotifications();
            finished = true;
        }
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        // Only state 0 looks at element names; inside a record, child starts just reset the buffer
        // below.
        switch (state) {
            case 0:  // processing grouped by <IBeacons>
                // The match ignores case, so this start pairs with the IBeacon test in endElement.
                if (localName.equalsIgnoreCase("iBeacon")) {
                    state = 1;
                    if (null == beacons) {
                        beacons = new Vector<Stat>();
                    }
                    currentBeacon = new Stat();
                } else if(localName.equalsIgnoreCase("iBeaconNotification")) {
                    state = 2;
                    if (null == notifications) {
                        notifications = new Vector<SurveySettings>();
                    }
                    currentNotification = new SurveySettings();
                } else {
                    // Any other name stays in state 0, and the buffer reset below is skipped.
                    break;
                }
            // A matched record falls through to this break, which ends the switch the same way.
            default:
                break;
        }
        // Reset for every element start in state 1 or 2, so each child's text is read alone, and
        // the record's own start gets a fresh buffer too.
        if (state != 0) textBuffer = new StringBuffer();
    }

}
