/*
 * Plain mutable record with public fields and no behaviour, filled and read by other code; the
 * first group carries explicit defaults of 0, null or false.
 */
package com.welvelia.model;

public class ItemDetails {
	
	public long itemId = 0;
	public long parentId = 0;
	public long categoryId = 0;
	public String title = null;
	public String description = null;
	public String imageUrl = null;
	public String thumbUrl = null;
	public String url = null;
	public String code = null;
	public int sortOrder = 0;
	public boolean isVisible = false;
	public boolean isEnabled = false;
	public int type = 0;
	public int count = 0;
	public boolean isDefault = false;

    /**
     * Fields from here on have no initializers and take Java defaults. Several hold similar data
     * in separate fields, such as email and emailAddress, phone and phoneNumber, and itemId beside
     * the String id, and nothing keeps them in step.
     */
    public boolean atEvent;
    public String company;
    public String displayName;
    public String email;
    public String emailAddress;
    public String firstName;
    public boolean hideContactInfo;
    public String id;
    public boolean isParticipantAtEvent;
    public boolean isParticipantInfoPrivate;
    public String isPrivate;
    public String jobTitle;
    public String lastName;
    public boolean notIncludedInAllParticipants;
    public long organizationId;
    public long participantId;
    public String participantKey;
    public String phone;
    public String phoneNumber;
    public String privateActivities;
    public long programId;
    public int revisionNumber;
    public String subscribed;
    public String tags;
}
