/*
 * Downloads a URL with a blocking OkHttp call and parses the body as JSON. It returns a JSONArray
 * when the text starts with "[", a JSONObject otherwise, or null on any failure. The status code
 * is not checked.
 */
package com.welvelia.download;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFetcher {
  private static final String TAG = JsonFetcher.class.getSimpleName();

	public JsonFetcher() {

	}

	public Object fetchJson(String url) {
		try {
      Response response = null;
      OkHttpClient http = new OkHttpClient();
      Request request = new Request.Builder()
          .url(url)
          .build();
      try {
        // On IOException the response stays null, so the body read below throws
        // NullPointerException, the outer catch takes it, and null is returned.
        response = http.newCall(request).execute();
      } catch (IOException e) {
        e.printStackTrace();
      }

			try {
        String json = response.body().string();
        if (json.startsWith("[")) {
          return new JSONArray(json);
        } else {
          return new JSONObject(json);
        }
			} catch (JSONException e) {
        e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


}
