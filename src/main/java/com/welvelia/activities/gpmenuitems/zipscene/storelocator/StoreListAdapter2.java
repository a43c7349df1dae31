/*
 * Shows store search results as recycled list rows with street, full address and distance;
 * registered users get a taller row with waitlist status. showStores supplies the data and mode
 * and clears positions in the shared waitlistRows list. getView reuses rows through RowHolder,
 * adds missing WaitlistRow entries to the shared list and asks the menu item to refresh wait data
 * when a row has none. A row container's id is set to its position so the click handler can look
 * the store up again. In selection mode (onlineOrderSource set) a click records the chosen store
 * and finishes the screen; otherwise the store goes to the menu item's selectStore.
 */
package com.welvelia.activities.gpmenuitems.zipscene.storelocator;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.html.cordova.XCOCordovaAPI;
import com.welvelia.model.AppConfig;
import com.welvelia.model.MenuItemData;
import com.welvelia.edgellhtf.R;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.SystemRecord;
import com.welvelia.utilities.AppUtils;
import com.welvelia.activities.gpmenuitems.zipscene.waitlist.WaitlistRow;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreListAdapter2 extends BaseAdapter
{
  private static final String TAG = StoreListAdapter2.class.getSimpleName();

  private ZSStoreLocatorMenuItem menuItem = null;
  private AppConfig settings = null;
  private ListView listView = null;
  private ArrayList<StoreInfo> stores = null;
  private ArrayList<WaitlistRow> waitlistRows = null;
  /**
   * Non-null means the list was opened to pick a store; the values "showMenu" and "waitlistBanner"
   * get extra handling on click.
   */
  private String onlineOrderSource = null;
  /**
   * Chooses which distance each row shows: true uses store.distance and false uses searchDistance.
   */
  private boolean preferFirstDistance;
  private String primaryColorHex = null;
  /**
   * 0 means no color was given, and applyTextColor then leaves the layout color.
   */
  private int primaryColor;
  private int secondaryColor;

  /**
   * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
   */
  static class RowHolder 
  { 
    RelativeLayout container;
    TextView addressLine1View;
    TextView cityStateZipView;
    TextView distanceView;
    ImageView disclosureView;

    ImageView waitlistIconView;
    TextView waitlistTextView;
    ProgressBar waitlistProgress;
  }
  
  public StoreListAdapter2( ZSStoreLocatorMenuItem menuItem, AppConfig settings, ListView listView, Options options, ArrayList<WaitlistRow> waitlistRows, String primaryColorHex, String selectedColorHex, String secondaryColorHex )
  {
    this.menuItem = menuItem;
    this.settings = settings;
    this.listView = listView;
    this.waitlistRows = waitlistRows;
    this.primaryColorHex = primaryColorHex;
    primaryColor = ( primaryColorHex == null ? 0 : Color.parseColor( primaryColorHex ) );
    secondaryColor = ( secondaryColorHex == null ? 0 : Color.parseColor( secondaryColorHex ) );    
  }
  
  private void applyTextColor( TextView view )
  {
    if ( primaryColor != 0 )
      view.setTextColor( primaryColor );
  }
  
  /**
   * Replaces the data and mode together and redraws. Positions in the shared waitlistRows are
   * cleared first because getView reattaches rows by position.
   */
  public void showStores( ArrayList<StoreInfo> stores, String onlineOrderSource, boolean preferFirstDistance )
  {
    Log.e( TAG, "************************ Show Table ***************************" );
    this.stores = stores;
    this.onlineOrderSource = onlineOrderSource;
    this.preferFirstDistance = preferFirstDistance;
    // Clear the waitlist positions
    WaitlistRow.clearPositions( waitlistRows );
    notifyDataSetChanged();
  }

  @Override
  public int getCount()
  {
    return ( stores != null ? stores.size() : 0 );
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
  
  @Override
  public int getViewTypeCount() 
  {
    return 1;
  }

  @Override
  public int getItemViewType( int position )
  {
    StoreInfo store = stores.get( position );
    return 0;
  }

  @Override
  public View getView( int position, View view, ViewGroup parent )
  {        
    // stores is non-null whenever getCount is above zero, so the list only calls this with a valid
    // index.
    final StoreInfo store = stores.get( position );
    
      Log.e( TAG, "Show row at position:" + position );
      
      RowHolder rowHolder;
      // A new row is inflated and its children cached; a recycled row reuses the holder stored in
      // its tag.
      if ( view == null )
      {
        LayoutInflater layoutInflater = (LayoutInflater)menuItem.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        view = layoutInflater.inflate( R.layout.zsstore_row, parent, false ); 
        rowHolder = new RowHolder();
        rowHolder.container = (RelativeLayout)view.findViewById( R.id.rlStoreRow );
        rowHolder.addressLine1View = (TextView)view.findViewById( R.id.tvRowAddressLine1 );
        rowHolder.cityStateZipView = (TextView)view.findViewById( R.id.tvRowCityStateZip );
        rowHolder.distanceView = (TextView)view.findViewById( R.id.tvRowStoreDistance );
        rowHolder.disclosureView = (ImageView)view.findViewById( R.id.ivRowDisclosure );
    
        // This is where the waitlist status is shown
        rowHolder.waitlistIconView = (ImageView)view.findViewById( R.id.ivRowWaitlistIcon );
        rowHolder.waitlistTextView = (TextView)view.findViewById( R.id.tvRowWaitlistText );
        rowHolder.waitlistProgress = (ProgressBar)view.findViewById( R.id.pbRowWaitlistActIndic );
        
        view.setTag( rowHolder );
      }
      else
        rowHolder = (RowHolder)view.getTag();

      // The id doubles as the store index that the click handler reads back with v.getId().
      rowHolder.container.setId( position );
      // Clear the row's default background
      rowHolder.container.setBackgroundColor( Color.TRANSPARENT );
      // Address lines
      rowHolder.addressLine1View.setEllipsize( TextUtils.TruncateAt.END );
      rowHolder.addressLine1View.setText( store.street );
      applyTextColor( rowHolder.addressLine1View );
      rowHolder.cityStateZipView.setEllipsize( TextUtils.TruncateAt.END );
      rowHolder.cityStateZipView.setText( store.getFullAddress() );
      applyTextColor( rowHolder.cityStateZipView );
      // Distance
      rowHolder.distanceView.setEllipsize( TextUtils.TruncateAt.END );
      Log.e( TAG, "Distance" + store.distance + " / " + store.searchDistance );
      // For example, with preferFirstDistance true and distance 3, the row shows
      // formatDistance(3.0); otherwise searchDistance is shown.
      rowHolder.distanceView.setText( AppUtils.formatDistance( preferFirstDistance ? (double)store.distance : store.searchDistance ) );
      applyTextColor( rowHolder.distanceView );

      // If registered show the waitlist data
      if ( settings.isRegistered )
      {
        // Lengthen the row since this version has the extra height for the waitlist content
        ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams)rowHolder.container.getLayoutParams();
        // The layout parameters are changed in place and set back so the new height applies; dp2px
        // converts density-independent pixels for the screen.
        layoutParams.height = ScreenDims.dp2px( 80 );
        rowHolder.container.setLayoutParams( layoutParams );

        // Move the distance down to accommodate the new row
        RelativeLayout.LayoutParams distanceLayoutParams = (RelativeLayout.LayoutParams)rowHolder.distanceView.getLayoutParams();
        distanceLayoutParams.topMargin = ScreenDims.dp2px( 29 );
        rowHolder.distanceView.setLayoutParams( distanceLayoutParams );

        // Move the disclosure down to accommodate the new row
        RelativeLayout.LayoutParams disIconLayoutParams = (RelativeLayout.LayoutParams)rowHolder.disclosureView.getLayoutParams();
        disIconLayoutParams.topMargin = ScreenDims.dp2px( 28 );
        rowHolder.disclosureView.setLayoutParams( disIconLayoutParams );

        // Waitlist-enabled stores get live data; the rest get a fixed gray "not available" status.
        if ( store.externalIdEnabled )
        {
          // Find the row for this store
          WaitlistRow waitlistRow = WaitlistRow.findByPartyName( store.name, waitlistRows );
          // Get an existing or create a new information object
          if ( waitlistRow == null )
          {
            // Entries are matched by store name. A missing one is created and appended to the
            // shared list so later rebinds and refreshes find it.
            waitlistRow = new WaitlistRow( store.name );
            waitlistRows.add( waitlistRow );
          }
          // Connect the row to the updater
          waitlistRow.attachListView( listView, position, R.id.ivRowWaitlistIcon, R.id.tvRowWaitlistText, R.id.pbRowWaitlistActIndic );
          // Fill the row from the info object or request the data
          if ( !waitlistRow.bindAndRefresh( menuItem, rowHolder.waitlistIconView, rowHolder.waitlistTextView, rowHolder.waitlistProgress ) )
          {
            // bindAndRefresh returned false, so there is no data to show yet and the row shows
            // only a spinner. A refresh is requested only when none is pending, so redrawing the
            // row while scrolling does not send duplicate requests.
            rowHolder.waitlistIconView.setImageDrawable( null );
            rowHolder.waitlistTextView.setText( "" );
            rowHolder.waitlistProgress.setVisibility( View.VISIBLE );
            // Do not send a new request if one is already pending
            if ( !waitlistRow.isRequestPending() )
              menuItem.refreshWaitRange( waitlistRow );
          }
        }
        else
        {
          // Show status text
          rowHolder.waitlistIconView.setVisibility( View.VISIBLE );
          rowHolder.waitlistTextView.setVisibility( View.VISIBLE );
          rowHolder.waitlistIconView.setImageDrawable( menuItem.getResources().getDrawable( R.drawable.zshourglass_gray ) );
          rowHolder.waitlistTextView.setText( "Online waitlist not available" );
          rowHolder.waitlistTextView.setTextColor( Color.parseColor( "#999999" ) );
          rowHolder.waitlistProgress.setVisibility( View.GONE );
        }
      }      
      
      // Hide the disclosure icon when invoked for a selection
      if ( onlineOrderSource != null )
      {
        // Selection mode has no detail screen to open, so the disclosure arrow is hidden.
        ImageView imageView = (ImageView)view.findViewById( R.id.ivRowDisclosure );
        imageView.setVisibility( View.GONE );
      }

      // Add listener for the click
      rowHolder.container.setOnClickListener( new View.OnClickListener()
      {
        @Override
        public void onClick( View v )
        {
          // Reads back the position stored as the container's id.
          int rowNum = v.getId();
          StoreInfo store = stores.get( rowNum );
          
          Log.e( TAG, "Invoked by:" + onlineOrderSource );
          // Detect selection mode and return selected row without showing detail at all
          if ( onlineOrderSource != null )
          {
            // The selected store id is saved and the screen finished before the source-specific
            // step below.
            SystemSettings.setSelectedStoreId( store.name );
            menuItem.finish();
            // If this info is destined for the ShowMenu
            if ( onlineOrderSource.equalsIgnoreCase( "showMenu" ) )
            {
              XCOCordovaAPI.getMyCordovaWebViewMenuItem().showMenuForStore( store.name );
            }
            else if ( onlineOrderSource.equalsIgnoreCase( "waitlistBanner" ) )
            {
              // Construct the JSON object that contains the location ID to display
              JSONArray jsonArray = null;
              // Builds an array with the selected store first, followed by nearby waitlist-enabled
              // stores. If a JSONException occurs, the array keeps the entries added before it.
              try
              {
                // Construct the selected store as the first in the list
                JSONObject jsonObject = new JSONObject();
                jsonArray = new JSONArray();
                jsonObject.put( "storeId", store.name );
                jsonObject.put( "distance", store.distance );
                jsonObject.put( "waitlistEnabled", store.externalIdEnabled );
                jsonArray.put( jsonObject );
                // count rises for each other waitlist-enabled store examined, whether or not it is
                // added, so at most three are examined. For example, B at 40000 is skipped (count
                // 1), C at 100 and D at 200 are added (counts 2 and 3), and the loop stops before
                // E.
                int count = 0;
                for ( StoreInfo storeInfo : stores )
                {
                  if ( storeInfo.externalIdEnabled && !storeInfo.name.equals( store.name ) )
                  {
                    // Only include the other locations if there is one within the range
                    if ( storeInfo.distance < 32725 )
                    {
                      jsonObject = new JSONObject();
                      jsonObject.put( "storeId", storeInfo.name );
                      jsonObject.put( "distance", storeInfo.distance );
                      jsonObject.put( "waitlistEnabled", storeInfo.externalIdEnabled );
                      jsonArray.put( jsonObject );
                    }                    
                    if ( ++count >= 3 )
                      break;
                  }
                }
              }
              catch ( JSONException e )
              {
              }
              
              // Get the Menu Item record
              SystemRecord sr = new SystemRecord();
              // The array replaces the itemsJson of the system settings record, which is then
              // saved back.
              MenuItemData option = sr.selectSystem().getSettings();
              // Set the itemsJson
              option.itemsJson = jsonArray;
              Log.e( TAG, "jsonArray:" + jsonArray.toString() );
              // Resave the record with the new itemsJson
              sr.saveSettings( option );
            }
          }
          else
            menuItem.selectStore( store );
        }
      } );
      
    return view;
  }
}
