/*
 * Builds the rows of one store's detail list: an optional waitlist row, an optional online-order
 * row, then directions, phone, menu and opening-hours rows. setStore must be called before rows
 * are shown. It loads the store's JSON record, finds any online-order link, picks the waitlist
 * entry and fills rowTypes, whose codes getView switches on to inflate and wire each row. Click
 * handlers go through the owning ZSStoreLocatorMenuItem to start activities, leave a waitlist or
 * open URLs. The optional hex colors tint the text where they are given.
 */
package com.welvelia.activities.gpmenuitems.zipscene.storelocator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.Options;
import com.welvelia.activities.controls.MenuItemNavigator;
import com.welvelia.activities.gpmenuitems.GetEmailAddressMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.ZSShowMenuMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.waitlist.WaitBannerController;
import com.welvelia.activities.gpmenuitems.zipscene.waitlist.WaitlistRow;
import com.welvelia.activities.gpmenuitems.zipscene.waitlist.ZSGetOnWaitlist;
import com.welvelia.model.AppConfig;
import com.welvelia.edgellhtf.R;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.StoreTable;
import com.welvelia.database.tables.SystemRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreDetailAdapter extends BaseAdapter
{
  private static final String TAG = StoreDetailAdapter.class.getSimpleName();

  private ZSStoreLocatorMenuItem menuItem = null;
  private AppConfig settings = null;
  private StoreInfo store = null;
  private ArrayList<WaitlistRow> waitlistRows = null;
  private Options options = null;
  private WaitlistRow waitlistRow = null;
  /**
   * Raw JSON of the current store, read from the store table in setStore; it supplies
   * "externalIds" for the order link and "hours" for the hours row.
   */
  private JSONObject storeJson = null;
  /**
   * Device position, used as the starting point of the directions link.
   */
  private Location location = null;
  private boolean hasOnlineOrders;
  private String onlineOrderUrl;
  /**
   * Parsed primary color; 0 means none was given, and views then keep their layout color.
   */
  private int textColor;
  private int secondaryTextColor;
  /**
   * Row codes in display order: 0 waitlist, 1 online order, 2 directions, 3 phone, 4 menu, 5
   * hours. getCount and getView both index into this list.
   */
  private ArrayList<Integer> rowTypes;
  
  public StoreDetailAdapter( ZSStoreLocatorMenuItem menuItem, AppConfig settings, Options options, ArrayList<WaitlistRow> waitlistRows, Location location, String primaryColorHex, String selectedColorHex, String secondaryColorHex )
  {
    this.menuItem = menuItem;
    this.settings = settings;
    this.waitlistRows = waitlistRows;
    this.options = options;
    this.location = location;
    // Color.parseColor throws IllegalArgumentException on a malformed string, so a bad hex value
    // fails construction. A color that parses to 0 (fully transparent black) looks the same as no
    // color and is not applied.
    textColor = ( primaryColorHex == null ? 0 : Color.parseColor( primaryColorHex ) );
    secondaryTextColor = ( secondaryColorHex == null ? 0 : Color.parseColor( secondaryColorHex ) );    
    rowTypes = new ArrayList<Integer>();
  }
  
  /**
   * Converts minutes since midnight to a 12-hour clock string: 90 gives 1:30am, 750 gives 12:30pm,
   * 780 gives hour 13 shown as 1:00pm, and 0 gives 12:00am.
   */
  private String formatTime( int minutes )
  {
    int hours = minutes / 60;
    minutes = minutes % 60;
    // Hour 0 shows as 12, hours 1 through 12 show as they are, and 13 and up have 12 subtracted.
    String hoursPart = ( hours == 0 ? "12" : "" + ( hours < 13 ? hours :  hours - 12 ) );
    String minutesPart = ( minutes < 10 ? "0" + minutes : "" + minutes );
    // The suffix uses the hour before reduction, so any 12:xx time counts as pm.
    return hoursPart + ":" + minutesPart + ( hours < 12 ? "am" : "pm" );
  }
  
  /**
   * Reads the array under a day key such as "sun" and formats its range as "start - end". It
   * returns "closed" when the key is missing or empty, or when the array holds no JSON objects.
   */
  private String getDayHours( JSONObject timesetMain, String day )
  {
    // start stays -1 as the marker for "no range found", which selects "closed".
    int start = -1;
    int end = 0;
    JSONArray timesJson = timesetMain.optJSONArray( day );
    // When a day has several ranges, each object overwrites start and end, so only the last one is
    // shown. For example, [{start:660,end:840},{start:1020,end:1320}] yields "5:00pm - 10:00pm".
    for ( int i = 0; timesJson != null && i < timesJson.length(); i++ )
    {
      JSONObject timeRangeJson = timesJson.optJSONObject( i );
      if ( timeRangeJson != null )
      {
        // optInt returns 0 for a missing key, so an object without "start" reads as midnight and
        // still counts as open.
        start = timeRangeJson.optInt( "start" );
        end = timeRangeJson.optInt( "end" );
      }
    }
    // Show what time was found
    return ( start >= 0 ? formatTime( start ) + " - " + formatTime( end ) : "closed" );
  }
  
  /**
   * Scans "externalIds" for the first entry whose type matches "onLineOrders", ignoring case, and
   * records its url; setStore adds the order row only when one is found. Both fields are reset
   * first, so a store without such an entry does not keep the previous store's link.
   */
  private void findOnlineOrderUrl()
  {
    hasOnlineOrders = false;
    onlineOrderUrl = null;
    JSONArray externalIds = storeJson.optJSONArray( "externalIds" );
    if ( externalIds != null )
    {
      for ( int i = 0; i < externalIds.length(); i++ )
      {
        JSONObject externalId = externalIds.optJSONObject( i );
        if ( externalId != null )
        {
          String type = externalId.optString( "type" );
          if ( type != null && type.equalsIgnoreCase( "onLineOrders" ) )
          {
            hasOnlineOrders = true;
            onlineOrderUrl = externalId.optString( "url" );
            break;
          }
        }
      }
    }
  }
  
  /**
   * Overrides the color only when a primary color was supplied; otherwise the layout's color
   * stays.
   */
  private void applyTextColor( TextView view )
  {
    if ( textColor != 0 )
      view.setTextColor( textColor );
  }
  
  /**
   * Fills the hours layout from the "hours" > "sets" entry whose type is "main". It returns true
   * only if such a set has a "days" object; when it returns false, getView swaps in an empty row,
   * so stores without main hours show no hours block.
   */
  private boolean fillHours( View rootView )
  {
    boolean didFillHours = false;
    if ( storeJson == null )
    {
      Log.e( TAG, "StoreJSON is null" );
    }
    else
    {
      JSONObject hoursJson = storeJson.optJSONObject( "hours" );
      if ( hoursJson != null )
      {
        JSONArray setsJson = hoursJson.optJSONArray( "sets" );
        if ( setsJson != null )
        {
          // If several sets have type "main", each later one overwrites the texts written for an
          // earlier one.
          for ( int i = 0; i < setsJson.length(); i++ )
          {
            JSONObject setJson = setsJson.optJSONObject( i );
            if ( setJson != null )
            {
              String type = setJson.optString( "type" );
              if ( type != null && type.equalsIgnoreCase( "main" ) )
              {
                JSONObject timesetMain = setJson.optJSONObject( "days" );
                if ( timesetMain != null )
                {
                  // Label views only get the text color; the hour views also get the formatted
                  // range from getDayHours.
                  tie( rootView, R.id.tvStoreDetailRow_Hours );
                  tie( rootView, R.id.tvStoreDetailRow_Sunday );
                  tie( rootView, R.id.tvStoreDetailRow_HoursSunday, getDayHours( timesetMain, "sun" ) );
                  tie( rootView, R.id.tvStoreDetailRow_Monday );
                  tie( rootView, R.id.tvStoreDetailRow_HoursMonday, getDayHours( timesetMain, "mon" ) );
                  tie( rootView, R.id.tvStoreDetailRow_Tuesday );
                  tie( rootView, R.id.tvStoreDetailRow_HoursTuesday, getDayHours( timesetMain, "tue" ) );
                  tie( rootView, R.id.tvStoreDetailRow_Wednesday );
                  tie( rootView, R.id.tvStoreDetailRow_HoursWednesday, getDayHours( timesetMain, "wed" ) );
                  tie( rootView, R.id.tvStoreDetailRow_Thursday );
                  tie( rootView, R.id.tvStoreDetailRow_HoursThursday, getDayHours( timesetMain, "thu" ) );
                  tie( rootView, R.id.tvStoreDetailRow_Friday );
                  tie( rootView, R.id.tvStoreDetailRow_HoursFriday, getDayHours( timesetMain, "fri" ) );
                  tie( rootView, R.id.tvStoreDetailRow_Saturday );
                  tie( rootView, R.id.tvStoreDetailRow_HoursSaturday, getDayHours( timesetMain, "sat" ) );
                  didFillHours = true;
                }
              }
            }
          }
        }
      }
    }
    return didFillHours;
  }
  
  /**
   * Looks up the TextView with the given id inside the row and applies the primary color to it.
   */
  private TextView tie( View rootView, int viewId )
  {
    TextView textView = (TextView)rootView.findViewById( viewId );
    applyTextColor( textView );
    return textView;
  }
  
  /**
   * Does the same lookup and tint, then sets the text.
   */
  private TextView tie( View rootView, int viewId, String text )
  {
    TextView textView = tie( rootView, viewId );
    textView.setText( text );
    return textView;
  }
  
  /**
   * Builds a driving-directions link from the Location given to the constructor (saddr) to the
   * store's coordinates (daddr); it is built when the row is clicked.
   */
  private String buildDirectionsUrl()
  {
    return "http://maps.google.com/maps?saddr=" + location.getLatitude() + "," + location.getLongitude() + "&daddr=" + store.location.latitude + "," + store.location.longitude + "&mode=driving";
  }
  
  /**
   * Stores the selected store and reads its JSON source from StoreTable by store id. It then
   * resolves the online-order link and the waitlist entry, appends the row codes in display order
   * and asks the list to redraw.
   */
  public void setStore( StoreInfo store )
  {
    this.store = store;
    // Look up the stored record to get the store's JSON for the detail rows
    storeJson = new StoreTable().findById( this.store.id ).getStore().jsonOrXmlSource;        
    
    findOnlineOrderUrl();
    
    // The waitlist row is offered only to registered users and only for stores with
    // externalIdEnabled.
    if ( settings.isRegistered && this.store.externalIdEnabled )
    {
      // waitlistRow may be null if no row matches this store name; the "get on waitlist" branch in
      // getView checks for that before using it.
      waitlistRow = WaitlistRow.findByPartyName( this.store.name, waitlistRows );
      rowTypes.add( 0 );
    }
    if ( hasOnlineOrders )
      rowTypes.add( 1 );
    // Directions, phone, menu and hours rows are added unconditionally, so one call leaves 4 to 6
    // rows.
    rowTypes.add( 2 );
    rowTypes.add( 3 );
    rowTypes.add( 4 );
    rowTypes.add( 5 );
    notifyDataSetChanged();
  }

  @Override
  public int getCount()
  {
    return rowTypes.size();
  }

  @Override   
  public Object getItem( int position )
  {
    return position;
  }

  @Override
  public long getItemId( int position )
  {
    return position;
  }
  
  /**
   * Only one view type is reported although rows use different layouts. Each case below that
   * inflates creates a fresh layout instead of reusing the recycled view.
   */
  @Override
  public int getViewTypeCount() 
  {
    return 1;
  }

  @Override
  public int getItemViewType( int position )
  {
      return 0;
  }

  @Override
  public View getView( int position, View view, ViewGroup parent )
  {        
      // The menu item serves as the Context for the inflater.
      LayoutInflater layoutInflater = (LayoutInflater)menuItem.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      // The switch value is the row code from rowTypes, not the position. For example, with no
      // waitlist or order row, position 0 holds code 2, the directions row.
      switch ( rowTypes.get( position ) )
      {
        case 0:
        {
          String lineStoreId = null;
          boolean isInLine = false;
          boolean canJoinLine = true;
          // The user status from WaitBannerController chooses among the waitlist layouts. With no
          // status, the defaults (not in line, can join) lead to the get-on-waitlist row.
          if ( WaitBannerController.getUserStatus() != null )
          {
            isInLine = WaitBannerController.getUserStatus().optBoolean( "inline" );
            if ( isInLine )
              lineStoreId = WaitBannerController.getUserStatus().optString( "locationId" );
            canJoinLine = WaitBannerController.getUserStatus().optBoolean( "canJoinLine" );
          }
          Log.e( TAG, "Refresh Appearance, inLine:" + isInLine + " canJoinLine:" + canJoinLine );
          // The "you are on the waitlist" row needs the user to be in line, unable to join
          // another, and the line's locationId to equal this store's name. Users who cannot join
          // and are either not in line or in line elsewhere get the "in line at a different
          // restaurant" row instead.
          if ( isInLine && !canJoinLine && lineStoreId != null && lineStoreId.equals( store.name ) )
          {
            view = layoutInflater.inflate( R.layout.zsstoredetail_youareonwaitlistrow, parent, false );
            Button leaveWaitlistButton = (Button)view.findViewById( R.id.btnStoreDetailRow_WaitlistLeave );
            GradientDrawable drawable = (GradientDrawable)leaveWaitlistButton.getBackground();
            // 0x000000 has zero alpha, so the button fill is transparent and only the 1-pixel
            // opaque black stroke shows.
            drawable.setColor( 0x000000 );
            drawable.setStroke( 1, 0xFF000000 );
            leaveWaitlistButton.setOnClickListener( new View.OnClickListener()
            {
              @Override
              public void onClick( View v )
              {
                menuItem.leaveWaitLine( store.name );
              }
            } );
          }
          else if ( !isInLine && !canJoinLine || ( isInLine && !canJoinLine && lineStoreId != null && !lineStoreId.equals( store.name ) ) )
            view = layoutInflater.inflate( R.layout.zsstoredetail_inlineatdifferentrestaurant, parent, false ); 
          else if ( !isInLine && canJoinLine )
          {
            // The get-on-waitlist row is used when the user is not in line and may join one.
            view = layoutInflater.inflate( R.layout.zsstoredetail_getonwaitlistrow, parent, false ); 
            TextView waitlistTextView = (TextView)view.findViewById( R.id.tvStoreDetailRow_WaitlistTitle );
            TextView waitlistDetailTextView = (TextView)view.findViewById( R.id.tvStoreDetailRow_WaitlistText );
            ImageView waitlistImageView = (ImageView)view.findViewById( R.id.ivStoreDetailRow_WaitlistIcon );
            ProgressBar waitlistProgressBar = (ProgressBar)view.findViewById( R.id.pbStoreDetailRow_WaitlistActIndic );
            // waitlistRow is null when no entry matches this store's name, and the row is then
            // shown without bound wait data.
            if ( waitlistRow != null )
              waitlistRow.bindAndRefresh( menuItem, waitlistImageView, waitlistDetailTextView, waitlistProgressBar );        
            RelativeLayout waitlistLayout = (RelativeLayout)view.findViewById( R.id.rlStoreDetailRow_GetOnWaitlist );
            waitlistLayout.setOnClickListener( new View.OnClickListener()
            {
              @Override
              public void onClick( View v )
              {
                // A store that is seating now gets a message instead of a join. Otherwise the join
                // screen opens only when the system settings' isLocked is true; if not, the email
                // intro flow starts.
                if ( waitlistRow != null && waitlistRow.isSeatingNow() )
                {
                  menuItem.showMessageDialog(
                      menuItem,
                      menuItem.getResources().getString( R.string.txtZSWLComeOnIn ),
                      menuItem.getResources().getString( R.string.txtZSWLRestaurantNotOnWait ) );                    
                }
                else if ( new SystemRecord().selectSystem().getSettings().isLocked )
                {
                  Intent intent = new Intent( menuItem, ZSGetOnWaitlist.class );
                  // The store name is passed as the store id, the same value compared with
                  // locationId in the status check above.
                  intent.putExtra( "ZSStoreId", store.name );
                  intent.putExtra( "AddressLine1", store.street );
                  intent.putExtra( "StorePhoneNumber", store.phone );
                  menuItem.startActivity( intent );
                  menuItem.overridePendingTransition( R.anim.slide_left, R.anim.slide_right );
                }
                else
                  GetEmailAddressMenuItem.launchFirstIntro(menuItem, false);
              }
            } );
          }
          break;
        }
        case 1:
        {
          // The order row reuses the title-only layout, and its click opens the link found by
          // findOnlineOrderUrl.
          view = layoutInflater.inflate( R.layout.zsstoredetail_titleonlyrow, parent, false );
          TextView orderTextView = (TextView)view.findViewById( R.id.tvStoreDetailRow_TitleOnly );
          orderTextView.setText( R.string.txtZSOrderOnLine );
          applyTextColor( orderTextView );
          RelativeLayout orderLayout = (RelativeLayout)view.findViewById( R.id.rlStoreDetailRow_TitleOnly );
          orderLayout.setOnClickListener( new View.OnClickListener()
          {
            @Override
            public void onClick( View v )
            {
              MenuItemNavigator.openExternalUrl( menuItem, onlineOrderUrl );
            }
          } );
          break;
        }
        case 2:
        {
          view = layoutInflater.inflate( R.layout.zsstoredetail_directionsrow, parent, false );
          TextView getDirectionsTextView = (TextView)view.findViewById( R.id.tvStoreDetailRow_GetDirections );
          getDirectionsTextView.setText( R.string.txtZSGetDirections );
          applyTextColor( getDirectionsTextView );
          
          TextView getDirectionsAddressLine1TextView = (TextView)view.findViewById( R.id.tvStoreDetailRow_GetDirectionsAddressLine1 );
          getDirectionsAddressLine1TextView.setText( store.street );
          applyTextColor( getDirectionsAddressLine1TextView );
          
          TextView getDirectionsCityStateZipTextView = (TextView)view.findViewById( R.id.tvStoreDetailRow_GetDirectionsCityStateZip );
          // The second line holds the store's full address from getFullAddress.
          getDirectionsCityStateZipTextView.setText( store.getFullAddress() );
          applyTextColor( getDirectionsCityStateZipTextView );
          
          RelativeLayout getDirectionsLayout = (RelativeLayout)view.findViewById( R.id.rlStoreDetailRow_Directions );
          getDirectionsLayout.setOnClickListener( new View.OnClickListener()
          {
            @Override
            public void onClick( View v )
            {
              MenuItemNavigator.openExternalUrl( menuItem, buildDirectionsUrl() );
            }
          } );
          break;
        }
        case 3:
        {
          view = layoutInflater.inflate( R.layout.zsstoredetail_phonerow, parent, false );
          TextView callStoreTextView = (TextView)view.findViewById( R.id.tvStoreDetailRow_CallStore );
          callStoreTextView.setText( R.string.txtZSCallStore );
          applyTextColor( callStoreTextView );

          TextView phoneTextView = (TextView)view.findViewById( R.id.tvStoreDetailRow_PhoneNum );
          // Formatting only changes the displayed text; the dial link below uses the raw
          // store.phone.
          String phoneNumberValue = PhoneNumberUtils.formatNumber( store.phone );
          phoneTextView.setText( phoneNumberValue );
          applyTextColor( phoneTextView );
          RelativeLayout phoneLayout = (RelativeLayout)view.findViewById( R.id.rlStoreDetailRow_Phone );
          phoneLayout.setOnClickListener( new View.OnClickListener() 
          {
            @Override
            public void onClick( View v )
            {
              String toDial = "tel:" + store.phone;
              // ACTION_CALL places the call directly and requires the CALL_PHONE permission.
              Intent callIntent = new Intent( Intent.ACTION_CALL, Uri.parse( toDial ) );
              menuItem.startActivity( callIntent );
            }
          } );
          break;
        }
        case 4:
        {
          // On click, the menu row saves the store name as the selected store id before launching
          // the menu screen, so the menu opens for this store.
          view = layoutInflater.inflate( R.layout.zsstoredetail_titleonlyrow, parent, false );
          TextView showMenuTextView = (TextView)view.findViewById( R.id.tvStoreDetailRow_TitleOnly );
          showMenuTextView.setText( R.string.txtZSViewMenu );
          applyTextColor( showMenuTextView );
          RelativeLayout showMenuLayout = (RelativeLayout)view.findViewById( R.id.rlStoreDetailRow_TitleOnly );
          showMenuLayout.setOnClickListener( new View.OnClickListener()
          {
            @Override
            public void onClick( View v )
            {
              // Set the store chosen
              SystemSettings.setSelectedStoreId( store.name );
              ZSShowMenuMenuItem.launchInvokedBy( menuItem, "StoreLocator" );
            }
          } );
          break;
        }
        case 5:
        {
          view = layoutInflater.inflate( R.layout.zsstoredetail_hoursrow, parent, false );
          // Hours are written into the inflated layout first; when no main hours exist, that
          // layout is discarded for an empty row.
          if ( !fillHours( view ) )
            view = layoutInflater.inflate( R.layout.zsstoredetail_nullrow, parent, false );
          break;
        }
      }
    // When no branch of the waitlist case matches, the view passed in is returned unchanged.
    return view;
  }
}
