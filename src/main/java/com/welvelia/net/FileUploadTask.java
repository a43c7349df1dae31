/*
 * Uploads one local file with an HTTP PUT on a background thread, showing progress in a
 * ProgressBar and reporting the outcome to an OnSynchDoneListener. The AsyncTask hooks forward to
 * helpers: doInBackground runs uploadFile, onProgressUpdate runs updateProgress and onPostExecute
 * runs handleResult. uploadFile stores the response code, message, Location header and any error
 * text in fields, which handleResult then reads on the UI thread. setViews must be called before
 * execute, because onPreExecute and each progress update write to the progress bar.
 */
package com.welvelia.net;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.activities.common.OnSynchDoneListener;
import com.welvelia.download.AuthHeaders;
import com.welvelia.network.api.RequestBuilder;
import com.welvelia.network.api.UserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadTask extends AsyncTask<Object, Integer, Void> {
	private String filePath;
	private ProgressBar progressBar;
	private TextView statusView;
	private TextView detailView;
	/**
	 * Stays 0 when an exception stops the upload before a response arrives, and handleResult
	 * treats that as a failure.
	 */
	private int responseCode=0;
	private String errorMessage;
    private String responseMessage=null;
	private String uploadUrl;
	private OnSynchDoneListener listener;
	private String location=null;
	private String contentType;
	private static final String logTag = FileUploadTask.class.getSimpleName();
    private boolean extraHeaders;
	
	
	public FileUploadTask(OnSynchDoneListener l, String file, String uploadUrl, String contentType) {
		this.filePath=file;
		this.uploadUrl=uploadUrl;
		this.contentType=contentType;
		this.listener=l;
        this.extraHeaders = false;
	}
    /**
     * Same as the other constructor, except that true for extraHeaders also attaches the session
     * header from RequestBuilder to the PUT.
     */
    public FileUploadTask(OnSynchDoneListener l, String file, String uploadUrl, String contentType,boolean extraHeaders) {
        this.filePath=file;
        this.uploadUrl=uploadUrl;
        this.contentType=contentType;
        this.listener=l;
        this.extraHeaders = extraHeaders;

    }
	
	
	/**
	 * Reads the whole body as UTF-8 text, one character at a time.
	 */
	private String readResponse(HttpURLConnection conn ) throws IOException {
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		InputStream inputStream = null;

		try {
			inputStream = conn.getInputStream();
			Reader reader = new InputStreamReader(inputStream, "UTF-8");
			StringBuffer buf = new StringBuffer();
			int str;
			while (true) {
				str = reader.read();
				if (str == -1) {
					break;
				}
				buf.append((char)str);
			}
			String retString = buf.toString();
			return retString;
		}
		finally {
			if (inputStream != null) {
				inputStream.close();
			}		
		}
	}

	
	/**
	 * Reads the whole file into memory, then sends it to uploadUrl with the file's name appended,
	 * so a base ending in "/files/" and a file "a.jpg" give a target ending in "/files/a.jpg".
	 */
	protected Void uploadFile(Object ... params) {
		int BUFFER_SIZE = 2048;
		
		try {
			Log.e(logTag, "File source:"+filePath);
			File file = new File(filePath);
			FileInputStream stream = new FileInputStream(file);
			// The file length is cast to int, so the whole file must fit in one byte array.
			int length = (int) file.length();
			byte[] data = new byte[length];
			stream.read(data);
	    	stream.close();
			
			String myurl = uploadUrl+file.getName();

			URL url = new URL(myurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			// Allow Inputs & Outputs
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			// Use PUT method
			conn.setRequestMethod("PUT");

			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("User-Agent", "Android");
			conn.setRequestProperty("Content-Type", contentType);
			conn.setRequestProperty("Content-Length", Integer.toString(length));
			conn.setRequestProperty("Content-Language", "en-US");
            //Add auth headers
            AuthHeaders headers = new AuthHeaders();
            headers.applyToConnection(conn);
            //Add session Header if requested
            if(extraHeaders){
                RequestBuilder.addSessionHeader(conn);

            }
			Log.i(logTag, "Destination Put URL:"+myurl);
			Log.i(logTag, "Headers:"+conn.getRequestProperties().keySet().toString());

			OutputStream outStream = conn.getOutputStream();
			int totalSend=0;
			int offset=0;
			Log.i(logTag, "Send file of length:"+data.length);
			while (totalSend<data.length){
				// Percentage of bytes sent before this chunk, for example 4096 of 10000 bytes
				// gives 40; the final 100 is published after the loop.
				int progress=(int)(((float)totalSend/data.length)*100);
				publishProgress(progress);
				int bytes2send=BUFFER_SIZE;
				// Every chunk is 2048 bytes except the last, so 5000 bytes go out as 2048, 2048
				// and 904.
				if ((data.length-totalSend)<BUFFER_SIZE)
					bytes2send=data.length-totalSend;
				outStream.write(data, offset, bytes2send);
				totalSend+=bytes2send;
				offset+=BUFFER_SIZE;
			}
			
			publishProgress(100);
			outStream.close();
			outStream.flush();

			responseCode = conn.getResponseCode();
			responseMessage=conn.getResponseMessage();
			location=conn.getHeaderField("Location");
            // Only 201 leads to reading the body; its JSON goes to UserSession when its status
            // equals "ok" in any case, and optString yields an empty string when status is absent,
            // so the profile is then left alone.
            if(responseCode==201){
                //Read the JSON response returned by the server
                if(responseMessage!=null) {
                    try {
                        String response = readResponse(conn);
                        Log.i(logTag, "Response:" + response);
                        JSONObject resJson = new JSONObject(response);
                        String status = resJson.optString("status");
                        if (status.equalsIgnoreCase("ok")) {
                            //Pass the response on to the user session
                            UserSession.getInstance().updateProfile(resJson);
                        }
                    } catch (JSONException e) {
                        // A body that is not valid JSON is only logged, and the upload still
                        // counts as successful because responseCode is already 201.
                        Log.e(logTag, "Json Exception:" + e.getLocalizedMessage());
                    }
                }
            }

		} catch (MalformedURLException e) {
			e.printStackTrace();
			errorMessage=e.getLocalizedMessage();
		} catch (IOException e) {
			e.printStackTrace();
			errorMessage=e.getLocalizedMessage();
		}
		
		return null;
		
	}
	
	public void setViews(ProgressBar progressBar, TextView statusView, TextView detailView){
		this.progressBar=progressBar;
		this.statusView=statusView;
		this.detailView=detailView;
	}
	
	
	protected void handleResult(Void result) {
		
		// Any code other than 201 replaces the error text, so an I/O failure leaving the code at 0
		// is reported as "Server response error:0".
		if (errorMessage!=null || responseCode!=201) {
			if (responseCode!=201){
				errorMessage="Server response error:"+responseCode;
			}
			Log.e(logTag, "Server error:"+errorMessage);
			
			// 0: synch failed
			listener.onSynchDone(0,errorMessage);
			return;
		}
		
		Log.i(logTag, "Server response code:"+responseCode+"  URI:"+location);
		// 2: synch succeeded
		listener.onSynchDone(2,errorMessage);
		
	}
	
	protected void updateProgress(Integer ... progress) {
		// Runs on the UI thread with the single value given to publishProgress.
		Log.e(logTag, "Set progress:"+progress[0]);
		progressBar.setProgress(progress[0]);
	}


	@Override
	protected void onPreExecute() {
	    progressBar.setProgress(0);
	  }
	
	@Override
	protected Void doInBackground(Object... params) {
		return uploadFile(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		handleResult(result);
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		
		updateProgress(progress);
        
	}

}
