/*
 * Maps CM_AUDIO rows to and from an AnswerRecord kept in the audio field. readRow fills that field
 * from a cursor, and bindValues copies it into a prepared statement. insert and update store their
 * argument there before calling the inherited row methods, so each call replaces whatever record
 * the instance held.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.AnswerRecord;
import com.welvelia.model.Session;

import java.util.Vector;

public class AudioRecord extends TableGateway implements RowBinding {
	private static final String TAG = AudioRecord.class.getSimpleName();
	
	private AnswerRecord audio;
	private Vector<AnswerRecord> audios;
	
	/**
	 * The first table-info argument is read from the session singleton here, so Session must
	 * already hold a sessionState when this is constructed.
	 */
	public AudioRecord() {
		super.setTableInfo(Session.getInstance().sessionState.getId(), "CM_AUDIO", "AudioID",
				"AudioID, organizationID, TargetTitle, TargetDescription, AudioType, FileName, IsAudioDataLocal, LocalAudioData, StreamURL, BinaryDataURL, webAudioURL",
				"(AudioID, organizationID, TargetTitle, TargetDescription, AudioType, FileName, IsAudioDataLocal, LocalAudioData, StreamURL, BinaryDataURL, webAudioURL) values(?,?,?,?,?,?,?,?,?,?,  ?)",
				"TargetTitle=?, TargetDescription=?, AudioType=?, FileName=?, IsAudioDataLocal=?, LocalAudioData=?, StreamURL=?, BinaryDataURL=?, webAudioURL=?");
	}

	@Override
	public int bindValues(SQLiteStatement statement, int index) {
		// Binds the nine non-key columns in update-clause order from the given index; starting at
		// 1 it fills 1 to 9 and returns 10.
		super.bindString(index++, statement, audio.targetTitle);
		super.bindString(index++, statement, audio.targetDescription);
		super.bindInt(index++, statement, audio.audioType);
		super.bindString(index++, statement, audio.fileName);
		super.bindBoolean(index++, statement, audio.isAudioDataLocal);
		super.bindString(index++, statement, audio.localAudioData);
		super.bindString(index++, statement, audio.streamUrl);
		super.bindString(index++, statement, audio.binaryDataUrl);
		super.bindString(index++, statement, audio.webAudioUrl);
		return index;
	}

	public AudioRecord selectById(long value) {
		super.queryAndParse(buildSelectQuery(value), this);
		return this;
	}

	public AudioRecord setAudio(AnswerRecord value) {
		audio = value;
		return this;
	}
	
	@Override
	public void readRow(CursorReader cursor) {
		if (audio == null) {
			audio = new AnswerRecord();
		} else {
			audio.reset();
		}
		
		audio.audioId = cursor.getLong("AudioID");
		audio.organizationId = cursor.getLong("OrganizationID");
		audio.targetTitle = cursor.getString("TargetTitle");
		audio.targetDescription = cursor.getString("TargetDescription");
		audio.audioType = cursor.getInt("AudioType");
		audio.fileName = cursor.getString("FileName");
		audio.isAudioDataLocal = cursor.getBoolean("IsAudioDataLocal");
		audio.localAudioData = cursor.getString("LocalAudioData");
		audio.streamUrl = cursor.getString("StreamURL");
		audio.binaryDataUrl = cursor.getString("BinaryDataURL");
		audio.webAudioUrl = cursor.getString("WebAudioURL");

		// With a list present, each row is appended and the field cleared, so the next row gets a
		// new object instead of overwriting the stored one.
		if (audios != null) {
			audios.addElement(audio);
			audio = null;
		}
	}

	public boolean saveOrUpdate(Object data) {
		// Update runs only when insert returns a negative value, and then counts as success only
		// if it changed at least one row.
		return (insert(data) >= 0 || update(data) > 0);
	}

	public long insert(Object data) {
		audio = (AnswerRecord) data;
		rowId = audio.audioId;
		return super.insertRow(this);
	}

	public int update(Object data) {
		audio = (AnswerRecord) data;
		return super.updateRow(this, audio.audioId);
	}
}
