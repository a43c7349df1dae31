/*
 * Connects an in-app billing helper for one configured product to a WebView page, which it drives
 * through javascript: URLs. The constructor starts setup asynchronously, and setup then queries
 * inventory for the product. The inventory callback stores ownedPurchase and runs the step named
 * by pendingAction: consume, purchase or restore. Consuming clears ownedPurchase and queries
 * inventory again, so the callbacks form a loop that pendingAction steers. startPurchase or
 * restorePurchase must supply the WebView before any page call, since sendFailure and executeJs
 * both use that field. dispose nulls the helper, and every callback checks for that and stops.
 */
package com.welvelia.errors.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.welvelia.activities.common.OnSynchDoneListener;
import com.welvelia.activities.gpmenuitems.TabBarController;
import com.welvelia.activities.live.DateRangeLiveSender;
import com.welvelia.content.db.DateUtils2;
import com.welvelia.content.db.SystemSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IABHelper implements OnSynchDoneListener
{
	private static final String TAG = IABHelper.class.getSimpleName();
	
	/**
	 * Base64 key text; the constructor passes its own copy of the same literal rather than reading
	 * this field.
	 */
	public static String PUBLIC_KEY ="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkJST62ZK6k8PVp9ezUhzTPfkUmRn+5IyzlyYgA16UisdfFe5Bdw+PIkvmBEKiLP9DXKh0s5AHdK0hToazE7PYO+WFdPiNsmtxgHK224/SnSo5HqQF20buZLHe0m+FYjSyLV1otWCuwwY2XLtZ64kRnT6QRYzIcouFIHXYsXF1rZaP9XbRQHhteo90ThJAv0Cc/Mc2tHHY0mkAmuTGaK+VKfpHTpTmaKp0l2kgmF7r2GZ+kItaY5fDX8fweAONqjtRVa3IekhFcSOm8yJ6LeiGqzMZeZvlYRtGzyrM7GAfpxMx8zwbfJ6jZmFZDISugz38X/23IPztdsMrkW/7RaqBQIDAQAB";
	// The helper object
	private IabHelper iabHelper;
	private Activity activity;
	private Purchase ownedPurchase;
	/**
	 * Step for the inventory callback to take after the next query. 0 means none, and in that case
	 * the callback returns without selecting a tab.
	 */
	private int pendingAction=0;
	private static final int PENDING_ACTION_PURCHASE=1;
	private static final int PENDING_ACTION_CONSUME=2;
	private static final int PENDING_ACTION_IGNORE=3;
	private static final int PENDING_ACTION_RESTORE_PURCHASE=4;
	private WebView webView;
	private IABConfig product;
	public boolean setupDone;
	private boolean subscription;
	private OnSynchDoneListener externalListener;

	/**
	 * Maps the caller's code onto an internal action: 1 becomes consume, 2 becomes restore, and
	 * any other value leaves pendingAction at 0.
	 */
	public IABHelper(Activity activity, IABConfig product,int pendingAction,boolean subscription)
	{
		this.activity=activity;
		this.product=product;
		this.subscription=subscription;
		if (pendingAction==1) {
			this.pendingAction=PENDING_ACTION_CONSUME;
		}
		else if (pendingAction==2) {
			this.pendingAction=PENDING_ACTION_RESTORE_PURCHASE;
		}		
		
		Log.d(TAG, "Creating IAB helper.");
		iabHelper = new IabHelper(activity, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkJST62ZK6k8PVp9ezUhzTPfkUmRn+5IyzlyYgA16UisdfFe5Bdw+PIkvmBEKiLP9DXKh0s5AHdK0hToazE7PYO+WFdPiNsmtxgHK224/SnSo5HqQF20buZLHe0m+FYjSyLV1otWCuwwY2XLtZ64kRnT6QRYzIcouFIHXYsXF1rZaP9XbRQHhteo90ThJAv0Cc/Mc2tHHY0mkAmuTGaK+VKfpHTpTmaKp0l2kgmF7r2GZ+kItaY5fDX8fweAONqjtRVa3IekhFcSOm8yJ6LeiGqzMZeZvlYRtGzyrM7GAfpxMx8zwbfJ6jZmFZDISugz38X/23IPztdsMrkW/7RaqBQIDAQAB");

		// Debug logging stays off
		iabHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		// Setup runs asynchronously. On failure it only logs, so setupDone stays false and no
		// inventory query follows.
		iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
			@Override
			public void onSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					logError("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (iabHelper == null) return;
				setupDone=true;
				
				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				// Clears any earlier result so that ownedPurchase reflects only this query.
				ownedPurchase=null;
				List<String> moreSkus = new ArrayList<String>();
				moreSkus.add(IABHelper.this.product.productId);

				iabHelper.queryInventoryAsync(true, moreSkus, inventoryListener);
			}
		});
		
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		// Runs after each inventory query, both the one from setup and the one after consumption.
		// It decides the next step from pendingAction.
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				logError("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			Log.d(TAG, IABHelper.this.product.productId + ": Get sku details:" + inventory.getSkuDetails(IABHelper.this.product.productId));
			Log.d(TAG, "Get all owned skus:" + inventory.getOwnedSkus());

			// Null when the product is not owned. checkAlreadyPurchased and consume both depend on
			// this value.
			ownedPurchase = inventory.getPurchase(IABHelper.this.product.productId);

			Log.d(TAG, "Product purchased:" + ownedPurchase+" isFlag set:" + (ownedPurchase != null && Security.verifyPurchase(ownedPurchase)));

			switch (pendingAction)
			{
			case PENDING_ACTION_CONSUME:
				// Switches to IGNORE before consuming, so the query that follows consumption falls
				// through to selecting tab 0 and does not consume again.
				pendingAction=PENDING_ACTION_IGNORE;
				//Only valid to consume product if not already consumed
				if (ownedPurchase != null) {
					consume();
					return;
				}
				else {
					Log.e(TAG, "No product to consume, just restart");
				}
				break;
			case PENDING_ACTION_IGNORE:
				break;
			case PENDING_ACTION_PURCHASE:
				// Reset before purchasing so the next query does nothing. ownedPurchase is null
				// after consumption, so the purchase flow is launched again using the WebView from
				// the earlier call.
				pendingAction=0;
				startPurchase(product.productId,webView);
				return;
			case PENDING_ACTION_RESTORE_PURCHASE:
				// Acts only when a purchase exists and its state equals 2; in every other case it
				// returns with no change.
				if (ownedPurchase!=null && ownedPurchase.getPurchaseState()==2) {
					SystemSettings.setOptionExpiry(false, null);
					TabBarController.getInstance().selectTab(0);
				}
				return;
			default:
				return;
			}
			
			// Reached only from the consume and ignore cases.
			TabBarController.getInstance().selectTab(0);
 		}
	};	

	/**
	 * Escapes backslashes, quotes and line breaks, so a message such as say "hi" is sent as say
	 * \"hi\". A null message becomes the text null when concatenated.
	 */
	private void sendFailure(String message)
	{
		// Escape the message so it stays inside the JavaScript string literal
		String escaped = message == null ? null : message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
		String js="javascript:xcoIAPFailed(\"" + escaped + "\");";
		Log.e(TAG, "execute<" + js+">");
		webView.loadUrl(js);
	}
	
	/**
	 * The page evaluates the script because loadUrl receives a javascript: URL.
	 */
	private void executeJs(String js)
	{
		String jsToExecute="javascript:"+js;
		Log.d(TAG, "execute<" + jsToExecute+">");
		webView.loadUrl(jsToExecute);
	}
	
	private void logError(String message) {
		Log.e(TAG, "Complain:" + message);
	}
	
	/**
	 * Returns true once it has handled an existing verified purchase, and false when there is
	 * none. For example, an expiry of yesterday compares below now, so the purchase is consumed
	 * with pendingAction set to PURCHASE; the inventory callback then starts a new purchase. An
	 * expiry exactly equal to now also counts as expired, and a null expiry counts as active.
	 */
	private boolean checkAlreadyPurchased()
	{
		boolean rc=false;
		Log.d(TAG, "Check if item already purchased:"+product.productId);
		//a product purchased on this device has to have the flag set
		if (ownedPurchase!=null && Security.verifyPurchase(ownedPurchase)) {
			Security security=new Security(ownedPurchase);
			Date expiry=security.getExpiryDate();
			Log.i(TAG, "Product has already been purchased from deviceID:"+security.getDeviceId()+ " withExpiryDateTime:"+security.getExpiryDate());
			if (expiry!=null && expiry.compareTo(new Date())<=0) {
				Log.e(TAG, "Google already has purchase in inventory and it has expired, consume it, originating device:"+security.getDeviceId());
				this.pendingAction=PENDING_ACTION_PURCHASE;
				consume();
				rc=true;
			}
			else {
				SystemSettings.setOptionExpiry(true, expiry);
				
				//NB: Ensure that the variable name matches variable in code
				executeJs("xcoIsIAPActive="+(1)+";");
				// The empty-string branch is built but never executed, because the assignment is
				// only sent when expiry is non-null.
				String expiryDateTime="xcoIAPExpiryDateTime="+(expiry==null?"\"\";":"\""+DateUtils2.formatIso(expiry)+"\";");
				if(expiry!=null)
					executeJs(expiryDateTime);
				executeJs("xcoIAPCompleted();");
				
				// A false result reports status 0 to externalListener if one is set, otherwise to
				// this object. A true result reports status 2 to this object.
				if (!new DateRangeLiveSender().sendDateRangeRequest(activity, product,"TransferFrom:"+security.getDeviceId(), new Date(),expiry))
				{
					if (externalListener != null)
						externalListener.onSynchDone(0, "Failure posting IAB "); 
					else
						onSynchDone(0, "Failure posting IAB ");
				}
				else {
					onSynchDone(2, null); 
				}
				rc=true;
			}
		}
		return rc;

	}
	
	/**
	 * Runs its checks in order: the option flag stored in settings, then the inventory check, and
	 * only if both pass does it launch the flow.
	 */
	public void purchase()
	{
		Log.d(TAG, "Buy:"+product.productId);

		if (SystemSettings.isOptionSelected()) {
			sendFailure("Already Purchased");
			return;
		}
		else if (checkAlreadyPurchased())
		{
			return;
		}

		Log.d(TAG, "Launching purchase flow");
		// The developer payload comes from Security built on the product's configured expiry date.
		iabHelper.launchPurchaseFlow(activity, product.productId, 10001, purchaseListener, new Security(product.getExpiryDate(subscription)).payload);		
	}
	
	/**
     * Starts buying the configured product for the given web view; the
     * product identifier has to match the configured one.
     */
	public void startPurchase(String productId,WebView webView)
	{
		this.webView=webView;
		Log.d(TAG, "Purchase:"+productId);
		// A mismatched identifier only reports a failure to the page; nothing else changes.
		if (!productId.equals(product.productId))
		{
			sendFailure("IAP Product Indentifier <"+productId+"> does not match");
			return;
		}
		executeJs("xcoIAPInProcess();");

		if(product.isSubscription) {
			subscribe();
		}
		else
		{
			if (iabHelper != null) iabHelper.endAsyncOperation();
			purchase();
		}
	}
	
	/**
	 * The activity must forward its activity results here so the helper can finish a launched
	 * flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void subscribe()
	{
		Log.d(TAG, "Subscribe to:"+product.productId);

		Log.d(TAG, "Launching subscription purchase flow");
		// Unlike purchase, this passes an empty payload and skips both the settings check and the
		// already-purchased check.
		iabHelper.launchSubscriptionPurchaseFlow(activity, product.productId, 10001, purchaseListener,"");
	}
	
	// Callback for when a purchase is finished
	IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener()
			{
			// Cancellation is detected case-insensitively under both spellings. For example, the
			// message "User canceled." reaches the page as "Purchase was not completed: User
			// Cancelled", while any other failure message is passed through unchanged.
			@Override
			public void onPurchaseFinished(IabResult result, Purchase purchase) 
			{
				Log.d(TAG, "Purchase finished: " + result.getResponse()+"/<"+result.getMessage()+"> Purchase: " + purchase);

				// if we were disposed of in the meantime, quit.
				if (iabHelper == null) return;

				String error="Purchase was not completed: ";
				if (result.isFailure()) {
					if (result.getMessage().toLowerCase().contains("user canceled".toLowerCase())||result.getMessage().toLowerCase().contains("user cancelled".toLowerCase()))
					{
						error+="User Cancelled";
						sendFailure(error);
					}
					else
						sendFailure(result.getMessage());
					return;
				}
				if (!Security.verifyPurchase(purchase)) {
					error = "Error purchasing. Authenticity verification failed.";
					sendFailure(error);
					return;
				}

				Log.d(TAG, "Purchase successful.");
				String productId=purchase.getSku();
				//just check that the product has been purchased second time round and not just the previous purchase check
				if (productId.equals(product.productId)) {
					Log.d(TAG, "Purchased:"+product.productId);
					// The expiry comes from the product configuration, not from the purchase
					// itself.
					Date expiryDateTime=product.getExpiryDate(subscription);
					SystemSettings.setOptionExpiry(true, expiryDateTime);
					executeJs("xcoIsIAPActive="+(1)+";");
					String expiryDateTimeStr="xcoIAPExpiryDateTime="+(expiryDateTime==null?"\"\";":"\""+DateUtils2.formatIso(expiryDateTime)+"\";");
					if(expiryDateTime!=null)
						executeJs(expiryDateTimeStr);

					executeJs("xcoIAPCompleted();");

					//post to the server
					if (!new DateRangeLiveSender().sendDateRangeRequest(activity, product,"IAP", new Date(),expiryDateTime))
					{
						if (externalListener != null)
							externalListener.onSynchDone(0, "Failure posting IAB "); 
						else
							onSynchDone(0, "Failure posting IAB ");
					}
					else {
						onSynchDone(2, null); 
					}
				}
			}
		};
			
	/**
	 * A subscription relaunches the subscription flow. A one-time product instead relies on
	 * ownedPurchase from the latest inventory query.
	 */
	public void restorePurchase(String productIdentifier,WebView webView)
		{
			this.webView=webView;
			Log.d(TAG, "Restore Previous Purchase:"+productIdentifier);

			if (!productIdentifier.equals(product.productId))
			{
				sendFailure("IAP Product Identifier <"+productIdentifier+"> does not match");
				return;
			}
            executeJs("xcoIAPInProcess();");
            
			if(product.isSubscription) {
				subscribe();
				return;
			}
			
			if (!checkAlreadyPurchased())
			{
				sendFailure("The product was was not previously purchased.");
			}

		}


	// Callback for when a consumption is finished
	IabHelper.ConsumeFinishedListener consumeListener = new IabHelper.ConsumeFinishedListener()
			{
			// Clears ownedPurchase and queries inventory again whether consumption succeeded or
			// failed; pendingAction then selects the next step.
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) 
			{
				Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

				// if we were disposed of in the meantime, quit.
				if (iabHelper == null) return;
				
				if (result.isSuccess()) {
					Log.d(TAG, "Consumption successful. Provisioning.");
				}
				else {
					logError("Error while consuming: " + result);
				}
				Log.d(TAG, "End consumption flow.");
				ownedPurchase=null;
				
				// Uses the query overload without the sku list that setup passed.
				iabHelper.queryInventoryAsync(inventoryListener);
				
			}
		};
	
	public void consume()
	{
		Log.d(TAG, "Consume:"+product.productId);
		// Consuming needs a purchase from a prior inventory query; without one the call only logs.
		if (ownedPurchase==null)
		{
			Log.e(TAG, "Consumption:No record of product purchased");
			return;
		}
		Log.d(TAG, "Launch consumption");
		//The inventory is queried again once consumption finishes
		iabHelper.consumeAsync(ownedPurchase, consumeListener);
	}

	public void dispose()
	{
		// Nulling the helper makes any callback still pending return early.
		if (iabHelper != null) {
			iabHelper .dispose();
			iabHelper = null;
		}
	}

	@Override
	public void onSynchDone(int status, String msg) {
		switch (status)
		{
		case 0:
			Log.e(TAG, "Failure synch In App Billing:" + msg);
			break;
		case 1:
		case 2:
			Log.i(TAG, "Success posting In App Billing");
			break;
		}
	}
	
}
