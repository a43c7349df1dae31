/*
 * Extends Placeholder with public fields for an item's tag, label and pin flag, plus tab image
 * settings and an organization reference.
 */
package com.welvelia.model;

public class TaggedItem extends Placeholder {

    public long id = 0;
    public long itemId = 0;
    public String tag = null;
    public String label = null;
    public boolean pinned = false;

    public TaggedItem() {}
    public String backgroundImageFn;
    public boolean customTabInterface;
    public boolean enableCustomTabImages;
    public String name;
    public long organizationId;
}
