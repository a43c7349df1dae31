/*
 * Public-field record with no logic. fileSize, coordinates and times are text, while
 * photoOrMovieSize is a number. The processed, selected and uploaded flags start false.
 */
package com.welvelia.model;

/**
 * A captured photo or movie waiting for upload (CT_LIVEPHOTOMOVIECAPTURE).
 */
public class MediaRecord2 {
    public String caption;
    public String category;
    public String comment;
    public String comments;
    public String createdAt;
    public String filePath;
    public String fileSize;
    public String groupId;
    public long id;
    public boolean isMovie;
    public String latitude;
    public long livePhotoMovieCaptureId;
    public String longitude;
    public String mediaPath;
    public String name;
    public long organizationId;
    public long photoGalleryMenuItemId;
    public String photoOrMoviePath;
    public long photoOrMovieSize;
    public boolean processed;
    public String savedDateTime;
    public boolean selected;
    public String thumbnailImagePath;
    public String thumbnailPath;
    public String timestamp;
    public String title;
    /**
     * uploaded and uploadedDateTime are separate; nothing here sets one from the other.
     */
    public boolean uploaded;
    public String uploadedDateTime;
    public long userId;
    public String userValue;
    public String userValueString;
}
