/*
 * Builds a promotion intro page: an HTML promo, a buy button that opens its click-through URL in a
 * web-view activity, and a barcode image that appears over the page. onCreate calls initLayout,
 * which sets up the content record and buy button and posts setupPromoContent to the main thread.
 * setupPromoContent loads the barcode and builds, without starting, a thread that copies the
 * page's images. onResume starts that thread after 100 ms, behind a progress popup. The thread
 * then hands showPromoRunnable to the UI thread, which adds the web view and button, closes the
 * popup and may toast the time left before expiry.
 */
package com.welvelia.activities.intropages;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.ShowWebView;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Session;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.IntroPage;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.KeyValue;
import com.welvelia.utilities.ToastHelper;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PromoIntroPage extends BaseIntroPageActivity
{
	/**
	 * Both margins are in dip, set once in initLayout from the display size and converted with
	 * dp2px where they are applied.
	 */
	int topMargin;
	int barcodeLeftMargin;
    LinearLayout textLayout;
    /**
     * Assigned a ContentRecord for pageInfo.htmlPageId; its fileName decides whether HTML is
     * shown, and its imageList is copied by introThread.
     */
    HtmlPage contentSource;
	String contentHtml;
	ImageButton buyButton;
	LinearLayout.LayoutParams buyButtonParams;
	/**
	 * Created in setupPromoContent and started only from onResume's delayed runnable while still
	 * in state NEW, so the image copy and the promo build run at most once per activity.
	 */
	Thread introThread;
	private ImageView barcodeView;
	private RelativeLayout barcodeContainer;
	private Drawable barcodeDrawable;
	private WebView webView;
	private String barcodeImagePath = null;
    /**
     * Shown by showProgressPopup just before introThread starts, and dismissed by
     * showPromoRunnable once the content is in place.
     */
    private PopupWindow progressPopup;
    /**
     * Set by the buy button before leaving for the web view, so onResume does not reshow the popup
     * on return.
     */
    private boolean promoClicked = false;

    /**
     * Runs on the UI thread only after introThread has copied the images, and relies on
     * buyButtonParams and progressPopup, which setupPromoContent and onResume set before that
     * thread starts.
     */
    Runnable showPromoRunnable = new Runnable()
    {
    	public void run()
    	{
    	    webView = new WebView(PromoIntroPage.this);
    	    webView.setBackgroundColor(0x00000000);                
    	    webView.setClickable(true);
    	    webView.setVerticalScrollBarEnabled(false);
    	    webView.setHorizontalScrollBarEnabled(false);
         	// The web view spans the full width and the display height less 100 dip; for a 640 dip
         	// display it is 540 dip tall.
         	textLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP-100)));
        
         	// Any touch on the promo reveals the barcode; returning false lets the web view still
         	// handle the touch itself.
         	webView.setOnTouchListener(new View.OnTouchListener()
		    {
				public boolean onTouch(View view, MotionEvent event)
				{
					barcodeView.setVisibility(View.VISIBLE);
					return false;
				}
		    });
         	
         	if (contentHtml != null)
         	{
         	    try
         	    {          
         	        // prepareHtml gives a local file path, loaded as a file URL; a failure is
         	        // printed and leaves the web view empty.
         	        String contentLocation = contentSource.prepareHtml(PromoIntroPage.this, Session.getInstance().getProgramId());
         	        webView.loadUrl("file://" + String.valueOf(contentLocation));
         	    }
         	    catch (Exception exception)
         	    {
         	        exception.printStackTrace();
         	    }
         	}
         	else if (pageInfo.showBanner)
         	{
         		// With no HTML the button sits lower; for a 640 dip display topMargin is 190 dip,
         		// or 170 dip when a banner is shown. With HTML the params keep their zero margins.
         		buyButtonParams.setMargins(0, ScreenDims.dp2px(topMargin - 20), 0, 0);
         	}
         	else
         	{
         		buyButtonParams.setMargins(0, ScreenDims.dp2px(topMargin), 0, 0);
         	}

         	progressPopup.dismiss();
         	// The button is added even when initLayout set it to GONE, so it takes no space in
         	// that case.
         	textLayout.addView(buyButton, buyButtonParams);
         	
    	    // A value of zero or less means no toast is shown.
    	    long expiresIn = IntroPage.getExpiryTime(introPageId, Session.getInstance().getValidProgramId());
         	if (expiresIn > 0)
         	{
         		// Units are cut down step by step: 90,000 ms gives s=90, m=1, h=0, so the text is
         		// "in 1 minute(s)"; 5,400,000 ms gives m=90, h=1, d=0, so "in 1 hour(s) 30
         		// minute(s)".
         		long s = expiresIn / 1000;
         		long m = (s/60);
         		long h = (m/60);
         		long d = (h/24);
         		
         		String ttl = null;
         		if (m < 1)
         		{
         			ttl = "in " + s + " seconds";
         		}
         		else if (h < 1)
         		{
         			ttl = "in " + m + " minute(s)";
         		}
         		else if (d < 1)
         		{
         			ttl = "in " + h + " hour(s) " + (m-(h*60)) + " minute(s)";
         		}
         		else if (d < 7)
         		{
         			ttl = "in " + d + " day(s)";
         		}
         		else
         		{
         			// Seven days or more is shown as a calendar date, found by adding the time
         			// left to the current time.
         			long futureTtl = expiresIn + (new Date()).getTime();
         			Date expiryDate = new Date( futureTtl );
					String sDate = "on "  + (new SimpleDateFormat("EEE MMM dd")).format(expiryDate, new StringBuffer(), new FieldPosition(0)).toString();
					ttl = sDate; 
         		}
         		
         		if (ttl != null)
         		{
         			ToastHelper.showToastText(PromoIntroPage.this, "This promotion expires " + ttl, 150);
         		}
         	}
    	}
    };

    /**
     * Sets up the fields that showPromoRunnable and loadBarcodeImage read later, then posts the
     * rest of the setup to the main thread.
     */
    private void initLayout()
	{
        super.updateLayout();
        System.gc();
		// For a 640 dip tall, 360 dip wide display this gives topMargin 190 and barcodeLeftMargin
		// 30 dip.
		topMargin = ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 450;
		barcodeLeftMargin = ((ScreenDims.DEVICE_DISPLAY_WIDTH_DIP / 2) - 150);        
        textLayout = (LinearLayout)findViewById(R.id.textlayout);
        contentSource = new ContentRecord(pageInfo.htmlPageId);
        contentHtml = contentSource.fileName;
        
	    buyButton = new ImageButton(this);
	    buyButton.setImageResource(R.drawable.buyit);
	    buyButton.setBackground(null);
	    
	    // Without a click-through URL the button is hidden and setupPromoContent gives it no click
	    // listener.
	    if (pageInfo.clickThruUrl == null) buyButton.setVisibility(View.GONE);
	    
	    barcodeContainer = new RelativeLayout(this);
	    
	    Runnable generatePromoContent = new Runnable()
	    {
			public void run()
			{
				setupPromoContent();
			}
	    };
	    // Posting defers setupPromoContent until onCreate returns; onResume's runnable, posted
	    // later with a 100 ms delay on the same thread, then finds introThread built.
	    Handler promoHandler = new Handler();
	    promoHandler.post(generatePromoContent);
	    isLoaded = super.showBannerForScreen(pageInfo.showBanner, 0);
    }

	private void showProgressPopup()
	{
		LayoutInflater layoutInflater = this.getLayoutInflater();
        View popupView = layoutInflater.inflate(R.layout.progress, (ViewGroup)findViewById(R.id.clearPopupLL));
		this.progressPopup = new PopupWindow (popupView, ScreenDims.dp2px(220), ScreenDims.dp2px(80), true);
		this.progressPopup.setAnimationStyle(android.R.style.Animation_Dialog);
		// The vertical offset centres the 80 dp popup: for a 640 dip display it is (640 - 80) / 2
		// = 280 dp.
		this.progressPopup.showAtLocation(popupView, 0x30, 0, ScreenDims.dp2px((ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 80)/2));		
	}

    public void setupPromoContent()
	{
	    // barcodeView must exist before loadBarcodeImage, which sets its drawable and adds it to
	    // the container.
	    barcodeView = new ImageView(this);	    
	    loadBarcodeImage();
	    
	    barcodeView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Tapping the barcode hides it again until the next touch on the web view.
				barcodeView.setVisibility(View.INVISIBLE);
			}
		});

        if (pageInfo.clickThruUrl != null)
	    {        
        	buyButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                	promoClicked  = true;
                	DeviceInfo.splashTimerEnabled = true;
    				Intent intent = new Intent();
    				intent.setClass(getApplicationContext(), ShowWebView.class);
    				intent.putExtra("WebContent", pageInfo.clickThruUrl);    				
    				startActivity(intent);
    				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                }
            });
	    }

        // Built here so that showPromoRunnable can set its top margin later.
        buyButtonParams = new LinearLayout.LayoutParams(-2, -2);
        introThread = new Thread()
        {
	        public void run()
	        {
	            // Images are copied off the UI thread before the page HTML that refers to them is
	            // loaded.
	            if (contentSource != null && contentSource.imageList != null)
	            {
	            	ImageAssetLoader imageLoader = new ImageAssetLoader(PromoIntroPage.this);
		            imageLoader.copyImageList(contentSource.imageList);
	            }
           
			    runOnUiThread(showPromoRunnable);
	      }
	    };
	}
    
	public void loadBarcodeImage()
	{
		// Reads the barcode path from the first column of the first row for this intro page.
		KeyValue[][] values = TableGateway.queryRows("SELECT BarCodeImage from CM_INTROPAGE where IntropageID = " + introPageId);
		if (values != null && values.length > 0)
		{
    		if (values[0][0].value != null)
    		{
    			barcodeImagePath = values[0][0].value.toString(); //path
    		}

		}
		if (values != null && barcodeImagePath != null)
		{
		    barcodeDrawable = BitmapDrawable.createFromPath(barcodeImagePath);
            barcodeView.setImageDrawable(barcodeDrawable);
            // The barcode starts hidden; a touch on the web view shows it.
            barcodeView.setVisibility(View.GONE);
            
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	// Places the barcode 150 dip left of the horizontal centre and 100 dip above the
	    	// vertical centre.
	    	layoutParams.setMargins( ScreenDims.dp2px(barcodeLeftMargin), ScreenDims.dp2px((ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP/2) - 100), 0, 0);
			barcodeContainer.addView(barcodeView, layoutParams);
			// addContentView lays the container over the existing content instead of placing it in
			// textLayout.
			addContentView(barcodeContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    try
	    {
	    	super.onCreate(savedInstanceState);
	    	initLayout();
	    }
	    catch(Exception ex)
	    {	      
	        // Any exception during creation or layout is logged and closes this page.
	        Log.e("PromoIntroPage", "Failed to create page", ex);
	        finish();
	    }
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    
	    Runnable delayedRun = new Runnable()
		{
			public void run()
			{
			    // Once the buy button has opened the web view, or the loader thread has run, returning
			    // to this page does not show the progress popup or start the loader thread.
			    if (!PromoIntroPage.this.promoClicked && PromoIntroPage.this.introThread.getState() == Thread.State.NEW)
			    {
				    PromoIntroPage.this.showProgressPopup();
				    PromoIntroPage.this.introThread.start();
			    }
			}
		};
		Handler handler = new Handler();
		// The 100 ms delay runs the check after the posted setupPromoContent has built
		// introThread.
		handler.postDelayed(delayedRun, 100);
	}
}
