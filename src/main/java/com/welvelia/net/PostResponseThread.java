/*
 * Posts an XML body on its own thread and passes the server's acknowledgement through a SAX
 * parser. The constructor stores the URL and body and sets the shared static running flag to true;
 * run then compresses the body with GeneralUtils, sends it as a POST and, on status 200, parses
 * the reply, unwrapping GZIP when the response says so. Network and parse errors are logged rather
 * than thrown, and the connection and streams are closed in a finally block.
 */
package com.welvelia.net;

import android.util.Log;

import com.welvelia.utilities.GeneralUtils;
import com.welvelia.xml.ResponseAckXmlHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.methods.HttpPost;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PostResponseThread extends Thread {
	
	private static final String logTag = PostResponseThread.class.getSimpleName();
	private String url;
	private String body;
	public static boolean running;

	

	public PostResponseThread(String url, String xml) {
		this.url = url;
		this.body = xml;
		PostResponseThread.running = true;
		
	}

	@Override
	public void run() {

    	HttpPost httppost;
    	InputSource is;
    	
    	boolean isGzipEncoding=false;
    	
    	String xml="";
    	InputStream inputStream = null;
    	HttpURLConnection connection=null;
    	DataOutputStream outputStream=null;
    	int responseCode=0;

		Log.i(logTag, "Post URL:"+url);
		httppost = new HttpPost(url);
				
		if (httppost!=null) {

			// A trailing newline is appended before compression, so the bytes sent are the
			// compressed form of the body plus a line break.
			xml = new String(this.body+"\n");
				
			Log.i(logTag, "Post Response = " + xml );

			byte[] uploadByte = GeneralUtils.compress(xml.getBytes());

			int uploadLength = uploadByte.length;

			try{
		        connection = null;
		        try
		        {
		            connection = (HttpURLConnection)new URL(url).openConnection();
		            
		            connection.setDoInput(true);
		            connection.setDoOutput(true);
		            connection.setUseCaches(false);
	
		            connection.setRequestMethod("POST");
		            connection.setRequestProperty("Connection", "Keep-Alive");
		            connection.setRequestProperty("User-Agent", "Android");
		            connection.setRequestProperty("Content-Type", "text/xml");
		            // Content-Length is the compressed size, which matches the bytes written
		            // below.
		            connection.setRequestProperty("Content-Length", Integer.toString(uploadLength));
		            connection.setRequestProperty("Content-Language", "en-US");
			  			
		          outputStream = new DataOutputStream( connection.getOutputStream() );
		            
		          if(uploadByte != null) {
		        	  outputStream.write(uploadByte , 0, uploadLength );	            
		        	  outputStream.flush();
		          }
		          responseCode = connection.getResponseCode();
		            
		          // Only 200 leads to reading the reply; any other code is logged and run ends
		          // without parsing.
		          if(responseCode == 200 ) {
		        	  Log.i(logTag, "ACME: PostResponsesThread: HttpResponseCode: Success = " + responseCode);
		        	  inputStream = connection.getInputStream();
					  String encoding = connection.getHeaderField("Content-Encoding");
					  // The encoding name is matched case-sensitively here, while FileDownloader
					  // lower-cases it first.
					  if ((encoding != null) && (encoding.indexOf("gzip") != -1))
						  isGzipEncoding = true;

					  // if gzipped wrap it in decompressor
					  if (isGzipEncoding == true) {
						  inputStream = new GZIPInputStream(inputStream);
						  inputStream = new DataInputStream(inputStream);
					  }

		        	  
		        	  if (inputStream != null) {
		      				try {	
		                          is = new InputSource(inputStream);
		                          
		      			    // instantiate the parser without external entity resolution
		      			    SAXParserFactory spf = SAXParserFactory.newInstance();
		      			    // The handler matches element local names, which are only reported
		      			    // with namespace processing on.
		      			    spf.setNamespaceAware(true);
		      			    // External general and parameter entities are switched off so the
		      			    // parser does not load outside resources named in the reply.
		      			    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		      			    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		      			    // Results go to ResponseAckXmlHandler's callbacks; run keeps nothing
		      			    // from the parse.
		      			    SAXParser sp = spf.newSAXParser();
		      			        
		      			    // parsing has started
		      			    sp.parse(is, new ResponseAckXmlHandler());
		      			    
		      			} catch (SAXException ex) {
		      				Log.e(logTag, "ACME: PostResponses: run : SAX Parser Error: " + ex.toString());
		      			}
		      			catch (Exception ex) {
		      				Log.e(logTag, "ACME: PostResponses: run : Error: " + ex.toString());
		      			}	
		      		}		
		          }
		          else {
		        	  Log.i(logTag, "ACME: PostResponsesThread: HttpResponseCode: Failed ResponseCode = " + responseCode);
		          }
		         
		        }catch(Exception e){
		        	Log.e(logTag, "ACME: PostResponsesThread: HttpResponseCode: Failed ResponseCode = "+e.toString());
		        }
			
			}
			finally {
				// Errors while closing are swallowed so cleanup never throws out of run.
				try {
					if(connection!=null)
		        		connection.disconnect();
					if(inputStream!=null)
						inputStream.close();
					if(outputStream!=null)
						outputStream.close();
				} catch (Exception ex) {
				}
			}
		}	
    }
}
