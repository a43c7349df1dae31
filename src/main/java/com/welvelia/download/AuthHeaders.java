/*
 * Produces the two header values a server request carries. X-XCO-Data comes from
 * Encryptor.generateKey when the instance is built. Authorization is "xcoDigital " followed by
 * text encrypted with a key derived from fixed parts, using that same X-XCO-Data value. initData
 * must run before computeAuthorization, because the latter reads seed, version and xcoData. The
 * apply methods then copy both values onto an OkHttp builder or an HttpURLConnection.
 */
package com.welvelia.download;

import okhttp3.Request;

import com.crypto.util.Encryptor;

import java.net.HttpURLConnection;

/**
 * Builds the Authorization and X-XCO-Data headers for server requests.
 */
public class AuthHeaders {
  private static final String TAG = AuthHeaders.class.getSimpleName();

  private String xcoData;
  private String authorization;
  private String seed;
  private String version;

  /**
   * Fields start out null inside a constructor, so both branches always run here; the text
   * encrypted is the first four characters of the header name.
   */
  public AuthHeaders() {
    if ( xcoData == null ) {
      initData("X-XCO-Data".substring(2, 5));
    }
    if ( authorization == null ) {
      computeAuthorization("Authorization".substring(0, 4));
    }

  }
  public AuthHeaders(String baseConfigurationStr) {
    if ( xcoData == null ) {
      String seed = "X-XCO-Data".substring(2, 5);
      initData(seed);
    }
    if ( authorization == null ) {
      computeAuthorization(baseConfigurationStr);
    }
  }

  private void initData(String seed) {
    this.seed = seed;
    this.version = "16";
    this.xcoData = Encryptor.generateKey(16);
  }

  private void computeAuthorization(String stringToEncrypt)  {
    String encryptedContent = "";
    String dummy = "20";
    String xcoVersion = dummy + this.version;
    try {
      Encryptor encryptor = new Encryptor ();
      String zss = null;
      String somekey = "Cloud"+seed+xcoVersion;
      zss = Encryptor.deriveKey(somekey, 32);
      encryptedContent = encryptor.encrypt( stringToEncrypt+seed+xcoVersion, zss, xcoData );
    } catch (Exception e) { e.printStackTrace(); }

    // If encryption throws, encryptedContent stays empty and the header is the bare prefix with
    // its trailing space.
    authorization =  "xcoDigital "+encryptedContent.trim();
  }
  
  public String getXcoData() {
  	 return xcoData;
  }

  /**
   * header() replaces any Authorization already set, but addHeader() appends, so applying to the
   * same builder twice gives two X-XCO-Data headers.
   */
  public void applyToRequestBuilder(Request.Builder builder) {
    builder.header("Authorization", authorization);
    builder.addHeader("X-XCO-Data", xcoData);
  }
  
  public void applyToConnection(HttpURLConnection connection) {
  	connection.setRequestProperty("Authorization", authorization);
  	connection.setRequestProperty("X-XCO-Data", xcoData);
  }  

  public String getAuthorization() {
  	 return authorization;
  }
}
