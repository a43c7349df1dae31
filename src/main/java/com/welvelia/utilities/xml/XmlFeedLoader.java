/*
 * Parses an XML feed with a namespace-aware SAX parser and sends its events to the given handler.
 * A feed starting with http is downloaded with OkHttp, unzipped if its first bytes show gzip,
 * saved to a cache file, parsed from that file and logged in a RequestLog. Any other feed is read
 * as a local file path.
 */
package com.welvelia.utilities.xml;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.util.Log;

import com.welvelia.xml.XmlValueHandler;
import com.welvelia.content.db.RequestLog;
import com.welvelia.model.Session;
import com.welvelia.download.AuthHeaders;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.GeneralUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlFeedLoader {

	private static final String tag = XmlFeedLoader.class.getSimpleName();

    private AuthHeaders client;
    public static long lastSyncTime = 0;
    public static String lastSyncId = "0";
    
    private InputStream gunzipIfNeeded(InputStream in) throws IOException
    {
        // Two bytes of pushback room let the gzip magic number 0x1f 0x8b be checked and then
        // returned to the stream, so the reader still sees the whole body.
        PushbackInputStream pb = new PushbackInputStream(in, 2); // we need a pushbackstream to look ahead
        byte header[] = new byte[2];
        pb.read(header); // read two bytes
        pb.unread(header); // push them back

        if (header[0] == (byte) 0x1f && header[1] == (byte) 0x8b) {
            return new GZIPInputStream(pb);
        } else {
            return pb;
        }
    }

	public void parse(String feed, XmlValueHandler valueListener, Context context) throws IOException,
			ParserConfigurationException, SAXException {
        Session.getInstance();
        // Encoded spaces are restored before the feed is used as a URL or a file path.
        feed = GeneralUtils.replaceAll(feed, "%20", " ");
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handlers match on localName, which the parser fills only when namespace aware.
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();

		if (feed.startsWith("http")) {
			
			RequestLog log = new RequestLog();
			
			try {
				final String[] split = feed.split("/");
				String endpoint = split[4];
				for (int i = 5; i < split.length; i++) {
					endpoint += "/" + split[i];
				}
				log.start(endpoint);
				
				Request.Builder requestBuilder = new Request.Builder().url(feed).get();
	            if (feed.startsWith("https")) {
                    // Only https requests get auth headers, taken from one AuthHeaders object that
                    // is created on first use and kept for this loader.
                    if (client == null) client = new AuthHeaders();
                    client.applyToRequestBuilder(requestBuilder);
	            }
				OkHttpClient httpClient = new OkHttpClient();
				Response response = httpClient.newCall(requestBuilder.build()).execute();

				String cachePath = CacheDirs.nextParsingCachePath();
				File cacheFile = new File(cachePath);
				FileOutputStream fos = new FileOutputStream(cacheFile);

				int statusCode = response.code();
				Log.d(tag, "ResponseCode:"+statusCode);

				int readLength;

				InputStream is = response.body().byteStream();

                InputStream check = gunzipIfNeeded(is);

				byte[] bytes = new byte[1024];
				Log.i(tag, "Write to file:" + cachePath);
				while ((readLength = check.read(bytes)) > 0) {
					fos.write(bytes, 0, readLength);
				}
				fos.close();

				check.close();

				log.setStatusCode((int) cacheFile.length());

				InputStream in = new FileInputStream(cacheFile);
				// The response stream is already closed here, so the handler reads only the saved
				// copy.
				parser.parse(new InputSource(in), valueListener);
				
				if (cacheFile.exists())
					cacheFile.delete();

				log.stop();
				
			} catch (Exception e) {
				// Failures are printed, recorded on the request log with their message, and then
				// rethrown to the caller.
				e.printStackTrace();

				log.finish(e.toString());
				
				throw e;
			}

		} else {
			File cacheFile = new File(feed);

			parser.parse(cacheFile, valueListener);
		}

	}

}
