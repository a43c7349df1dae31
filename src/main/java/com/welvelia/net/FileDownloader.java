/*
 * Copies the body of a remote URL into a local file, unwrapping it with a GZIP decompressor when
 * the server's content encoding mentions gzip. The constructor's string is the local output path,
 * and downloadTo's argument is the remote address given to openStream. While copying, the static
 * DeviceInfo fields mark a transfer as running and hold the time data last arrived.
 */
package com.welvelia.net;

import android.util.Log;

import com.welvelia.model.DeviceInfo;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.zip.GZIPInputStream;

public class FileDownloader {
	
	private String url = null;
	private static final String logTag = FileDownloader.class.getSimpleName();
	
	public FileDownloader(String url) {
		this.url=url;
	}
	
	public DataInputStream openStream(String location) throws IOException {
		DataInputStream stream = null;
		try {
			Log.i(logTag , location);
			URL url = new URL(location);
			URLConnection con = url.openConnection();
			// Waits up to 24 s to connect and 16 s between reads, and a timeout reaches the caller
			// as an IOException.
			con.setConnectTimeout(24000);
			con.setReadTimeout(16000);
			InputStream in = con.getInputStream();
			String encoding = con.getContentEncoding();
			// if gzipped wrap it in decompressor
			if (encoding != null && encoding.toLowerCase().indexOf("gzip") > -1) {
				in = new GZIPInputStream(in);
			}
			stream = new DataInputStream(in);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// Null only when the address is malformed, because that exception is caught and printed;
		// other I/O errors propagate.
		return stream;
	}

	public void downloadTo(String location) throws IOException {
		FileOutputStream fos;
		System.gc();
		DeviceInfo.startDate = new Date();
		DeviceInfo.downloadInProgress = true;
		try {
		int counter = 0;
		byte[] b = new byte[1024];
		int rc;
		fos = new FileOutputStream(url);
		DataInputStream is = openStream(location);
		int x=0;
		DeviceInfo.startDate = new Date();

		// A null stream from openStream throws here, and the open output file is then not closed.
		while ((rc = is.read(b, 0, b.length)) > 0) {
			counter++;
			// refresh the timestamp every 50 reads
			if(counter >= 50) {
				DeviceInfo.startDate = new Date();
				counter=0;
			}

			x=x+rc;
			fos.write(b, 0, rc);
		}
		DeviceInfo.downloadInProgress = false;
		fos.flush();
		fos.close();
		is.close();
		} finally {
			DeviceInfo.downloadInProgress = false;
		}
	}
}
