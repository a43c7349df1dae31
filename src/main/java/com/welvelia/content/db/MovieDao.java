/*
 * Wraps a CM_MOVIE record whose fields, inherited from RecordData, are filled by MovieTable. A
 * static helper marks a movie's data as held in a local file.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.MovieTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.RecordData;

/**
 * Model a movie item read from the database
 */
public class MovieDao extends RecordData {

    public MovieDao() {
    }

    /**
     * Constructor
     *
     * @param recordId
     */
    public MovieDao(long recordId) {
        load(recordId);
    }

    public static boolean setLocalMovieData(long movieId, String localMovieFileName) {
        boolean retVal = false;
        String query = "UPDATE CM_MOVIE SET IsMovieDataLocal=1, LocalMovieData='" + localMovieFileName +
                "' WHERE MovieID=" + movieId;
        try {
            // Any exception from execSql is swallowed, so false stands both for a failed update
            // and for an error.
            retVal = TableGateway.execSql(query);
        } catch (Exception e) {
            ;  // Ignore
        }
        return (retVal);
    }

    public boolean load(long episodeId) {
        new MovieTable().setEntry(this).loadById(episodeId);
        // A movieId still 0 after loading is treated as no matching row.
        return (movieId != 0L);
    }
    public long id;
}
