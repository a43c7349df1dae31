/*
 * Public-field record for one selectable choice: id, value, display text, position, and audio,
 * file and target links. The constructor resets only id, value and text.
 */
package com.welvelia.model;

public class Choice {
    public long id;
    public String value;
    public String text;

    public long position;

    public Choice() {
        this.id = 0;
        this.value = null;
        this.text = null;
    }
    public long audioId;
    public String fileId;
    public long guideId;
    public String label;
    public String targetDescription;
    public String targetTitle;
}
