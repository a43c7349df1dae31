/*
 * Sends an Android Bitmap to a server as a JPEG in one HTTP PUT and reports whether it was
 * accepted. uploadBitmap compresses the image in memory, writes it with an explicit
 * Content-Length, and keeps the response's Location header in the public location field for the
 * caller to read afterwards.
 */
package com.welvelia.net;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUploader {
	
	private static final String logTag = ImageUploader.class.getSimpleName();
	public String location = null;

	public  boolean uploadBitmap(String urlString, String filename , Bitmap orgImg ) {
		// Reset on each call so a failed upload does not leave the previous call's Location
		// behind.
		location = null;
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		DataInputStream inputStream = null;
		int responseCode = 0;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Quality 60 on the 0 to 100 scale; length is the compressed byte count sent as
			// Content-Length.
			orgImg.compress(Bitmap.CompressFormat.JPEG, 60, os);
			int length = os.size();
			byte[] bytes = os.toByteArray();

			URL url = new URL(urlString);
			Log.i(logTag, "Send image to:"+url.toString());
			connection = (HttpURLConnection) url.openConnection();

			// Allow Inputs & Outputs
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			// Use PUT method
			connection.setRequestMethod("PUT");

			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("User-Agent", "Android");
			connection.setRequestProperty("Content-Type", "image/jpeg");
			connection.setRequestProperty("Content-Length", Integer.toString(length));
			connection.setRequestProperty("Content-Language", "en-US");

			outputStream = new DataOutputStream(connection.getOutputStream());
			outputStream.write(bytes, 0, length);



			responseCode = connection.getResponseCode();
			String responseMessage = connection.getResponseMessage();
			location = connection.getHeaderField("Location");

			outputStream.flush();
			outputStream.close();
		} catch (Exception ex) {
			// Failures are logged only; responseCode stays 0 and the method returns false.
			Log.e(logTag, "Put Exception:"+ex.getMessage());
			ex.printStackTrace();
		}
		try {
			if(connection!=null)
				connection.disconnect();
			if(inputStream!=null)
				inputStream.close();
			if(outputStream!=null)
				outputStream.close();
		} catch (Exception ex) {
		}
		// Both 200 and 201 count as accepted.
		if(responseCode==201 || responseCode==200)
		return true;
		return false;
	}
	
 
}
