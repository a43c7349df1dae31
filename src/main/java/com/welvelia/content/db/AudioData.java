/*
 * Wraps one CM_AUDIO row. The id constructor or loadById fills this record through AudioRecord,
 * and the static setAudioData writes text into the row's local audio column and marks the row as
 * local.
 */
package com.welvelia.content.db;

import com.welvelia.model.AnswerRecord;
import com.welvelia.database.tables.AudioRecord;
import com.welvelia.database.tables.TableGateway;

public class AudioData extends AnswerRecord {

    public AudioData() {
    }

    public AudioData( long audioId )
    {
        loadById( audioId );
    }

    /**
     * Single quotes in the text are doubled so it stays inside the SQL literal. Any exception
     * leaves the result false.
     */
    public static boolean setAudioData( long audioId, String audioData ){
        boolean result = false;
        try {
            result = TableGateway.execSql(
                    "UPDATE CM_AUDIO SET IsAudioDataLocal=1, LocalAudioData='"+
                    String.valueOf(audioData).replace("'", "''") + "' WHERE AudioID=" + audioId );
        }catch (Exception e) {

        }
        return result;
    }

    public boolean loadById(long audioId) {
        (new AudioRecord()).setAudio(this).selectById(audioId);
        // A zero audioId after the select counts as not found.
        return (this.audioId != 0L);
    }
    public long id;
}
