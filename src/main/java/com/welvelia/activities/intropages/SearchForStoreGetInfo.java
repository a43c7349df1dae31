/*
 * Shows a page that finds stores in one of three ways: by the device's position, by city and
 * state, or by postal code. buildLayout builds the rows, text fields and cancel button in code.
 * Each search path sets or clears the city, state and postalCode fields and then posts searchTask
 * on a Handler. searchTask picks the query from whichever fields are set and refreshes the stored
 * store list. It then opens SearchForStoreSelectStore and finishes, or reports a failure or no
 * matches. A Play Services client connected on a nearby tap supplies one position fix, which goes
 * into lastLocation and the Session.
 */
package com.welvelia.activities.intropages;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.refresh.SessionRefresher;
import com.welvelia.content.db.StoreQuery;
import com.welvelia.edgellhtf.R;
import com.welvelia.location.LocationHelper;
import com.welvelia.location.PlayServicesHelper;
import com.welvelia.model.LabelStrings;
import com.welvelia.model.Session;

import java.util.Vector;

/**
 * The activity passes itself as the connection, failure and location listener, so the callbacks
 * below arrive on this instance for whichever client connectLocationClient made last.
 */
public class SearchForStoreGetInfo extends BaseIntroPageActivity
implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{

	private static final String TAG	= SearchForStoreGetInfo.class.getSimpleName();

	/**
	 * Set in buildLayout; searchTask reads its errorMessage when a refresh fails.
	 */
	private Session			session;
	private ProgressDialog	progressDialog;
	/**
	 * Created on the first search and reused for later searches while the page lives.
	 */
	private SessionRefresher	storeSearcher;
	/**
	 * Only the nearby button checks and sets this flag; the text-entry searches post searchTask
	 * without looking at it, and searchTask clears it after every search.
	 */
	private boolean				searching;

	private GoogleApiClient 	locationClient;

	boolean locationRequested = false;

	/**
	 * Most recent fix from onLocationChanged; it stays null until the first fix arrives and keeps
	 * an older fix across reconnects.
	 */
	private Location	lastLocation = null;

	private ScrollView		scrollView;
	private LinearLayout	contentLayout;

	private EditText	cityField;
	private EditText	stateField;
	private EditText	postalCodeField;
	/**
	 * The criteria searchTask reads: null or empty means that criterion is not used, and each
	 * search path clears the criteria it does not use.
	 */
	private String	city;
	private String	state;
	private String	postalCode;


	/**
	 * Must be assigned before onCreate, because buildLayout reads its fields without a null check;
	 * each label text that is null falls back to the matching string resource.
	 */
	public static LabelStrings	labels;

	/**
	 * Builds the whole page in code inside the layout prepared by updateLayout; the fields it
	 * creates are used by every listener and by searchTask, so it must run before any search.
	 */
	private void buildLayout() {
		super.updateLayout();

		session  = Session.getInstance();

		// parseColor throws on a string it cannot read, and onCreate's catch then closes the page.
		int	labelColor = Color.parseColor(pageInfo.allFieldsTextColor);

		// hide all buttons
		backButton.setVisibility(View.GONE);
		nextButton.setVisibility(View.GONE);

		////////////////////////////////////////////////////
		// This is the thing that holds the buttons and select values
		////////////////////////////////////////////////////
		scrollView = (ScrollView)this.findViewById(R.id.svregister);
		scrollView.setVisibility(View.VISIBLE);
		scrollView.setVerticalScrollBarEnabled(false);
		// Every event except the first ACTION_DOWN is consumed before the ScrollView's own touch
		// handling, so drags do not scroll it while taps still reach the children.
		scrollView.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					return false;
				return true;
			}
		});

		contentLayout = (LinearLayout)this.findViewById(R.id.secondtextlayout);
		contentLayout.setBackgroundResource(backgroundImageRes);
		// For a 640 dp tall display the content is at least 525 dp tall, and topLayout below gets
		// 425 dp.
		contentLayout.setMinimumHeight(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 115));
		// A drawable set here replaces the resource background set just above, and layoutDrawable
		// wins over imageDrawable when both exist.
		if (layoutDrawable != null) {
			contentLayout.setBackground(layoutDrawable);
		} else if (imageDrawable != null) {
			contentLayout.setBackground(imageDrawable);
		}

		LinearLayout textLayout = (LinearLayout)this.findViewById(R.id.textlayout);
		textLayout.setVisibility(View.GONE);

		LinearLayout topLayout = new LinearLayout(this);
		topLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.addView(topLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 215)));

		// Near by
		LinearLayout headerLayout = new LinearLayout(this);
		topLayout.addView(headerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headerLayout.setPadding(0, ScreenDims.dp2px(20), 0, 0);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerLayout.setGravity(Gravity.LEFT);

		TextView buttonTextView = new TextView(this);
		String buttonText = (SearchForStoreGetInfo.labels.findNearbyLabelText != null) ? SearchForStoreGetInfo.labels.findNearbyLabelText : getResources().getString(R.string.txtS4SFindNearby);
		buttonTextView.setText(buttonText);
		buttonTextView.setTextColor(labelColor);
		buttonTextView.setTypeface(Typeface.DEFAULT_BOLD);
		buttonTextView.setTextSize(20);
		buttonTextView.setPadding(ScreenDims.dp2px(20), 0, 0, 0);
		headerLayout.addView(buttonTextView);

		ImageButton searchButton = new ImageButton(this);
		searchButton.setImageResource(R.drawable.searchbtn);
		searchButton.setBackground(null);

		searchButton.setPadding(ScreenDims.dp2px(12), 0, ScreenDims.dp2px(12), ScreenDims.dp2px(3));
		headerLayout.addView(searchButton);

		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The searching flag ignores repeat taps while a nearby search is pending, and it
				// is cleared again when there is no position to search from or the search ends.
				if (!searching) {
					searching = true;
					cityField.setText(null);
					city = null;
					stateField.setText(null);
					state = null;
					postalCodeField.setText(null);
					postalCode = null;
					// Connecting is asynchronous, so this tap can only use a fix that arrived
					// earlier. On the first tap lastLocation is still null, nothing is searched,
					// and a later tap after onLocationChanged runs the position search.
					connectLocationClient();

					if (lastLocation == null)
						searching = false;
					else {
						// Handler() uses the current thread's looper, so searchTask runs on this
						// thread about 300 ms later, after the progress dialog has been shown.
						showProgressDialog();
						(new Handler()).postDelayed(searchTask, 300);
					}
				}
			}
		});

		// City / State: [text entry][text entry]
		headerLayout = new LinearLayout(this);
		topLayout.addView(headerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headerLayout.setPadding(0, ScreenDims.dp2px(20), 0, 0);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerLayout.setGravity(Gravity.LEFT);

		buttonTextView = new TextView(this);
		buttonText = (SearchForStoreGetInfo.labels.findByCityStateLabelText != null) ? SearchForStoreGetInfo.labels.findByCityStateLabelText : getResources().getString(R.string.txtS4SFindByCityState);
		buttonTextView.setText(buttonText);
		buttonTextView.setTextColor(labelColor);
		buttonTextView.setTypeface(Typeface.DEFAULT_BOLD);
		buttonTextView.setTextSize(20);
		buttonTextView.setPadding(ScreenDims.dp2px(20), 0, 0, 0);
		headerLayout.addView(buttonTextView);

		LinearLayout entryLayout = new LinearLayout(this);
		topLayout.addView(entryLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		entryLayout.setPadding(ScreenDims.dp2px(20), ScreenDims.dp2px(10), 0, 0);
		entryLayout.setOrientation(LinearLayout.HORIZONTAL);
		entryLayout.setGravity(Gravity.LEFT);

		cityField = new EditText(this);
		cityField.setHint(R.string.txtS4SHintCity);
		cityField.setSingleLine(true);
		cityField.setTextSize(20);
		cityField.setMaxLines(1);
		cityField.setWidth(ScreenDims.dp2px(200));
		cityField.setHeight(ScreenDims.dp2px(5));
		cityField.setGravity(Gravity.CENTER_VERTICAL);
		cityField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		cityField.setInputType(EditorInfo.TYPE_CLASS_TEXT 			|
				EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME);

		entryLayout.addView(cityField);
		cityField.setPadding(ScreenDims.dp2px(10), 0, ScreenDims.dp2px(12), ScreenDims.dp2px(3));

		// This call replaces the input type set above, leaving only the capitalize-words flag.
		cityField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		cityField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cityField.setFocusableInTouchMode(true);
				cityField.requestFocus();
				toggleKeyboard();
			}
		});
		cityField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				// IME_NULL is what an enter key press reports, so the hardware enter key starts
				// the search the same way the Done action does.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL)) {
					city = cityField.getText().toString();
					state = stateField.getText().toString();
					Log.i(TAG, "City entered:" + city);

					// Both fields must hold text: with city "Springfield" and an empty state
					// nothing is posted, and the user must finish the state field as well.
					if (((city != null) && (city.length() > 0))
							&&
							((state != null) && (state.length() > 0))) {
						// Clearing the postal code keeps the page showing only the criteria the
						// search uses.
						postalCodeField.setText("");
						postalCode = null;
						showProgressDialog();
						(new Handler()).postDelayed(searchTask, 300);
					}
				}
				// Returning false leaves the action unconsumed, so the platform's default handling
				// of the editor action still runs.
				return handled;
			}
		});


		stateField = new EditText(this);
		stateField.setHint(R.string.txtS4SHintState);
		stateField.setSingleLine(true);
		stateField.setTextSize(20);
		stateField.setMaxLines(1);
		stateField.setWidth(ScreenDims.dp2px(80));
		stateField.setHeight(ScreenDims.dp2px(5));
		stateField.setGravity(Gravity.CENTER_VERTICAL);
		stateField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		stateField.setInputType(EditorInfo.TYPE_CLASS_TEXT 			|
				EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME);

		entryLayout.addView(stateField);
		stateField.setPadding(ScreenDims.dp2px(10), 0, ScreenDims.dp2px(12), ScreenDims.dp2px(3));

		stateField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		stateField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stateField.setFocusableInTouchMode(true);
				stateField.requestFocus();
				toggleKeyboard();
			}
		});
		stateField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				// Reads both fields for the same reason as the city handler, so finishing either
				// field searches once both are filled.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL)) {
					state = stateField.getText().toString();
					city = cityField.getText().toString();
					Log.i(TAG, "State entered:" + state);

					if (((city != null) && (city.length() > 0))
							&&
							((state != null) && (state.length() > 0))) {
						postalCodeField.setText("");
						postalCode = null;
						showProgressDialog();
						(new Handler()).postDelayed(searchTask, 300);
					}
				}
				return handled;
			}
		});


		// Postal Code: [text entry]
		headerLayout = new LinearLayout(this);
		topLayout.addView(headerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headerLayout.setPadding(0, ScreenDims.dp2px(20), 0, 0);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerLayout.setGravity(Gravity.LEFT);

		buttonTextView = new TextView(this);
		buttonText = (SearchForStoreGetInfo.labels.findByPostalCodeLabelText != null) ? SearchForStoreGetInfo.labels.findByPostalCodeLabelText : getResources().getString(R.string.txtS4SFindByPostalCode);
		buttonTextView.setText(buttonText);
		buttonTextView.setTextColor(labelColor);
		buttonTextView.setTypeface(Typeface.DEFAULT_BOLD);
		buttonTextView.setTextSize(20);
		buttonTextView.setPadding(ScreenDims.dp2px(20), 0, 0, 0);
		headerLayout.addView(buttonTextView);

		entryLayout = new LinearLayout(this);
		topLayout.addView(entryLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		entryLayout.setPadding(ScreenDims.dp2px(20), ScreenDims.dp2px(10), 0, 0);
		entryLayout.setOrientation(LinearLayout.HORIZONTAL);
		entryLayout.setGravity(Gravity.LEFT);

		postalCodeField = new EditText(this);
		postalCodeField.setHint(R.string.txtS4SHintPostalCode);
		postalCodeField.setSingleLine(true);
		postalCodeField.setTextSize(20);
		postalCodeField.setMaxLines(1);
		postalCodeField.setWidth(ScreenDims.dp2px(200));
		postalCodeField.setHeight(ScreenDims.dp2px(5));
		postalCodeField.setGravity(Gravity.CENTER_VERTICAL);
		postalCodeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		postalCodeField.setInputType(EditorInfo.TYPE_CLASS_TEXT 			|
				EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME);

		entryLayout.addView(postalCodeField);
		postalCodeField.setPadding(ScreenDims.dp2px(10), 0, ScreenDims.dp2px(12), ScreenDims.dp2px(3));

		postalCodeField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		postalCodeField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				postalCodeField.setFocusableInTouchMode(true);
				postalCodeField.requestFocus();
				toggleKeyboard();
			}
		});
		postalCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL)) {
					postalCode = postalCodeField.getText().toString();
					Log.i(TAG, "Postal Code entered:" + postalCode);

					// City and state must be cleared here because searchTask tries city and state
					// before the postal code; stale values would otherwise win over the code just
					// entered.
					if ((postalCode != null) && (postalCode.length() > 0)) {
						cityField.setText("");
						city = null;
						stateField.setText("");
						state = null;
						showProgressDialog();
						(new Handler()).postDelayed(searchTask, 300);
					}
				}
				return handled;
			}
		});


		// cancel button [button]
		LinearLayout buttonLayout = new LinearLayout(this);
		topLayout.addView(buttonLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		buttonLayout.setPadding(0, ScreenDims.dp2px(40), 0, 0);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER);

		Button cancelButton = new Button(this);
		cancelButton.setText(R.string.txtS4SCancelButton);
		cancelButton.setTextColor(Color.WHITE);
		cancelButton.setTextSize(20);
		cancelButton.setBackground(getResources().getDrawable(R.drawable.btncontest));
		buttonLayout.addView(cancelButton);

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes only this page; a search already posted still runs its task.
				finish();
			}
		});

		// Keeps the soft keyboard hidden when the window gains focus; it appears only through
		// toggleKeyboard when a field is tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);



	}

	/**
	 * Each tap on a field toggles the soft keyboard, so tapping a field while the keyboard is
	 * shown may hide it.
	 */
	private void toggleKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Runs on the posting thread's looper, after showProgressDialog has set progressDialog, which
	 * this task dismisses.
	 */
	Runnable searchTask = new Runnable() {
		@Override
		public void run() {
			boolean success;

			if (storeSearcher == null)
				storeSearcher = (new SessionRefresher());
			// Stored stores are removed first, so getDistinctStoreIds below counts only what this
			// search returns.
			StoreQuery.deleteStores();

			// Precedence is city and state, then postal code, then position. The position branch
			// dereferences lastLocation, which only the nearby button path checks for null before
			// posting.
			if (((city != null) && (city.length() > 0))
					&&
					((state != null) && (state.length() > 0))) {
				success = storeSearcher.refreshByNames(SearchForStoreGetInfo.this, city, state);
			} else if ((postalCode != null) && (postalCode.length() > 0)) {
				success = storeSearcher.refreshByKey(SearchForStoreGetInfo.this, postalCode);
			} else {
				// must be none of the above, search by position
				success = storeSearcher.refreshByCoordinates(SearchForStoreGetInfo.this, lastLocation.getLatitude(), lastLocation.getLongitude());
			}

			// Dismissed and the flag cleared before the result is shown, so the user can search
			// again after any outcome.
			progressDialog.dismiss();
			searching = false;

			// The failure text comes from the Session's errorMessage.
			if (!success)
				showDialogFromResource(R.string.txtS4SSearchTitle, "Failure:" + session.errorMessage);
			else {
				Vector<Long> storeSet = StoreQuery.getDistinctStoreIds();

				// A count of zero is not an error: the user sees a no-matches dialog and stays on
				// this page.
				if (storeSet.size() > 0) {
					Log.i(TAG, "Num stores returned:" + storeSet.size());
					//  Go to the next page
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), SearchForStoreSelectStore.class);
					intent.putExtra("IntroPageID", introPageId);
					// The selection held in SearchForStoreIntroPage is copied into the next page's
					// static field before that page starts.
					SearchForStoreSelectStore.selectedStore = SearchForStoreIntroPage.selectedStore;
					startActivity(intent);
					// end the page
					finish();
				} else {
					showDialogFromResource(R.string.txtS4SSearchTitle, getResources().getString(R.string.txtS4SSearchNoMatches));

					// reset the text / state.  User can try search again
					cityField.setText("");
					city = null;
					stateField.setText("");
					state = null;
					postalCodeField.setText("");
					postalCode = null;
				}
			}
		}
	};

	/**
	 * Does nothing unless the client is connected; a missing location permission raises a
	 * SecurityException, which is logged, and then no fix arrives.
	 */
	private void requestLocationUpdates(){
		if (locationClient != null && locationClient.isConnected()) {
			try {
				LocationRequest lr = LocationHelper.createHighAccuracyRequest();
				LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, lr, this);
			}
			catch (SecurityException e) {
				Log.e(TAG, "Security Exception (Location Permissions:"+e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Copies the fix into the Session singleton so other code can read the last position; does
	 * nothing while no fix has arrived.
	 */
	private void saveLastLocation() {
		if (lastLocation != null) {
			Session.getInstance().setLatitude(lastLocation.getLatitude());
			Session.getInstance().setLongitude(lastLocation.getLongitude());
		}
	}


	/**
	 * Shows an indeterminate dialog; each call makes a new one and overwrites the field, so
	 * searchTask dismisses only the latest.
	 */
	void showProgressDialog() {
		progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.txtS4SSearchingForStores), true);
	}

	/**
	 * Keeps one fix per connection: the fix is stored and saved, then updates stop until the next
	 * nearby tap reconnects.
	 */
	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		saveLastLocation();
		// stop the location updates
		LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
	}

	/**
	 * Updates are requested only after the asynchronous connect succeeds, because
	 * requestLocationUpdates needs a connected client.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		requestLocationUpdates();
	}

	/**
	 * Only logged: lastLocation keeps any earlier fix, and nearby taps stay ineffective if none
	 * exists.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(TAG, "GoogleApiClient connection has failed");
	}

	/**
	 * Only logged; updates are requested again only if onConnected fires.
	 */
	@Override
	public void onConnectionSuspended(int i) {
		Log.i(TAG, "GoogleApiClient connection has been suspend");
	}

	/**
	 * Any previous client is released first, so at most one client delivers updates to this
	 * activity; connect returns at once and onConnected follows later.
	 */
	public void connectLocationClient() {
		Log.i(TAG, "Initiate showing Geo Location");

		disconnectLocationClient();
		locationClient = PlayServicesHelper.createApiClient(this, this, this);
		locationClient.connect();
	}

	/**
	 * Updates are removed only from a connected client; the field keeps the disconnected client
	 * until connectLocationClient replaces it.
	 */
	private void disconnectLocationClient() {
		if (locationClient != null) {
			if (locationClient.isConnected())
				LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
			locationClient.disconnect();
		}
	}

	/**
	 * The location client is released before the base class tears down the activity.
	 */
	@Override
	public void onDestroy() {
		disconnectLocationClient();
		super.onDestroy();
	}

	/**
	 * Repeats the cleanup if the object is collected while its client is still connected; after
	 * onDestroy the client is already disconnected, so this does nothing.
	 */
	@Override
	public void finalize(){

		if (locationClient != null && locationClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
			locationClient.disconnect();
		}

	}

	/**
	 * buildLayout runs inside the try, so a missing label set or an unreadable color closes the
	 * page instead of crashing it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		try{
			super.onCreate(savedInstanceState);
			buildLayout();
		}catch(Exception e){
			// Any exception while building the page is logged and closes this page.
			Log.e(TAG, "Failed to build page", e);
			finish();
		}
	}
}
