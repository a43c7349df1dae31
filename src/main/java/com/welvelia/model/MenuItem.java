/*
 * Public-field record of profile text, image file names and links. Only the ids are numeric;
 * height, weight, width and number are all text.
 */
package com.welvelia.model;

/**
 * A team player (CMTEAM_PLAYER).
 */
public class MenuItem {
    public String backgroundImageFN;
    public String bannerUrl;
    public String birthDate;
    public String blogUrl;
    public String born;
    public String clipName;
    public String college;
    public String coverBackFileName;
    public String customButtonImageFileName;
    /**
     * customField1 to customField4 and customValue1 to customValue4 are separate fields; nothing
     * here pairs them.
     */
    public String customField1;
    public String customField2;
    public String customField3;
    public String customField4;
    public String customTitleBackgroundImageFN;
    public String customValue1;
    public String customValue2;
    public String customValue3;
    public String customValue4;
    public String detailsFile;
    public String firstName;
    public long guideId;
    public String height;
    public String hometown;
    public String htmlContent;
    public String iconImage;
    public long id;
    public String introPageId;
    public String jobTitle;
    public String joinedTeamDate;
    public String lastName;
    /**
     * number and playerNumber are both kept, independently.
     */
    public String number;
    public long organizationId;
    public String otherInfo;
    public long ownerId;
    public String phone;
    public String photoName;
    public long playerId;
    public String playerNumber;
    public String position;
    public String positionCategory;
    public String postcode;
    public String preferredName;
    public String signed;
    public String smallUrl;
    public String statsUrl;
    public String subtitle;
    /**
     * A String here, unlike the boolean of the same name in SlideOutMenu.
     */
    public String suppressTitleSubtitleText;
    public String tags;
    public String thumbFileName;
    public String thumbnailImage;
    public String thumbnailImageFileName;
    public String type;
    public String weight;
    public String width;
}
