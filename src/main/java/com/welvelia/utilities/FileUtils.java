/*
 * Copies every byte of one file into another through a 4096-byte buffer.
 */
package com.welvelia.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	public static void copyFile(File sourceFile, File destFile) throws IOException {

		InputStream inStream;
		OutputStream outStream;

		inStream = new FileInputStream(sourceFile);
		// FileOutputStream creates the destination file or truncates an existing one.
		outStream = new FileOutputStream(destFile);

		byte[] buffer = new byte[4096];
		int bytesRead;

		// The loop ends when read returns -1 at end of file.
		while ((bytesRead = inStream.read(buffer)) > 0)
			outStream.write(buffer, 0, bytesRead);

		inStream.close();
		outStream.close();
	}
}
