/*
 * Plain holder for a named, timestamped JSON payload, with zero and null defaults.
 */
package com.welvelia.model;

import org.json.JSONObject;

public class DataEntry
{
  public long timestamp = 0;
  public String name = null;
  public JSONObject payloadJson = null;
}
