/*
 * Same three public fields as DataEntry: a timestamp, a name and a JSON payload.
 */
package com.welvelia.model;

import org.json.JSONObject;

public class DataRecord
{
  public long timestamp = 0;
	public String name = null;
	public JSONObject payloadJson = null;
}
