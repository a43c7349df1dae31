package com.welvelia.download;

import a.u;
import a.x;
import a.z;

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
      z response = null;
      u http = new u();
      x request = new x.a_2()
          .a(url)
          .b();
      try {
        response = http.a(request).b();
      } catch (IOException e) {
        e.printStackTrace();
      }

			try {
        String json = response.e().e();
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
