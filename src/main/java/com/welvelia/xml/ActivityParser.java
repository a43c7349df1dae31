/*
 * Turns a SAX stream of <Activity> records into ProgramItem objects and, when </CS2Payload>
 * closes, writes them all through ActivityWriter in one batch. startElement opens a record and
 * resets the text buffer, characters fills the buffer, and endElement copies the buffered text
 * into the field named by the closing tag, matched without regard to case. The state field, the
 * current item and the list are shared across these callbacks, so one document must be fed through
 * them in order.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.model.ProgramItem;
import com.welvelia.model.Session;
import com.welvelia.database.tables.ActivityWriter;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

import org.xml.sax.Attributes;

public class ActivityParser extends XmlValueHandler {

  private static final String TAG = ActivityParser.class.getSimpleName();

  /**
   * Replaced by a fresh item each time <Activity> opens and set to null when it closes, so no
   * values leak from one record into the next.
   */
  ProgramItem currentActivity = new ProgramItem();

  /**
   * Created on the first <Activity>, so it stays null for a payload with none, which initDefaults
   * treats as nothing to save.
   */
  private Vector<ProgramItem> activities = null;
  /**
   * Replaced on every tag opened inside a record, so an end tag reads only the text gathered since
   * the last start tag.
   */
  StringBuffer textBuffer = null;
  // 0 = outside any item, 1 = inside <Activity>
  private int state = 0;
  Session dataStore = Session.getInstance();

  public ActivityParser(Context appContext) {
    super(appContext);
  }

  /**
   * Runs once, at the end of the payload. It opens an insert batch, saves each item in list order,
   * and closes the batch in finally even when a save throws. The first exception ends the loop and
   * is logged, and later items stay unsaved.
   */
  private void initDefaults() {
    if (activities == null || activities.size() == 0) {
      return;
    }
    // insert new activities
    ActivityWriter activityDao = new ActivityWriter();
    activityDao.prepareInsertStatement();
    try {
      if (activities == null) {
        return;
      }
      for (int i = 0; i < activities.size(); i++) {
        ProgramItem item = activities.elementAt(i);
        activityDao.saveRecord(item);
      } // for each program items
    } catch (Exception e) {
      Log.e(getClass().getName(), "Save exception:" + e.getMessage());
    } finally {
      activityDao.finishBatch();
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // SAX may split one element's text over several calls, so chunks are appended rather than
    // assigned, and text outside a record is dropped.
    if (state != 0 && ch != null && length != 0 && textBuffer != null) {
      try {
        textBuffer.append(ch, start, length);
      } catch (Exception e) {
        Log.e(getClass().getName(), "XML ch[] appending exception:" + e.getMessage());
      }
    }
  }

  @Override
  public void endElement(String namespaceURL, String localName, String qName) {
    switch (state) {
      case 1:
        if (localName.equalsIgnoreCase("ID")) {
          // An existing row with this ID supplies its selected and importedIntoCalendar flags, so
          // the item carries those values into the save instead of its defaults, and an ID with no
          // row keeps the defaults. For <ID>42</ID> the query uses ActivityID=42, and a row
          // holding 1 and 0 gives selected true and importedIntoCalendar false.
          currentActivity.activityId = bufferToLong(textBuffer);
          // get selection flag
          KeyValue[][] keyValue = TableGateway.queryRows(
              "SELECT selected, importedIntoCalendar FROM CM_ACTIVITY WHERE ActivityID="+currentActivity.activityId);
          // Both columns are read as integers, and any non-zero value means true. The null check
          // covers the first column.
          if(keyValue != null && keyValue.length > 0 && keyValue[0][0].value != null) {
            currentActivity.selected = Integer.parseInt(keyValue[0][0].value.toString()) != 0;
            currentActivity.importedIntoCalendar = Integer.parseInt(keyValue[0][1].value.toString()) != 0;
          }
        } else if (localName.equalsIgnoreCase("OID")) {
          currentActivity.organizationId = bufferToLong(textBuffer);
        } else if (localName.equalsIgnoreCase("TT")) {
          currentActivity.targetTitle = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("TD")) {
          currentActivity.targetDescription = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("URL")) {
          currentActivity.url = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("TURL")) {
          currentActivity.ticketUrl = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("UEB")) {
          currentActivity.useEmbeddedBrowser = bufferToBoolean(textBuffer);
        } else if (localName.equalsIgnoreCase("T")) {
          currentActivity.tags = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("BC")) {
          currentActivity.backgroundColor = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("OTC")) {
          currentActivity.overrideTextColor = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("ET")) {
          currentActivity.eventType = bufferToInt(textBuffer);
        } else if (localName.equalsIgnoreCase("STM")) {
          currentActivity.startTime = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("ETM")) {
          currentActivity.endTime = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("RD")) {
          currentActivity.recurringDaysSmtwtfs = bufferToInt(textBuffer);
        } else if (localName.equalsIgnoreCase("IFD")) {
          currentActivity.inactiveFromDate = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("ITD")) {
          currentActivity.inactiveToDate = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("AD")) {
          currentActivity.activityDate = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("EFD")) {
          currentActivity.effectiveFromDate = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("ETD")) {
          currentActivity.effectiveToDate = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("GID")) {
          currentActivity.guideId = bufferToLong(textBuffer);
        } else if (localName.equalsIgnoreCase("LID")) {
          currentActivity.locationId = bufferToLong(textBuffer);
        } else if (localName.equalsIgnoreCase("TID")) {
          currentActivity.tourId = bufferToLong(textBuffer);
        } else if (localName.equalsIgnoreCase("TIFN")) {
          currentActivity.thumbnailImageFn = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("BIFN")) {
          currentActivity.backgroundImageFn = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("AZR")) {
          currentActivity.activeZoneRadius = bufferToInt(textBuffer);
        } else if (localName.equalsIgnoreCase("ST")) {
          currentActivity.suppressText = bufferToBoolean(textBuffer);
        } else if (localName.equalsIgnoreCase("ODT")) {
          currentActivity.overrideDateTimeText = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("ND")) {
          currentActivity.numDays = bufferToInt(textBuffer);
        } else if (localName.equalsIgnoreCase("Prv")) {
          currentActivity.isPrivate = bufferToBoolean(textBuffer);
        } else if (localName.equalsIgnoreCase("THT")) {
          currentActivity.twitterHashTag = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("ObID")) {
          currentActivity.objectId = bufferToLong(textBuffer);
        } else if (localName.equalsIgnoreCase("PR")) {
          currentActivity.publicReference = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("UV1")) {
          currentActivity.userValue1 = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("UV2")) {
          currentActivity.userValue2 = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("UV3")) {
          currentActivity.userValue3 = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("UV4")) {
          currentActivity.userValue4 = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("Activity")) {
          // Closing the record returns to state 0, so tags are ignored until the next <Activity>,
          // and the finished item joins the list.
          state = 0;
          activities.addElement(currentActivity);
          currentActivity = null;
        } else if (localName.equalsIgnoreCase("GPS")) {
          break;
        } else {
          // Any other tag inside a record is logged and skipped, and the item keeps its earlier
          // value.
          Log.e(getClass().getName(), "Element name <" + localName + "> not found");
        }
    }
    // This check runs in every state, so the end of the payload triggers the save even outside a
    // record. finished is set only after the writes return.
    if (localName.equalsIgnoreCase("CS2Payload")) {
      initDefaults();
      finished = true;
    }
  }

  @Override
  public void startElement(String namespaceURL, String localName, String qName, Attributes atts) {
    switch (state) {
      case 0:
        if (localName.equalsIgnoreCase("Activity")) {
          state = 1;
          if (activities == null) {
            activities = new Vector<ProgramItem>();
          }
          currentActivity = new ProgramItem();
        }
        break;
      case 1:
        if (localName.equalsIgnoreCase("GPS")) {
          // Lat and Lon come from attributes, not text, and are converted by the inherited
          // stringToDouble helper.
          currentActivity.latitude = stringToDouble(atts.getValue("Lat"));
          currentActivity.longitude = stringToDouble(atts.getValue("Lon"));
          break;
        }
        break;
    }
    // This includes the <Activity> tag itself, since state has just become 1.
    if (state != 0) {
      textBuffer = new StringBuffer();
    }
  }
}
