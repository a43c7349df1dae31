package com.welvelia.activities.refresh;

import android.content.Context;
import android.util.Log;

import com.welvelia.download.UrlBuilder;
import com.welvelia.xml.StoreSearchXmlHandler;
import com.welvelia.model.Session;
import com.welvelia.utilities.xml.XmlFeedLoader;
import com.welvelia.utilities.xml.XmlParserFactory;

/**
 * Runs a store search and reports success from the shared Session status code.
 */
public class SessionRefresher {

	private static final String TAG = SessionRefresher.class.getSimpleName();
	private Session state = Session.getInstance();

	public boolean refreshByCoordinates(Context context, double latitude,
			double longitude) {
		return this.sendRequest(context, UrlBuilder.getInstance()
				.getLocationUrl(latitude, longitude));
	}

	public boolean refreshByKey(Context context, String key) {
		return this.sendRequest(context,
				UrlBuilder.getInstance().getPostalSearchUrl(key));
	}

	public boolean refreshByNames(Context context, String entity, String postal) {
		return this.sendRequest(context, UrlBuilder.getInstance()
				.getCityStateSearchUrl(entity, postal));
	}

	/**
	 * Parse errors are logged and reported as failure. statusCode is not reset here, so it is read
	 * only after a request completes. A null statusCode throws here.
	 */
	public boolean sendRequest(Context context, String url) {
		XmlFeedLoader xmlLoader = XmlParserFactory
				.create(XmlParserFactory.ParserType.ANDROID_SAX);
		try {
			// here we give source of our XML
			xmlLoader.parse(url, new StoreSearchXmlHandler(context), context);
		} catch (Exception ex) {
			Log.e(TAG, "Refresh exception: " + ex.toString());
			return false;
		}
		Log.i(TAG, "Response status code:" + state.statusCode);
		// Any status beginning with "OK" counts as success.
		return state.statusCode.startsWith("OK");
	}

}
