/*
 * Loads a store record by id through ArtistTable into this object's inherited fields. loadById
 * reports success when artistId is non-zero afterwards, and the id constructor simply calls it.
 */
package com.welvelia.content.db;

import com.welvelia.model.Artist;
import com.welvelia.database.tables.ArtistTable;

/**
 * This class services the table controlling the Store specific information.
 */
public class Store extends Artist  {
    private static final String TAG = Store.class.getSimpleName();

	public Store(){
	}

    public Store( long id )
    {
        loadById( id );
    }

    public boolean loadById( long storeId )
    {
        ( new ArtistTable() ).setArtist(this).findById(storeId);
        return (artistId != 0L);
    }
    public String json;
    public String title;
}
