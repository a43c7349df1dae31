/*
 * Parses one product listing from JSON text into string fields. The first argument is stored as
 * sku, and the second is parsed.
 */
package com.welvelia.errors.common;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails 
{
    String sku;
    String productId;
    String type;
    String price;
    String title;
    String description;
    String json;
    
    public SkuDetails(String json, String jsonSkuDetails) throws JSONException 
    {
        this.sku = json;
        this.json = jsonSkuDetails;
        // Throws JSONException if the text is not a JSON object. Missing keys become empty strings
        // through optString.
        JSONObject o = new JSONObject(this.json);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }
    
	public String getProductId() { return productId; }
	
	@Override
	public String toString() {
    	 return "SkuDetails:" + json;
	}
}
