/*
 * Public-field record. binaryDataSize is text, and nothing here ties isImageDataLocal to
 * localImageData.
 */
package com.welvelia.model;

/**
 * An embedded image (CM_IMAGE).
 */
public class ImageInfo {
    public String fileName;
    public long imageId;
    public boolean isImageDataLocal;
    public String localImageData;
    public long organizationId;
    public String binaryDataUrl;
    public String binaryDataSize;
    public String binaryData;
}
