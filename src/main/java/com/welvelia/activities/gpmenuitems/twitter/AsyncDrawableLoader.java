/*
 * Downloads images over HTTP and turns them into Drawables, keeping each loaded result in a
 * per-instance map keyed by URL. loadDrawable blocks while openStream downloads, so setImageAsync
 * runs it on a new thread and passes the result back through a Handler, which sets it on the
 * ImageView.
 */
package com.welvelia.activities.gpmenuitems.twitter;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AsyncDrawableLoader {
   /**
    * The map is unbounded and synchronized. It is filled from background threads.
    */
   private final Map<String, Drawable> cache = Collections.synchronizedMap(new HashMap<String, Drawable>());
   
   private InputStream openStream( String urlString ) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet getRequest = new HttpGet( urlString );
			HttpResponse getResponse = client.execute( getRequest );

			HttpEntity getResponseEntity = getResponse.getEntity();

			// The whole body is copied into memory before the finally block shuts the client down,
			// so the returned stream can still be read after the connection is gone.
			return new ByteArrayInputStream( EntityUtils.toByteArray( getResponseEntity ) );
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

   public Drawable loadDrawable(final String url) {
      if (cache.containsKey(url)) {
         return cache.get(url);
      }
      Drawable drawable = null;
      try {
	         InputStream is = openStream(url);
	         drawable = Drawable.createFromStream(is, "src");
	         // Whatever createFromStream returns is stored, so later calls for this URL return it
	         // without a new request. On IOException nothing is stored and the next call tries
	         // again.
	         cache.put(url, drawable);
      } 
      catch (MalformedURLException e) 
      {
         drawable = null;
      } 
      catch (IOException e) 
      {
         drawable = null;
      }           
      return drawable;
   }
   public void setImageAsync(final String urlString, final ImageView imageView) {
      if (cache.containsKey(urlString)) {
         imageView.setImageDrawable(cache.get(urlString));
      }
      // The no-argument Handler is bound to the calling thread's Looper, so this method must be
      // called on a thread that has one, normally the UI thread, where handleMessage then runs.
      final Handler setImageDrawable = new Handler() {
    	      @Override
    	      public void handleMessage(Message message) {
    	    	  imageView.setImageDrawable((Drawable) message.obj);
    	      }
    	 };
	Thread thread = new Thread() {
          public void run() {
              Drawable drawable = loadDrawable(urlString);
              Message message =
                 setImageDrawable.obtainMessage(1, drawable);
              setImageDrawable.sendMessage(message);
            }
      };
      thread.start();
   }
}
