/*
 * Reads a SAX stream of <Tour> and <TourMenuItem> records into TourSettings and Attachment
 * objects, and turns each <TOID> tag inside a tour into a Zone link. The state field tells the
 * callbacks which record is open: 0 for none, 4 for a tour, 5 for a menu item. startElement opens
 * records and resets the text buffer, characters appends text, and endElement stores the buffered
 * text into the field named by the closing tag. When </CS2Payload> closes, initDefaults writes the
 * tours and links to the database and finished is set.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.model.Attachment;
import com.welvelia.model.Session;
import com.welvelia.model.TourSettings;
import com.welvelia.model.Zone;
import com.welvelia.database.tables.TourDao;
import com.welvelia.database.tables.TourObjectStore;

import java.util.Vector;

import org.xml.sax.Attributes;

public class TourParser extends XmlValueHandler {

  private static final String TAG = TourParser.class.getSimpleName();

  private TourSettings currentTour = null;
  private Zone currentTourObjectLink = null;
  private Attachment currentTourMenuItem = null;

  private Vector<TourSettings> tours = null;
  /**
   * One list gathers the links of every tour in the payload, in document order.
   */
  private Vector<Zone> tourObjectLinks = null;
  private Vector<Attachment> tourMenuItems = null;

  private StringBuffer textBuffer = null;

  // 0 = outside any item, 4 = inside <Tour>, 5 = inside <TourMenuItem>
  private int state = 0;

  Session dataStore = Session.getInstance();

  public TourParser(Context appContext) {
    super(appContext);
  }

  /**
   * Runs once at the end of the payload. It returns at once when no tour was parsed, so links are
   * never written without tours.
   */
  private void initDefaults() {
    if (tours == null || tours.size() == 0) {
      return;
    }
    // delete existing tours
    TourObjectStore tourObjectStore = new TourObjectStore();
    StringBuffer tourIds = new StringBuffer();
    // Joins the tour IDs with commas, so tours 3 and 7 give "3,7". deleteByIds receives this list
    // before any insert is made.
    for (int i = 0; i < tours.size(); i++) {
      if (i > 0) {
        tourIds.append(",");
      }
      tourIds.append(tours.elementAt(i).tourId);
    }
    if (tourIds.length() > 0) {
      tourObjectStore.deleteByIds(tourIds.toString());
    }

    // insert new tours
    TourDao tourDao = new TourDao();
    tourDao.prepareInsertStatement();
    // The tour batch is closed in finally before the link batch opens. An exception stops the
    // remaining tours and is logged, and the links are still attempted.
    try {
      for (int i = 0; i < tours.size(); i++) {
        TourSettings item = tours.elementAt(i);
        tourDao.updateTour(item);
      }
    } catch (Exception e) {
      Log.e(getClass().getName(), "Save tour exception:" + e.getMessage());
    } finally {
      tourDao.finishBatch();
    }
    // insert new tour object steps if any
    if (tourObjectLinks == null || tourObjectLinks.size() == 0) {
      return;
    }
    tourObjectStore.prepareInsertStatement();
    // As with tours, the first failing save ends the loop, is logged, and the batch is still
    // finished.
    try {
      for (int i = 0; i < tourObjectLinks.size(); i++) {
        Zone item = tourObjectLinks.elementAt(i);
        tourObjectStore.save(item);
      }
    } catch (Exception e) {
      Log.e(getClass().getName(), "Save tour object exception:" + e.getMessage());
    } finally {
      tourObjectStore.finishBatch();
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (state != 0 && ch != null && length != 0 && textBuffer != null) {
      try {
        textBuffer.append(ch, start, length);
      } catch (Exception e) {
        Log.e(TAG, "XML ch[] appending exception:" + e.getMessage());
      }
    }
  }

  @Override
  public void endElement(String namespaceURL, String localName, String qName) {

    // Tags the switch does not name are ignored silently in both record states, including the TOID
    // and GPS end tags, whose data came from attributes.
    switch (state) {
      case 4:
        if (localName.equalsIgnoreCase("ID")) {
          currentTour.tourId = bufferToLong(textBuffer);
        } else if (localName.equalsIgnoreCase("OID")) {
          currentTour.createdAt = bufferToLong(textBuffer);
        } else if (localName.equalsIgnoreCase("TT")) {
          currentTour.targetTitle = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("TD")) {
          currentTour.targetDescription = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("ETL")) {
          currentTour.estimatedTourLength = bufferToInt(textBuffer);
        } else if (localName.equalsIgnoreCase("Tags")) {
          currentTour.tags = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("AZR")) {
          currentTour.activeZoneRadius = bufferToInt(textBuffer);
        } else if (localName.equalsIgnoreCase("GID")) {
          currentTour.guideId = bufferToLong(textBuffer);
        } else if (localName.equalsIgnoreCase("MIS")) {
          currentTour.menuItemStyle = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("Opt")) {
          currentTour.context = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("CTIFN")) {
          currentTour.customTitleBackgroundImageFn = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("CTIFNiOS7")) {
          currentTour.prevLabel = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("BIFN")) {
          currentTour.backgroundImageFn = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("BIFNiOS7")) {
          currentTour.endLabel = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("STS")) {
          currentTour.suppressTitleSubtitleText = bufferToBoolean(textBuffer);
        } else if (localName.equalsIgnoreCase("SSL")) {
          currentTour.suppressSubtitleLine = bufferToBoolean(textBuffer);
        } else if (localName.equalsIgnoreCase("MOIFN")) {
          currentTour.mapOverlayImageFn = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("Tour")) {
          state = 0;
          if (tours == null) {
            tours = new Vector<TourSettings>();
          }
          tours.addElement(currentTour);
          currentTour = null;
        }
        break;
      case 5:
        if (localName.equalsIgnoreCase("ID")) {
          currentTourMenuItem.id = bufferToLong(textBuffer);
        } else if (localName.equalsIgnoreCase("OID")) {
          currentTourMenuItem.size = bufferToLong(textBuffer);
        } else if (localName.equalsIgnoreCase("TT")) {
          currentTourMenuItem.name = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("TD")) {
          currentTourMenuItem.mimeType = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("Type")) {
          currentTourMenuItem.kind = bufferToInt(textBuffer);
        } else if (localName.equalsIgnoreCase("PresetTag")) {
          currentTourMenuItem.path = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("TI")) {
          currentTourMenuItem.url = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("CTIFN")) {
          currentTourMenuItem.checksum = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("STS")) {
          currentTourMenuItem.cached = bufferToBoolean(textBuffer);
        } else if (localName.equalsIgnoreCase("TourMenuItem")) {
          state = 0;
          if (tourMenuItems == null) {
            tourMenuItems = new Vector<Attachment>();
          }
          tourMenuItems.addElement(currentTourMenuItem);
          currentTourMenuItem = null;
        }
        break;
    }
    // This check runs in every state, so the end of the payload triggers the writes wherever it
    // appears.
    if (localName.equalsIgnoreCase("CS2Payload")) {
      initDefaults();
      finished = true;
    }
  }

  @Override
  public void startElement(String namespaceURL, String localName, String qName, Attributes atts) {
    switch (state) {
      case 0:
        if (localName.equalsIgnoreCase("Tour")) {
          state = 4;
          if (tours == null) {
            tours = new Vector<TourSettings>();
          }
          currentTour = new TourSettings();
        } else if (localName.equalsIgnoreCase("TourMenuItem")) {
          state = 5;
          if (tourMenuItems == null) {
            tourMenuItems = new Vector<Attachment>();
          }
          currentTourMenuItem = new Attachment();
        }
        break;
      case 4:
        if (localName.equalsIgnoreCase("GPS")) {
          // The GPS Lat and Lon attributes are stored in ratio and scale.
          currentTour.ratio = stringToDouble(atts.getValue("Lat"));
          currentTour.scale = stringToDouble(atts.getValue("Lon"));
        } else if (localName.equalsIgnoreCase("TOID")) {
          // The link list is created once for the whole payload. Only the tour open at that moment
          // gets it as steps, and the list goes on to hold the links of later tours too.
          if (tourObjectLinks == null) {
            tourObjectLinks = new Vector<Zone>();
            currentTour.steps = tourObjectLinks;
          }
          currentTourObjectLink = new Zone();
          // startId comes from the tour's ID as parsed so far, so it matches only when <ID> closes
          // before the <TOID> tags. endId, priority and active come from the OID, TS and DNSL
          // attributes.
          currentTourObjectLink.startId = currentTour.tourId;
          currentTourObjectLink.endId = stringToLong(atts.getValue("OID"));
          currentTourObjectLink.priority = stringToInt(atts.getValue("TS"));
          currentTourObjectLink.active = stringToBoolean(atts.getValue("DNSL"));
          tourObjectLinks.addElement(currentTourObjectLink);
          // Each link is added to the list at once, so the field never outlives this tag.
          currentTourObjectLink = null;
        }
        break;
    }
    // Every tag opened inside a record gets a fresh buffer, including the record's own start tag,
    // so an end tag reads only the text since the last start tag.
    if (state != 0) {
      textBuffer = new StringBuffer();
    }
  }
}
