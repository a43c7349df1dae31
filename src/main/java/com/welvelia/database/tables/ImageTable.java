/*
 * Converts CM_IMAGE rows, which hold a file name, a local-data flag and image data as text, to and
 * from ImageInfo objects. Writes go through saveOrUpdate: insert stores the object and its imageId
 * as rowId before insertRow, and if that fails, countById runs updateRow keyed on imageId. The
 * readRow method fills the image field, or the images list if one has been set.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.ImageInfo;
import com.welvelia.model.Session;

import java.util.Vector;

public class ImageTable extends TableGateway implements RowBinding {

	private static final String TAG = ImageTable.class.getSimpleName();

	private Vector<ImageInfo> images;
	private ImageInfo image;

	public ImageTable() {

		super();
		super.setTableInfo(
				Session.getInstance().sessionState.getId(),
				"CM_IMAGE",
				"ImageID",
				"ImageID, organizationID, FileName, IsImageDataLocal, LocalImageData",
				"(ImageID, organizationID, FileName, IsImageDataLocal, LocalImageData) values(?,?,?,?,?)",
				"FileName=?, IsImageDataLocal=?, LocalImageData=?");
	}

	@Override
	public int bindValues(SQLiteStatement sqLiteStatement, int i) {
		super.bindString(i++, sqLiteStatement, image.fileName);
		super.bindBoolean(i++, sqLiteStatement, image.isImageDataLocal);
		super.bindString(i++, sqLiteStatement, image.localImageData);
		return i;
	}

	@Override
	public void readRow(CursorReader curs) {
		if (image == null) {
			image = new ImageInfo();
		}

		image.imageId = curs.getLong("ImageID");
		image.organizationId = curs.getLong("OrganizationID");
		image.fileName = curs.getString("FileName");
		image.isImageDataLocal = curs.getBoolean("IsImageDataLocal");
		image.localImageData = curs.getString("LocalImageData");

		if (images != null) {
			images.addElement(image);
			image = null;
		}
	}

	// Tries an insert first and falls back to updating the existing row.
	public boolean saveOrUpdate(Object object) {
		// Returns true if insert gives 0 or more. If insert gives a negative value, it returns
		// true only when the updateRow inside countById returns more than 0. The image field
		// already holds the object after insert.
		boolean ret = false;
		if (insert(object) >= 0) {
			ret = true;
		} else {
			if (countById(image) > 0) {
				ret = true;
			}
		}
		return ret;
	}

	public long insert(Object object) {
		this.image = (ImageInfo) object;
		rowId = this.image.imageId;
		return super.insertRow(this);
	}

	/**
	 * This casts the argument to ImageInfo, and it will throw if given any other type. Despite the
	 * method's name, it calls updateRow and returns that call's int result.
	 */
	public int countById(Object object) {
		this.image = (ImageInfo) object;
		return super.updateRow(this, image.imageId);
	}

}
