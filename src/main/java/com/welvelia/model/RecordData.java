/*
 * Mutable record of a generic item plus movie-file and streaming fields, with one method, reset,
 * for reusing an instance.
 */
package com.welvelia.model;

public class RecordData {
 
	public long recordId = 0;
	public long parentId = 0;
	public String title = null;
	public String detail = null;
	public String code = null;
	public int sortOrder = 0;
	public String summary = null;
	public String note = null;
	public String url = null;
	public String path = null;
	public boolean active = false;
	public String createdDate = null;
	public String updatedDate = null;
	public String owner = null;
	public String source = null;
	
	/**
	 * Sets only the first fifteen fields, the ones with initializers, back to their defaults.
	 * Fields declared after this method, such as streamUrl and movieId, keep their values, so a
	 * reused instance still carries them.
	 */
	public void reset(){
		recordId = 0;
		parentId = 0;
		title = null;
		detail = null;
		code = null;
		sortOrder = 0;
		summary = null;
		note = null;
		url = null;
		path = null;
		active = false;
		createdDate = null;
		updatedDate = null;
		owner = null;
		source = null;
	}
    public String baseUrl;
    public String binaryDataUrl;
    public String fileName;
    public String highDefAvailable;
    public String highResFile;
    public boolean isMovieDataLocal;
    public String localMovieData;
    public String lowDefAvailable;
    public String lowResFile;
    public String medDefAvailable;
    public String midResFile;
    public String mobileSuffix;
    public long movieId;
    public int movieType;
    public long objectId;
    public String optimizedPath;
    public long organizationId;
    public String streamToken;
    public String streamUrl;
    public String targetDescription;
    public String targetTitle;
    public String webMovieUrl;
    public String wifiSuffix;
}//record data
