/*
 * Public-field record of a status or notification entry with no behaviour. The first group has
 * explicit defaults and the rest take Java defaults. Similar data sits in separate fields, such as
 * detail and description, or type and notificationType.
 */
package com.welvelia.model;

public class StatusInfo {
	
	public boolean active = false;
	public String message = null;
	public String code = null;
	public int count = 0;
	public long timestamp = 0;
	public String source = null;
	public String detail = null;
	public boolean resolved = false;
	
	
    public String contentType;
    public String description;
    public long id;
    public long itemId;
    public String livePollId;
    public long notificationId;
    public String notificationType;
    public String overrideText;
    public int pollState;
    public boolean skipInAppDialog;
    public int state;
    public long targetId;
    public String title;
    public String type;
}
