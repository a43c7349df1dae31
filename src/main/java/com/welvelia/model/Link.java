/*
 * Public data holder for a link to a target: URL, title, description, flags and creation time,
 * plus effective dates kept as text, list exclusion, and guide, organization and survey
 * references. It has no behavior.
 */
package com.welvelia.model;

public class Link {

    public long id = 0;
    public long targetId = 0;
    public String url = null;
    public String title = null;
    public String description = null;
    public boolean external = false;
    public String label = null;
    public String rel = null;
    public long createdAt = 0;

    public Link() {
    }
    public String effectiveFromDate;
    public String effectiveToDate;
    public boolean excludeFromList;
    public long guideId;
    public long organizationId;
    public String publicReference;
    public String surveyId;
    public String targetDescription;
    public String targetTitle;
}
