/*
 * Parses a payload of GPMenuItem entries through SAX callbacks and stores them, with their
 * noisemaker entries, in local tables. startElement opens an item at top level (state 0 to 1) and,
 * inside an item, reads GPS coordinates and NM noisemaker data straight from tag attributes.
 * endElement copies each child element's text into the matching field of the current item and
 * appends the item when GPMenuItem closes. The closing CS2Payload tag, checked in any state,
 * triggers the batch save and sets finished.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.database.tables.GPMenuItemTable;
import com.welvelia.database.tables.NoisemakerTable;
import com.welvelia.model.SegmentInfo;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.utilities.AndroidVersion;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * This class implements XML parsing of the GPMenuItem entries.
 */
public class MenuHandler extends XmlValueHandler {

    private static final String TAG = MenuHandler.class.getSimpleName();
    /**
     * Completed items in document order; created on the first GPMenuItem start tag, so it stays
     * null when the payload has none.
     */
    private Vector<TransactionItem> menuItems = null;
    /**
     * Noisemaker entries from NM elements across all items, each tagged with the gpMenuItemId its
     * item had when the NM tag opened.
     */
    private Vector<SegmentInfo> noiseMakers = null;
    /**
     * Item being filled; non-null only while state is 1.
     */
    private TransactionItem currentItem = null;
    /**
     * 0 at top level, 1 inside a GPMenuItem.
     */
    private int state = 0;
    Session settings = Session.getInstance();


    /**
     * Text of the current element; replaced by an empty buffer at every start tag.
     */
    StringBuffer text = null;

    public MenuHandler(Context context) {
        super(context);
    }

    /**
     * Writes menu items through one prepared insert batch, then noisemakers through their own
     * batch. An exception inside a loop is logged and ends that loop, but finishBatch still runs
     * in finally, and noisemakers are still saved after a failed item save.
     */
    private void initDefaults() {
        // copy to local database
        if (menuItems == null || menuItems.size() == 0) {
            return;
        }

        GPMenuItemTable table = new GPMenuItemTable();

        table.prepareInsertStatement();

        int i = 0;
        try {
            for (i = 0; i < menuItems.size(); i++) {
                TransactionItem menuItem = menuItems.elementAt(i);

                // Items go to assignRecord in order; a failure here skips every later item.
                table.assignRecord(menuItem);
            }

        } catch (Exception e) {
            Log.e(getClass().getName(), "Save exception:" + e.getMessage());
        } finally {
            table.finishBatch();
        }

        // save noisemakers list

        if (noiseMakers != null && noiseMakers.size() != 0) {
            NoisemakerTable nmtable = new NoisemakerTable();

            nmtable.prepareInsertStatement();

            try {
                for (i = 0; i < noiseMakers.size(); i++) {
                    // A failing entry ends this loop, so later noisemakers are not saved.
                    nmtable.saveEntry(noiseMakers.elementAt(i));
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "Save NM exception:" + e.getMessage());
            } finally {
                nmtable.finishBatch();
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text outside an item is ignored; text is null before the first start tag.
        if (state != 0 && ch != null && length != 0 && text != null) {
            try {
                text.append(ch, start, length);
            } catch (Exception e) {
                Log.e(getClass().getName(), "XML ch[] appending exception:" + e.getMessage());

            }
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        switch (state) {

        case 1: // reading item
            // Each child element's text is converted by the inherited helper for the field type;
            // OID and ObID both set objectId, so the later one wins.
            if (localName.equalsIgnoreCase("ID")) {
                currentItem.gpMenuItemId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("OID")) {
                currentItem.objectId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("TT")) {
                currentItem.targetTitle = bufferToString(text);
            } else if (localName.equalsIgnoreCase("TD")) {
                currentItem.targetDescription = bufferToString(text);
            } else if (localName.equalsIgnoreCase("TFN")) {
                currentItem.thumbnailImageFn = bufferToString(text);
            } else if (localName.equalsIgnoreCase("Type")) {
                currentItem.type = bufferToInt(text);
            } else if (localName.equalsIgnoreCase("Type2")) {
                currentItem.type2 = bufferToInt(text);
            } else if (localName.equalsIgnoreCase("SubType")) {
                currentItem.subType = bufferToString(text);
            } else if (localName.equalsIgnoreCase("URL")) {
                currentItem.url = bufferToString(text);
            } else if (localName.equalsIgnoreCase("HLSURL")) {
                // HLSURL replaces url only when AndroidVersion.isIceCreamSandwichToKitKat() is
                // true; if URL closes after HLSURL, URL still overwrites it.
                if (AndroidVersion.isIceCreamSandwichToKitKat()) {
                    currentItem.url = bufferToString(text);
                }
            } else if (localName.equalsIgnoreCase("UEB")) {
                currentItem.useEmbeddedBrowser = bufferToBoolean(text);
            } else if (localName.equalsIgnoreCase("MapSpan")) {
                currentItem.mapSpan = bufferToDouble(text);
            } else if (localName.equalsIgnoreCase("List")) {
                currentItem.list = bufferToString(text);
            } else if (localName.equalsIgnoreCase("List2")) {
                currentItem.options = bufferToString(text);
            } else if (localName.equalsIgnoreCase("GID")) {
                currentItem.guideId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("SID")) {
                currentItem.surveyId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("ET")) {
                currentItem.eventType = bufferToInt(text);
            } else if (localName.equalsIgnoreCase("MID")) {
                currentItem.movieId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("AID")) {
                currentItem.audioId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("EFD")) {
                currentItem.effectiveFromDate = bufferToString(text);
            } else if (localName.equalsIgnoreCase("ETD")) {
                currentItem.effectiveToDate = bufferToString(text);
            } else if (localName.equalsIgnoreCase("HID")) {
                currentItem.htmlPageId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("SB")) {
                currentItem.showBanner = bufferToBoolean(text);
            } else if (localName.equalsIgnoreCase("BID")) {
                currentItem.bannerId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("IFN")) {
                currentItem.imageFn = bufferToString(text);
            } else if (localName.equalsIgnoreCase("IFNiOS7")) {
                currentItem.fileName = bufferToString(text);
            } else if (localName.equalsIgnoreCase("OFN")) {
                currentItem.otherFn = bufferToString(text);
            } else if (localName.equalsIgnoreCase("SSS")) {
                currentItem.startSlideShow = bufferToBoolean(text);
            } else if (localName.equalsIgnoreCase("OAFT")) {
                currentItem.onlyAllowFlickThru = bufferToBoolean(text);
            } else if (localName.equalsIgnoreCase("IDS")) {
                currentItem.includeDefaultSounds = bufferToBoolean(text);
            } else if (localName.equalsIgnoreCase("CTIFN")) {
                currentItem.customTitleBackgroundImageFn = bufferToString(text);
            } else if (localName.equalsIgnoreCase("CTIFNiOS7")) {
                currentItem.ctFileName = bufferToString(text);
            } else if (localName.equalsIgnoreCase("STS")) {
                currentItem.suppressTitleSubtitleText = bufferToBoolean(text);
            } else if (localName.equalsIgnoreCase("CBIFN")) {
                currentItem.buttonBackgroundImageFn = bufferToString(text);
            } else if (localName.equalsIgnoreCase("Color")) {
                currentItem.color = bufferToString(text);
            } else if (localName.equalsIgnoreCase("IID")) {
                currentItem.introPageId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("PID")) {
                currentItem.presetProgramId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("RR")) {
                currentItem.registrationRequired = bufferToBoolean(text);
            } else if (localName.equalsIgnoreCase("NRR")) {
                currentItem.notRegisteredRequired = bufferToBoolean(text);
            } else if (localName.equalsIgnoreCase("ObID")) {
                currentItem.objectId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("BIFN")) {
                currentItem.backgroundImageFn = bufferToString(text);
            } else if (localName.equalsIgnoreCase("BIFNiOS7")) {
                currentItem.bannerFileName = bufferToString(text);
            } else if (localName.equalsIgnoreCase("AAR")) {
                currentItem.allowAutoRotate = bufferToBoolean(text);
            } else if (localName.equalsIgnoreCase("SSL")) {
                currentItem.suppressSubtitleLine = bufferToBoolean(text);
            } else if (localName.equalsIgnoreCase("SSR")) {
                currentItem.storeSelectionRequired = bufferToBoolean(text);
            } else if (localName.equalsIgnoreCase("OSR")) {
                currentItem.optionSelectedRequired = bufferToBoolean(text);
            } else if (localName.equalsIgnoreCase("ONSR")) {
                currentItem.optionNotSelectedRequired = bufferToBoolean(text);
            } else if (localName.equalsIgnoreCase("OGPID")) {
                currentItem.otherGpMenuItemId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("RNC")) {
                currentItem.reverseNavBarColor = bufferToBoolean(text);
            } else if (localName.equalsIgnoreCase("Tag")) {
                currentItem.tag = bufferToString(text);
            } else if (localName.equalsIgnoreCase("CaFIFN")) {
                currentItem.carouselForegroundImageFn = bufferToString(text);
            } else if (localName.equalsIgnoreCase("CaFIFNiOS7")) {
                currentItem.cardFrontFileName = bufferToString(text);
            } else if (localName.equalsIgnoreCase("CaBIFN")) {
                currentItem.carouselBackgroundImageFn = bufferToString(text);
            } else if (localName.equalsIgnoreCase("CaBIFNiOS7")) {
                currentItem.cardBackFileName = bufferToString(text);
            } else if (localName.equalsIgnoreCase("I2FN")) {
                currentItem.image2Fn = bufferToString(text);
            } else if (localName.equalsIgnoreCase("I2FNiOS7")) {
                currentItem.image2FileName = bufferToString(text);
            } else if (localName.equalsIgnoreCase("PrefTags")) {
                currentItem.preferenceTags = bufferToString(text);
            } else if (localName.equalsIgnoreCase("WID")) {
                currentItem.webFolderId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("GASN")) {
                currentItem.googleAnalyticsScreenName = bufferToString(text);
            } else if (localName.equalsIgnoreCase("GPMenuItem")) {
                // Closing the item returns to top level and stores it; menuItems is non-null here
                // because the matching start tag created it.
                state = 0;

                menuItems.addElement(currentItem);

                currentItem = null;

            } else if (!localName.equalsIgnoreCase("GPS") && !localName.equalsIgnoreCase("NM")) {
                Log.e(getClass().getName(), "Element name<" + localName + "> not found");
            }

            break;
        }

        // Checked outside the switch, so CS2Payload ends the parse even while an item is open;
        // such an unclosed item is not saved.
        if (localName.equalsIgnoreCase("CS2Payload")) {
            // save the parsed menu items and noisemakers
            initDefaults();
            finished = true;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        switch (state) {
        case 0: // top level

            // Only GPMenuItem opens an item; any other top-level start tag just resets the text
            // buffer.
            if (localName.equalsIgnoreCase("GPMenuItem")) {
                state = 1;

                if (menuItems == null) {
                    menuItems = new Vector<TransactionItem>();
                }

                currentItem = new TransactionItem();
            }
            break;

        case 1: // reading item
            if (localName.equalsIgnoreCase("GPS")) {
                // Lat and Lon come from attributes through stringToDouble, not from element text.
                currentItem.latitude = stringToDouble(attributes.getValue("Lat"));
                currentItem.longitude = stringToDouble(attributes.getValue("Lon"));
            } else if (localName.equalsIgnoreCase("NM")) {
                if (noiseMakers == null) {
                    noiseMakers = new Vector<SegmentInfo>();
                }
                // Fields are filled in the order AID, objectId, IFN, N, TS; Attributes.getValue
                // returns null for a missing attribute, so a missing IFN or N throws on toString
                // and leaves the later fields unset, yet the partly filled entry is still added.
                SegmentInfo noiseNaker = new SegmentInfo();
                try {
                    noiseNaker.id = stringToLong(attributes.getValue("AID"));
                    // Links the noisemaker to its item through the ID parsed so far; if the item's
                    // ID element comes after NM, the entry gets whatever value the item held
                    // before.
                    noiseNaker.objectId = currentItem.gpMenuItemId;
                    noiseNaker.fileName = attributes.getValue("IFN").toString();
                    noiseNaker.name = attributes.getValue("N").toString();
                    noiseNaker.timestamp = stringToInt(attributes.getValue("TS"));
                } catch (Exception e) {
                    Log.e(TAG, "Parsing Noisemaker Exception:" + e.getMessage());
                }
                noiseMakers.add(noiseNaker);
            }
            break;
        }

        // Reset on every start tag, so elements that carry only attributes leave an empty buffer
        // behind.
        text = new StringBuffer();
    }

}
