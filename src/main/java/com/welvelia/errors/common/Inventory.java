/*
 * Holds the result of one billing query as two maps keyed by sku: listing details and owned
 * purchases. The billing helper fills them through the package-private add methods, and callers
 * read them back by sku.
 */
package com.welvelia.errors.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory 
{
    private static final String TAG = Inventory.class.getSimpleName();
    	
	Map<String, SkuDetails> skuDetailsById = new HashMap<String,SkuDetails>();
    Map<String, Purchase> purchasesBySku = new HashMap<String,Purchase>();
    Inventory () {}

    /** Returns the listing details for an in-app product. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsById.get(sku);
    }

    List<String> getOwnedSkus() {
    	Log.d(TAG, "Num skus owned:"+purchasesBySku.keySet().size());
        // Returns a new list, so callers can change it without touching the map.
        return new ArrayList<String>(purchasesBySku.keySet());
    }

    void addPurchase(Purchase p) {
    	// A second purchase with the same sku replaces the first.
    	purchasesBySku.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        skuDetailsById.put(d.getProductId(), d);
    }
    /** Returns purchase information for a given product, or null if there is no purchase. */
    public Purchase getPurchase(String sku) {
        return purchasesBySku.get(sku);
    }

    /**
     * Keeps the skus whose item type equals the given type exactly. It returns an empty list when
     * none match.
     */
    List<String> getPurchasesByType(String type)
    {
    	List<String> purchases= new ArrayList<String>();
        for (Purchase p : purchasesBySku.values()) {
            if (p.getItemType().equals(type)) purchases.add(p.getSku());
        }    	
        return purchases;
    }
    
    
}
