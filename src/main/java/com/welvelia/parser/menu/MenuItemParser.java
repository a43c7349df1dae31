/*
 * Turns parsed rows into UploadRecord objects. For each column value, onValue finds or creates the
 * current record, and setItemField copies the value into a field chosen by the column name. At row
 * end, the record is added to the shared list and cleared, unless the row was filling the existing
 * object in lastValue. lastValue and columns come from RecordParser.
 */
package com.welvelia.parser.menu;

import android.util.Log;

import com.welvelia.activities.gpmenuitems.UploadRecord;
import com.welvelia.parser.RecordParser;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

public class MenuItemParser extends RecordParser {
    private UploadRecord currentItem = null;

    public MenuItemParser(KeyValue[][] mappings, Vector<UploadRecord> items) {
        super(mappings, items);
    }

    /**
     * Column names are compared ignoring case. The three id columns all write id, so the last one
     * in a row wins.
     */
    private void setItemField(String fieldName, Object value) {
        if (fieldName.equalsIgnoreCase("ObjectID")) {
            currentItem.id = parseLong(value);
        }
        if (fieldName.equalsIgnoreCase("GuideID")) {
            currentItem.id = parseLong(value);
        }
        if (fieldName.equalsIgnoreCase("PrimaryKeyID")) {
            currentItem.id = parseLong(value);
        }

        // TargetTitle and ArtistName each fill both title and subtitle. A SortBy column later in
        // the row replaces the subtitle.
        if (fieldName.equalsIgnoreCase("TargetTitle")) {
            currentItem.title = value.toString();
            currentItem.subtitle = value.toString();
        }
        else if (fieldName.equalsIgnoreCase("ArtistName")) {
            currentItem.title = value.toString();
            currentItem.subtitle = value.toString();
        }
        else if (fieldName.equalsIgnoreCase("TargetDescription")) {
            currentItem.filePath = value.toString();
        }
        else if (fieldName.equalsIgnoreCase("SortBy")) {
            currentItem.subtitle = value.toString();
        }
        else if (fieldName.equalsIgnoreCase("ButtonBackgroundImageFN")) {
            currentItem.location = value.toString();
        }
        else if (fieldName.equalsIgnoreCase("ThumbnailImageFN")) {
            currentItem.thumbnailPath = value.toString();
        }
        
        // LocationID is copied into startTime.
        if (fieldName.equalsIgnoreCase("LocationID")) {
            currentItem.startTime = parseLong(value);
        }

        // ArtistID is copied into endTime; Directions goes to tag and SearchTerms to category.
        if (fieldName.equalsIgnoreCase("ArtistID")) {
            currentItem.endTime = parseLong(value);
        }
        else if (fieldName.equalsIgnoreCase("Directions")) {
            currentItem.tag = value.toString();
        }
        else if (fieldName.equalsIgnoreCase("SearchTerms")) {
            currentItem.category = value.toString();
        }
    }

    @Override
    public void onError(Exception ex) {
        Log.e(this.getClass().getName(), "Parse exception:" + ex.getMessage());
    }

    @Override
    public void onRowEnd() {
        // When lastValue is set, currentItem is neither added nor cleared, so the following rows
        // keep writing into that same object.
        if (lastValue == null) {
            // Only items that were not filled into an existing value are collected.
            if (this.columns != null)
                this.columns.addElement(currentItem);
            currentItem = null;
        }
    }

    @Override
    public void onValue(String column, Object value) {
        // An existing object in lastValue is reused in place of a new record.
        if (currentItem == null) {
            if (lastValue != null)
                currentItem = (UploadRecord) lastValue;
        }

        if (currentItem == null) {
            // Create a new value object.
            currentItem = new UploadRecord();
        }

        // A null value still creates the record above, so a row of only nulls adds an empty
        // UploadRecord at row end.
        if (value == null)
            return;
        setItemField(column, value);
    }
}
