package com.welvelia.model;

/**
 * One selectable option. Its position is left at the default of 0.
 */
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
}
