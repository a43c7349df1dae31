/*
 * Plain data holder whose public fields start at Java defaults (0, false, null); nothing here
 * fills or checks them.
 */
package com.welvelia.model;

/**
 * An artist (CMMZA_ARTIST).
 */
public class Artist {
    public long artistId;
    public String artistName;
    public String artistPageCustomTitle;
    public String bio;
    public String biographyFile;
    public String birthDate;
    public String country;
    public String description;
    public String diedDate;
    public long gid;
    public String googleAnalyticsEventLabel;
    public long guideId;
    public String hometown;
    public String html;
    /**
     * id, artistId, gid and oid are separate values; none is derived from another here.
     */
    public long id;
    public String imageFileName;
    public String imageId;
    public String info;
    public String name;
    public long oid;
    public long organizationId;
    public String otherInfo;
    /**
     * Kept as text, not as a number.
     */
    public String percent;
    public boolean sdlEnabled;
    public boolean suppressDefaultLabels;
    public String tags;
    public String thumbnailImageFN;
}
