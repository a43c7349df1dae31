/*
 * Collects <TrackedObject> records from a SAX stream into Profile objects and saves them through
 * TrackedObjectDao in one batch when the enclosing </TrackedObjects> tag closes. startElement
 * opens a record and resets the text buffer, characters appends text, and endElement maps the
 * closing tag's name, regardless of case, onto a Profile field. State 1 marks an open record, and
 * state 0 means none is open.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.model.Profile;
import com.welvelia.model.Session;
import com.welvelia.database.tables.TrackedObjectDao;

import java.util.Vector;

import org.xml.sax.Attributes;

public class TrackedObjectParser extends XmlValueHandler {

  /**
   * Replaced by a new Profile at each <TrackedObject> and set to null when it closes.
   */
  Profile currentTrackedObject = new Profile();

  private Vector<Profile> trackedObjects = null;
  StringBuffer textBuffer = null;
  // 0 = outside any item, 1 = inside <TrackedObject>
  private int state = 0;
  Session dataStore = Session.getInstance();

  public TrackedObjectParser(Context appContext) {
    super(appContext);
  }

  /**
   * Does nothing when no record was parsed. Otherwise it saves each profile in order and finishes
   * the batch in finally even if a save throws. An exception ends the loop and is logged.
   */
  private void initDefaults() {
    if (trackedObjects == null || trackedObjects.size() == 0) {
      return;
    }
    // insert new Tracked Objects
    TrackedObjectDao trackedObjectDao = new TrackedObjectDao();
    trackedObjectDao.prepareInsertStatement();
    try {
      for (int i = 0; i < trackedObjects.size(); i++) {
        Profile item = trackedObjects.elementAt(i);
        trackedObjectDao.updateTrackedObject(item);
      } // for each items
    } catch (Exception e) {
      Log.e(getClass().getName(), "Save exception:" + e.getMessage());
    } finally {
      trackedObjectDao.finishBatch();
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // Text arriving in several chunks is appended, and text outside a record is dropped.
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
          currentTrackedObject.trackedObjectId = bufferToLong(textBuffer);
        } else if (localName.equalsIgnoreCase("OID")) {
          currentTrackedObject.userId = bufferToLong(textBuffer);
        } else if (localName.equalsIgnoreCase("TT")) {
          currentTrackedObject.targetTitle = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("TD")) {
          currentTrackedObject.targetDescription = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("PR")) {
          currentTrackedObject.publicReference = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("G")) {
          currentTrackedObject.group = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("ObID")) {
          currentTrackedObject.objectId = bufferToLong(textBuffer);
        } else if (localName.equalsIgnoreCase("GID")) {
          currentTrackedObject.guideId = bufferToLong(textBuffer);
        } else if (localName.equalsIgnoreCase("URL")) {
          currentTrackedObject.url = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("MMID")) {
          currentTrackedObject.mapMenuItemId = bufferToLong(textBuffer);
        } else if (localName.equalsIgnoreCase("IFN")) {
          currentTrackedObject.imageFn = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("TC")) {
          currentTrackedObject.trackColor = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("Opt")) {
          currentTrackedObject.options = bufferToString(textBuffer);
        } else if (localName.equalsIgnoreCase("TrackedObject")) {
          // Back in state 0, tags are ignored until the next record opens.
          state = 0;
          trackedObjects.addElement(currentTrackedObject);
          currentTrackedObject = null;
        } else {
          // Unknown tags inside a record are logged and otherwise ignored.
          Log.e(getClass().getName(), "Element name <" + localName + "> not found");
        }
        break;
    }
    // The save is keyed to the closing </TrackedObjects> tag, checked in every state, and finished
    // is set after it returns.
    if (localName.equalsIgnoreCase("TrackedObjects")) {
      initDefaults();
      finished = true;
    }
  }

  @Override
  public void startElement(String namespaceURL, String localName, String qName, Attributes atts) {
    switch (state) {
      case 0:
        if (localName.equalsIgnoreCase("TrackedObject")) {
          state = 1;
          if (trackedObjects == null) {
            trackedObjects = new Vector<Profile>();
          }
          currentTrackedObject = new Profile();
        }
        break;
    }
    // Each tag opened inside a record gets a fresh buffer, the record tag included, so each end
    // tag reads only the text since the last start tag.
    if (state != 0) {
      textBuffer = new StringBuffer();
    }
  }

}
