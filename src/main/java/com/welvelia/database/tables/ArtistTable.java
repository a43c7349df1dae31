/*
 * Maps artist rows of the CMMZA_ARTIST table to Artist objects and back. The constructor registers
 * the table, its key, the select column list and the insert and update clauses with the gateway
 * base. bindValues feeds an Artist's fields into those statements, and readRow turns each result
 * row into an Artist. Lookups either fill one working artist, set with setArtist or created on
 * demand, or, after initArtistList, append every row to the session-wide artists list. Writes go
 * through updateFromObject, which replaces or inserts the row keyed by the artist's ID.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Artist;
import com.welvelia.model.Session;

import java.util.Vector;

public class ArtistTable extends TableGateway implements RowBinding {
	private static final String TAG = ArtistTable.class.getSimpleName();
	
	/**
	 * Target list for readRow. It is null until initArtistList, and after that it is the same
	 * Vector object as Session.artists, so rows appended here are visible through the session.
	 */
	private Vector<Artist> artists;		
	/**
	 * Working record: the object bindValues reads from, and the one readRow fills when no list is
	 * set.
	 */
	private Artist artist;

	/**
	 * Constructs the Artist Table.
	 */
	public ArtistTable() {		
		// The update clause lists 12 placeholders and the insert clause 14. The two extra insert
		// columns, artistID and organizationID, come first and are not bound by bindValues, so
		// adding a column means editing all three lists and bindValues in the same order.
		super.setTableInfo(Session.getInstance().sessionState.getId(),
				"CMMZA_ARTIST",
				"ArtistID",  // primary key
				"artistID, organizationID, artistName, birthDate, diedDate, country, hometown, tags, guideID, "
					+ "ThumbnailImageFN, OtherInfo, " 
					+ "SuppressDefaultLabels, ArtistPageCustomTitle, googleAnalyticsEventLabel", 
				"(artistID, organizationID, artistName, birthDate, diedDate, country, hometown, tags, guideID, "
					+ " ThumbnailImageFN, OtherInfo," 
					+ " SuppressDefaultLabels, ArtistPageCustomTitle, googleAnalyticsEventLabel) values(?,?,?,?,?,?,?,?,?,?,  ?,?,?,?)",
				"artistName=?, birthDate=?, diedDate=?, country=?, hometown=?, tags=?, guideID=?, " 
				+ "ThumbnailImageFN=?, OtherInfo=?," 
				+ " SuppressDefaultLabels=?, ArtistPageCustomTitle=?, googleAnalyticsEventLabel=?");
	}
	
	@Override
	public int bindValues(SQLiteStatement st, int i) {
		// Binds from the caller's index i, one slot per field in update-clause order, and returns
		// the next free index; e.g. starting at 1, the last field lands at 12 and 13 is returned.
		// artist must be set first, or this throws NullPointerException.
		super.bindString(i++, st, artist.artistName);
		super.bindString(i++, st, artist.birthDate);
		super.bindString(i++, st, artist.diedDate);
		super.bindString(i++, st, artist.country);
		super.bindString(i++, st, artist.hometown);
		super.bindString(i++, st, artist.tags);
		super.bindLong(i++, st, artist.guideId);
		super.bindString(i++, st, artist.thumbnailImageFN);
		super.bindString(i++, st, artist.otherInfo);
		super.bindBoolean(i++, st, artist.suppressDefaultLabels);
		super.bindString(i++, st, artist.artistPageCustomTitle);
		super.bindString(i++, st, artist.googleAnalyticsEventLabel);
	    
	    return i;
	}
		
	public ArtistTable initArtistList() {
		// Reuses the session's Vector when it exists and clears it, so earlier results are dropped
		// and every holder of that Vector sees the reset.
		if (Session.getInstance().artists == null) Session.getInstance().artists = new Vector<Artist>();
		else Session.getInstance().artists.clear();
		
		artists = Session.getInstance().artists;
		
		return this;
	}
	
	// database - call
	public ArtistTable findById(long artistID) {
		super.queryAndParse(super.buildSelectQuery(artistID), this);
		return this;
	}
	
	// database - call
	public ArtistTable queryCursor(Cursor cursor) {
		// Parses a cursor the caller has already opened through readRow, so the caller's own
		// filter and ordering decide which rows arrive.
		super.fillFromCursor(cursor, this);
		return this;
	}
	
	public ArtistTable setArtist(Artist artist) {
		this.artist = artist;
		return this;
	}
	
	// database - call
	public ArtistTable findByName(String name) {
		// Runs the given query and parses every matching row through readRow, so results
		// accumulate in the list only after initArtistList.
		queryCursor(searchCursor(name));
		return this;
	}
	
	@Override
	public void readRow(CursorReader cr) {
		// Fills the object given to setArtist if there is one. Without a list, each further row
		// overwrites that same object, so the last row wins.
		if (artist == null) artist = new Artist();
		
		artist.artistId = cr.getLong("ArtistID");
		artist.organizationId = cr.getLong("OrganizationID");
		artist.artistName = cr.getString("ArtistName");
		artist.birthDate = cr.getString("BirthDate");
		artist.diedDate = cr.getString("DiedDate");
		artist.country = cr.getString("Country");
		artist.hometown = cr.getString("HomeTown");
		artist.tags = cr.getString("Tags");
		artist.guideId = cr.getLong("GuideID");
		artist.thumbnailImageFN = cr.getString("ThumbnailImageFN");
		artist.otherInfo = cr.getString("OtherInfo");
		artist.suppressDefaultLabels = cr.getBoolean("SuppressDefaultLabels");
		artist.artistPageCustomTitle = cr.getString("ArtistPageCustomTitle");
		artist.googleAnalyticsEventLabel = cr.getString("GoogleAnalyticsEventLabel");		
		
	    if (artists != null){
	    	artists.addElement(artist);
	    	// Reset so the next row gets a fresh Artist instead of overwriting the one just stored
	    	// in the list.
	    	artist = null;
	    }
	}
	
	// database - call
	public void updateFromObject(Object o) {
        // The cast throws ClassCastException for anything other than an Artist. rowId is set from
        // artistId before the write so the gateway keys the row by it.
        this.artist = (Artist) o;
        super.rowId = this.artist.artistId;        
	    super.insertOrReplaceRow(this);	
	}
	
}
