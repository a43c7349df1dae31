/*
 * Mutable record of a point of interest's content, media and display settings in public fields,
 * filled and read by other code. Its only behaviour, computeFlags, derives four booleans from
 * other fields and asks PhotoGalleryQueries whether photos exist for objectId. The fields it reads
 * must be filled before it runs, and the derived flags are read after.
 */
package com.welvelia.model;

import com.welvelia.content.db.PhotoGalleryQueries;

public class PoiDetails {

  /**
   * id and objectId are separate fields, and computeFlags uses only objectId, so setting id alone
   * leaves hasPhotos based on objectId's default of 0.
   */
  public long id = 0;
  public long parentId = 0;
  public String name = null;
  public String address = null;
  public String phone = null;
  public String website = null;
  public double latitude = 0;
  public double longitude = 0;
  public int sortOrder = 0;
  public long categoryId = 0;
  public long mediaId = 0;
  public long pageId = 0;
  public String description = null;
  public String hours = null;
  public String price = null;
  public String email = null;
  public String imageUrl = null;
  public String thumbUrl = null;
  public boolean hasMap = false;
  public String tags = null;
  public String zone = null;
  public long     ownerId = 0;
  public String   trailer = null;
  public boolean  isFavorite = false;
  public String   summary = null;
  public String imagePath = null;
  public String caption = null;
  public String subtitle = null;
  public boolean isClosed = false;
  public long     groupId = 0;
  public long     linkedId = 0;
  public boolean  isDisabled = false;
  public boolean isPublished = false;
  public String metaTitle = null;
  public boolean isNew = false;
  public boolean isPopular = false;
  public boolean isSpecial = false;
  public boolean isPromoted = false;
  public boolean isSponsored = false;
  public double rating = 0;
  public boolean isVerified = false;
  public String reviewText = null;
  public boolean isFeatured = false;
  public String iconUrl = null;
  public String shareText = null;
  
  //---derived by computeFlags---
  public boolean hasPhotos = false;
  public boolean hasLinkedId = false;
  public boolean hasGroupId = false;
  public boolean hasImage = false;
  
  /**
   * Must run again after objectId, linkedId, groupId or imagePath change, or the flags go stale.
   * hasPhotos needs a database query for the objectId. An id, linkedId or groupId of 0 counts as
   * absent, and imagePath counts as present only when non-null.
   */
  public void computeFlags(){
	  // Calls PhotoGalleryQueries once per invocation, so running this for every POI in a long
	  // list makes one lookup each.
	  this.hasPhotos = PhotoGalleryQueries.hasPhotosForObject(this.objectId);
	  this.hasLinkedId = this.linkedId != 0;
	  this.hasGroupId = this.groupId != 0;
	  // Only imagePath is checked, so a value in imageUrl, image or imageFn alone leaves hasImage
	  // false, while an empty imagePath still counts as present.
	  this.hasImage = this.imagePath != null;
  }
    /**
     * Fields from here have no initializers and take Java defaults. Some overlap with fields above
     * or with each other, such as hasPhotoGallery beside hasPhotos, inMyTour beside isInMyTour,
     * and thumbnailPath beside thumbUrl; computeFlags sets none of them.
     */
    public int activeZoneRadius;
    public String adaTitle;
    public String adaTitleValue;
    public boolean allowAutoRotate;
    public String alternateImage;
    public String alternateImageFn;
    public boolean androidRenderInFullPage;
    public long artistId;
    public long audioId;
    public boolean autoPlayAudio;
    public boolean autoPlayMovie;
    public String backgroundColor;
    public String buttonBackgroundImageFn;
    public String coverBackFileName;
    public String coverThumbFileName;
    public String customTitle;
    public String customTitleBackgroundImageFn;
    public String dates;
    public String directions;
    public boolean doNotIncludeInMapObjectList;
    public String googleAnalyticsEventLabel;
    public long guideId;
    public boolean hasAudio;
    public boolean hasMovie;
    public boolean hasPDF;
    public boolean hasPhotoGallery;
    public String htmlContent;
    public long htmlPageId;
    public String image;
    public String imageFn;
    public boolean inMyTour;
    public boolean isInMyTour;
    public long locationId;
    public String medium;
    public long movieId;
    public long objectId;
    public String objectPageCustomTitle;
    public boolean onlyAllowFlickThru;
    public String options;
    public long organizationId;
    public String originalFileName;
    public long originalId;
    public String otherInfo;
    public double overrideSlideShowDelay;
    public String pageCustomTitle;
    public String pdfFn;
    public String percentage;
    public String photoGalleryName;
    public String publicReference;
    public boolean reverseNavBarColor;
    public boolean rifpEnabled;
    public String searchTerms;
    public String size;
    public String sortBy;
    public String sortTitle;
    public boolean startSlideShow;
    public boolean suppressDefaultLabels;
    public boolean suppressPageTitleText;
    public boolean suppressSubtitleLine;
    public String targetDescription;
    public String targetTitle;
    public String thumbnailImage;
    public String thumbnailImageFn;
    public String thumbnailPath;
    public String title;
}
