/*
 * Public data holder for a person's profile and contact details, plus fields linking it to a
 * guide, a map menu item, a tracked object and an organization. It has no behavior. The first
 * block starts at 0, null or false, and the later fields keep Java defaults.
 */
package com.welvelia.model;

public class Profile {

    public long id = 0;
    public long userId = 0;
    public String avatarUrl = null;
    public long createdAt = 0;
    public long updatedAt = 0;
    public String firstName = null;
    public String lastName = null;
    public String email = null;
    public String phone = null;
    public long lastLogin = 0;
    public String city = null;
    public String region = null;
    public String country = null;
    public boolean verified = false;

    public Profile() {}
    public String group;
    public long guideId;
    public String imageFn;
    public long mapMenuItemId;
    public long objectId;
    public String options;
    public long organizationId;
    public String publicReference;
    public boolean selected;
    public String targetDescription;
    public String targetTitle;
    public String trackColor;
    public long trackedObjectId;
    public String url;
}
