package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelia.activities.common.OnSynchDoneListener;
import com.welvelia.activities.common.ParticipantType;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.ParticipantDao;
import com.welvelia.content.db.ParticipantRow;
import com.welvelia.download.ParticipantsRefreshTask;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.ItemDetails;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.utilities.ToastHelper;

import java.util.Iterator;
import java.util.Vector;

/**
 * Participants menu item - List of all participants associated with this content stack's data set
 */
public class ParticipantsMenuItem extends BaseMenuItem implements OnSynchDoneListener {

    // Member variables
    private TransactionItem menuItem;
    private ListView listView;
    private Vector<Object> listItems;
    private EditText searchField;
    // Set when the screen is the only item of its tab.
    private boolean isSingleItemTabScreen;
    /**
     * The chosen segment; each new screen starts at "All", as its filter does.
     */
    private int selectedSegment = 0;
    private TextView[] segmentViews = {null, null, null, null, null, null, null};
    private int segmentCount = 0;
    private ParticipantAdapter adapter;
    private String filterCsv = null;
    private String searchText = null;
    private boolean searchEnabled = true;
    private boolean finishOnResume = false;
    private int searchType = 1;
    private long userId = 0;
    private String menuItemTitle;
    private String participantTypesRaw;
    private String menuItemSubtitle;
    private Vector<ParticipantType> participantTypes;
    private boolean singleItemTab;
    private long groupId;

    private static final String logTag = ParticipantsMenuItem.class.getSimpleName();

    // Singleton
    private Session appContext = Session.getInstance();

    /**
     * Sets the specified segment on the Participants segmented control to the normal state
     *
     * @param index the zero-based index of the segment to unhighlight
     */
    private void setSegmentNormal(int index) {
        // The first segment always takes the left-cap background, even when it is the only
        // segment; the last segment (index >= segmentCount - 1) takes the right cap and everything
        // between takes the middle background.
        if (index == 0) {
            segmentViews[index].setBackgroundResource(R.drawable.left_sc_bg);
        } else if (index >= (segmentCount - 1)) {
            segmentViews[index].setBackgroundResource(R.drawable.right_sc_bg);
        } else {
            segmentViews[index].setBackgroundResource(R.drawable.middle_sc_bg);
        }
    }

    /**
     * Builds the segments of the Participants screen
     */
    private void buildSegments() {
        // Get number of segments needed, add 5dp padding plus account for a little gap between segments
        // Assume up to 6 filters
        LinearLayout segmentLayout = new LinearLayout(this);
        segmentLayout.setPadding(ScreenDims.dp2px(5), ScreenDims.dp2px(5), ScreenDims.dp2px(5), ScreenDims.dp2px(5));
        segmentLayout.setGravity(Gravity.CENTER);
        segmentLayout.setBackgroundColor(Color.WHITE);

        // Determine number of segments needed
        segmentCount = 1; // The "All" button is the first one
        // Counting stops at 7 because segmentViews has seven slots: "All" plus at most six typed
        // filters. Types without filterSegmentText get no segment at all.
        for (int i = 0; i < participantTypes.size() && segmentCount < 7; i++) {
            if (participantTypes.elementAt(i).filterSegmentText != null) {
                segmentCount++;
            }
        }

        // Add segments
        int segmentWidthDp = (ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 10) / segmentCount;
        // index walks participantTypes separately from i, so types without segment text are
        // skipped and each segment binds to the next type that has text.
        for (int i = 0, index = 0; i < segmentCount; i++) {
            // Setup click listener and related
            segmentViews[i] = new TextView(this);

            // Set the segment to correct state
            if (selectedSegment == i) {
                // The selected segment is in the hover state
                setSegmentHover(i);
            } else {
                // This segment is not selected, in the normal state
                setSegmentNormal(i);
            }

            // Set text for the segment (first one has All data set text, rest goes by index position in CSV list)
            if (i != 0) {
                // Walk the data set
                while (index < participantTypes.size()) {
                    ParticipantType pt = participantTypes.elementAt(index++);
                    if (pt.filterSegmentText != null) {
                        segmentViews[i].setText(pt.filterSegmentText);
                        // The segment index is written back onto the type so the click handler can
                        // find the filter through getTypeBySegmentIndexFromList.
                        pt.segmentIndex = i; // Set segment index
                        break;
                    }
                }
            } else {
                // All
                segmentViews[i].setText("All");
            }

            // Set properties of segment
            segmentViews[i].setId(i);
            segmentViews[i].setTextSize(12);
            segmentViews[i].setTextColor(Color.WHITE);
            segmentViews[i].setTypeface(Typeface.DEFAULT_BOLD);
            segmentViews[i].setGravity(Gravity.CENTER);
            LayoutParams segViewParams = new LayoutParams(ScreenDims.dp2px(segmentWidthDp), ScreenDims.dp2px(35));
            segmentLayout.addView(segmentViews[i], segViewParams);

            segmentViews[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Unselect old selection
                    selectedSegment = v.getId();
                    // Every segment is reset before the tapped one is highlighted, so exactly one
                    // segment is in the hover state at a time.
                    for (int i = 0; i < segmentCount; i++) {
                        setSegmentNormal(i);
                    }

                    // Set the segment to hover state
                    setSegmentHover(selectedSegment);

                    // What did we select
                    if (selectedSegment == 0) {
                        // "All" segment selected
                        filterCsv = ParticipantType.getTypesAsCSVString(participantTypes);
                    } else {
                        // Select proper filter
                        ParticipantType pt = ParticipantType.getTypeBySegmentIndexFromList(selectedSegment, participantTypes);
                        // If no type matches the segment, filterCsv keeps its previous value and
                        // the search reruns with the old filter.
                        if (pt != null) {
                            filterCsv = pt.typeAsString;
                        }
                    }
                    
                    // Get the list of participants   	
                    searchParticipants(filterCsv, searchText);
                }
            });
        }

        // Add segmented control
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenDims.dp2px(35));
        middleLinearLayout.addView(segmentLayout, layoutParams);
    }

    /**
     * Sets the specified segment on the Participants segmented control to the hover state
     * @param index the zero-based index of the segment to highlight
     */
    private void setSegmentHover(int index) {
        if (index == 0) {
            segmentViews[index].setBackgroundResource(R.drawable.left_sc_bg_hover);
        } else if (index >= (segmentCount - 1)) {
            segmentViews[index].setBackgroundResource(R.drawable.right_sc_bg_hover);
        } else {
            segmentViews[index].setBackgroundResource(R.drawable.middle_sc_bg_hover);
        }
    }

    /**
     * Runs the search operation for the participants
     * @param participantFilter the participant filter CSV
     * @param searchString the search string
     */
    public void searchParticipants(final String participantFilter, final String searchString) {
        Vector<ParticipantRow> tmp;
        switch (searchType) {
            case 1:
                tmp = ParticipantDao.searchParticipantsByCompany(userId, participantFilter, searchString, "LastName");
                break;
            case 2:
                // Need to parse search string to obtain first and last names
                String[] splits = searchString.split("[,]");
                String firstName = splits[0];
                String lastName = splits[1];
                tmp = ParticipantDao.searchParticipantsByName(userId, participantFilter, firstName, lastName, "LastName");
                break;
            default:
                tmp = ParticipantDao.searchParticipants(userId, participantFilter, searchString, "LastName");
                break;
        }

        // Process what we got back based on search type
        Iterator<ParticipantRow> iter = tmp.iterator();
        // A name search with exactly one hit skips the list and opens that participant's detail
        // screen directly; finishOnResume then closes this screen when the user comes back.
        if (searchType == 2 && tmp.size() == 1) {
            // Found a single result, go directly to that participant's detail
            ParticipantRow p = tmp.get(0);
            ParticipantDao pd = new ParticipantDao(p.participantId);
            // The participant's type must be in participantTypes, otherwise type is null and
            // building data throws.
            ParticipantType type = ParticipantType.getTypeFromList(pd.type, participantTypes);
            String data = type.title + "," + p.participantId;
            Intent intent = new Intent(this, ParticipantDetail.class);
            intent.putExtra("MenuItemID", menuItem.gpMenuItemId);
            intent.putExtra("ParticipantInfo", data);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
            finishOnResume = true;
        } else {
            // Break list of participants into sections
            if (listItems == null) {
                listItems = new Vector<Object>();
            } else {
                listItems.clear();
            }
            // The rows come back ordered by LastName, so a new header letter is added only when
            // the first letter changes, e.g. Adams, Baker, Brown gives A, Adams, B, Baker, Brown.
            String currentSection = null;
            String letter;
            new ParticipantDao();

            // Build list
            while (iter.hasNext()) {
                ParticipantRow row = iter.next();
                // Rows without a last name (null or empty) are left out of the list entirely.
                if (row.lastName != null && row.lastName.length() > 0) {
                    letter = row.lastName.toUpperCase().substring(0, 1);
                    if (currentSection == null || !letter.equalsIgnoreCase(currentSection)) {
                        // Start new section
                        currentSection = letter;
                        listItems.add(letter);
                    }
                    listItems.add(row);
                }
            }

            // Provide list of participants to adapter
            adapter.setItems(listItems);
        }
    }

    /**
     * The extras bundle must be present, because every read below goes through getExtras() without
     * a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Get data from intent
        long menuItemID = getIntent().getExtras().getLong("MenuItemID");
        searchText = getIntent().getExtras().getString("PresetSearchText");
        searchType = getIntent().getExtras().getInt("PresetSearchType");
        // Preset search text turns off the search field and segments; without it searchType is
        // forced to 0, so the generic search is used.
        if (searchText != null) {
            searchEnabled = false;
            // Only encoded spaces are decoded; other percent escapes stay as they are.
            searchText = searchText.replace("%20", " ");
        } else {
            searchType = 0;
        }
        Log.i(logTag, "Search type:" + searchType + " search text:" + searchText);

        showNotificationChecks = getIntent().getExtras().getBoolean("IsTabWithSingleMenuItem");
        if (showNotificationChecks) {
            isSingleItemTabScreen = true;
        }

        // Build the transaction item from the menu item id
        menuItem = new GpMenuItem(menuItemID);

        // Any failure while loading the menu item or in base setup closes this page, since
        // the screen cannot be built without it.
        try {
            if (menuItem != null && menuItem.gpMenuItemId != 0L) {
                // Pass in menu data to BaseMenuItem class
                super.loadMenuItemData(menuItem);
            }

            super.onCreate(savedInstanceState);
        } catch (Exception ex) {
            // can't continue because init failed
            Log.e(logTag, "Failed to create page", ex);
            finish();
            return;
        }

        // Save context: the participant searches are filtered by the current program
        userId = appContext.getProgramId();

        // Set background image for the screen
        super.refreshBanner();

        // Hide the back button on this screen
        if (showNotificationChecks) {
            super.hideBackButton();
        }

        // Get the title and set it
        super.setTitle2(menuItem.targetTitle);

        // Set the custom subtitle of the screen
        if (menuItem.targetDescription == null && menuItem.subtitleImage == null) {
            super.hideSubtitleLayout();
        } else {
            super.setSubtitle(menuItem.targetDescription);
        }

        // Save other data
        menuItemTitle = menuItem.displayName;
        groupId = menuItem.groupId;
        menuItemSubtitle = menuItem.secondaryTitle;
        singleItemTab = menuItem.singleItemTab;
        // The participant types ("type:title:segment text|...") come in the menu item's List
        participantTypesRaw = menuItem.list;
        participantTypes = ParticipantType.buildTypeArrayFromRawList(participantTypesRaw);
        // The initial filter covers all configured types, which matches the "All" segment.
        filterCsv = ParticipantType.getTypesAsCSVString(participantTypes);

        middleLinearLayout.setBackgroundColor(Color.WHITE);
        // Bottom padding keeps the last list rows from being hidden behind the tab bar.
        middleLinearLayout.setPadding(0, 0, 0, ScreenDims.TAB_HEIGHT_PX);

        // Check if search enabled
        if (searchEnabled) {
            // Setup search field
            searchField = new EditText(this);
            searchField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            searchLp.setMargins(ScreenDims.dp2px(25), ScreenDims.dp2px(8), ScreenDims.dp2px(25), ScreenDims.dp2px(8));
            searchField.setLayoutParams(searchLp);
            searchField.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(2), ScreenDims.dp2px(10), ScreenDims.dp2px(2));
            searchField.setHint(R.string.strSearch);
            searchField.setMaxLines(1);
            searchField.setTextSize(20f);
            searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            searchField.setSingleLine(true);
            searchField.setCursorVisible(false);
            searchField.setBackgroundColor(Color.parseColor("#404040"));
            searchField.setTextColor(Color.WHITE);
            middleLinearLayout.addView(searchField);

            // Search field listener
            searchField.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    searchField.setCursorVisible(true);
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(searchField, 0);
                }
            });

            // Search field listener
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                        searchText = v.getText().toString();
                        searchParticipants(filterCsv, searchText);
                        searchField.setCursorVisible(false);
                    }
                    // Returning false leaves the editor action to the default handling as well.
                    return false;
                }
            });
        }

        // Go build the segmented buttons
        if (searchEnabled) {
            buildSegments();
        }

        // Setup list
        listView = new ListView(this);
        listView.setVerticalScrollBarEnabled(false);
        listView.setFadingEdgeLength(0);
        listView.setDivider(getResources().getDrawable(R.drawable.activity_line));
        listView.setCacheColorHint(0);
        listView.setFocusable(false);
        listView.setItemsCanFocus(false);
        LayoutParams listLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        middleLinearLayout.addView(listView, listLayoutParams);

        // Setup adapter
        adapter = new ParticipantAdapter(null);
        listView.setAdapter(adapter);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Run a search
        searchParticipants(filterCsv, searchText);

        // Once the screen starts, run a sync (its "lastSyncTime" is the organization id of the CS2 paths, as Main passes it)
        Runnable runnable = new Runnable() {
            public void run() {
                new ParticipantsRefreshTask(ParticipantsMenuItem.this, ParticipantsMenuItem.this, appContext.status.getId(), appContext.getProgramId()).execute();
            }
        };
        // Run the sync after a short delay
        new Handler().postDelayed(runnable, 750);

        // Set click listener on list
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Not clickable for headers
                if (!(view instanceof TextView)) {
                    // On click, detail page
                    // Do not allow clicking again until done here
                    view.setClickable(false);

                    ParticipantRow row = (ParticipantRow) listItems.get(position);
                    ItemDetails pd = new ParticipantDao(row.participantId);

                    // Create the data to be used to create the participant detail screen
                    ParticipantType pt = ParticipantType.getTypeFromList(pd.type, participantTypes);
                    String data = pt.title + "," + pd.participantId;

                    // Setup intent
                    Intent intent = new Intent(ParticipantsMenuItem.this, ParticipantDetail.class);
                    intent.putExtra("MenuItemID", menuItem.gpMenuItemId);
                    intent.putExtra("ParticipantInfo", data);
                    ParticipantsMenuItem.this.startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set only after the single-result jump, so returning from that detail screen goes back
        // past this list.
        if (finishOnResume) {
            finish();
        }
    }

    /**
     * Provides the list adapter for the list of participants
     */
    public class ParticipantAdapter extends BaseAdapter {
        // Member variables
        private Vector<Object> items = null;

        /**
         * Constructor
         * @param items the list of list items (Strings and participant rows)
         */
        public ParticipantAdapter(Vector<Object> items) {
            this.items = items;
        }

        /**
         * Provides the list of list items (Strings and participant rows) to the adapter
         * @param items the list of items
         */
        public void setItems(Vector<Object> items) {
            this.items = items;
            // Notification goes through the outer adapter field, which holds this same instance.
            adapter.notifyDataSetChanged();
            // Every new result set scrolls back to the top.
            listView.setSelection(0);
        }

        /**
         * Obtains the count of items in the adapter
         * @return the number of items in the adapter
         */
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Obtains the item at the specified position; returns the position itself
         */
        public Object getItem(int position) {
            // getItem returns the position rather than the row, so callers read listItems
            // directly.
            return position;
        }

        /**
         * Obtains the item id of the item at the specified position
         * @param position the zero based position in the adapter (the row number)
         * @return the id of the item
         */
        public long getItemId(int position) {
            return position;
        }

        // Two types of rows: section headers and participants
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * The type numbers must stay below getViewTypeCount(), so that recycled views only come
         * from rows of the same kind.
         */
        public int getItemViewType(int position) {
            if (items.get(position) instanceof String) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * Obtains the view for the specified position
         * @param position the zero-based row number
         * @param convertView the recycled view object (or null if none)
         * @param parent the parent view group
         * @return the view for the row at the specified position
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            View filler = null;
            Object data = items.get(position);
            final int ITEM_HEIGHT = 54;

            if (data instanceof String) {
                // A header only reuses a recycled TextView, so it never draws into a participant
                // cell.
                if (convertView != null && convertView instanceof TextView) {
                    view = convertView;
                } else {
                    filler = new TextView(ParticipantsMenuItem.this);
                    view = filler;
                    Log.i(logTag, "Create Text View Object");
                }

                TextView section = (TextView) view;
                String letter = (String) data;
                section.setText((String) letter);
                section.setTextColor(Color.WHITE);
                section.setTypeface(Typeface.DEFAULT_BOLD);
                section.setTextSize(17f);
                section.setPadding(ScreenDims.dp2px(10), 0, 0, 0);
                section.setGravity(Gravity.CENTER);
                section.setBackgroundColor(Color.parseColor("#97A6B0"));
                section.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ScreenDims.dp2px(25)));
            } else {
                ParticipantRow row = (ParticipantRow) data;
                // Each participant row loads the full participant record while it is drawn, and
                // the row's type must be in participantTypes.
                ItemDetails pd = new ParticipantDao(row.participantId);
                ParticipantType pt = ParticipantType.getTypeFromList(pd.type, participantTypes);

                if (convertView != null && convertView.findViewById(R.id.participantCell) != null) {
                    view = convertView;
                } else {
                    filler = getLayoutInflater().inflate(R.layout.participant_cell, null);
                    filler.setPadding(ScreenDims.dp2px(10), 0, ScreenDims.dp2px(10), 0);
                    view = filler;
                    Log.i(logTag, "Create Participant Cell View Object");
                }

                // Obtain individual participant views
                TextView firstName = (TextView) view.findViewById(R.id.tvFirstName);
                TextView lastName = (TextView) view.findViewById(R.id.tvLastName);
                TextView companyName = (TextView) view.findViewById(R.id.tvCompany);
                TextView title = (TextView) view.findViewById(R.id.tvTitle);

                // Set the background and text colors by participant type
                if (pt.backgroundColor != 0) {
                    view.setBackgroundColor(pt.backgroundColor);
                }
                if (pt.textColor != 0) {
                    firstName.setTextColor(pt.textColor);
                    lastName.setTextColor(pt.textColor);
                    companyName.setTextColor(pt.textColor);
                    title.setTextColor(pt.textColor);
                } else {
                    // Otherwise use default colors
                    // Set the text color for UI items
                    firstName.setTextColor(Color.DKGRAY);
                    lastName.setTextColor(Color.BLACK);
                    companyName.setTextColor(Color.DKGRAY);
                    title.setTextColor(Color.DKGRAY);
                }

                // Set text
                firstName.setText(pd.firstName);
                lastName.setText(pd.lastName);
                title.setText(pd.title);
                companyName.setText(pd.company);

                // Set the tag that is used in processing the selection of the row
                String data2 = pt.title + "," + pd.participantId;
                // The tag holds "typeTitle,participantId", the same format passed as
                // ParticipantInfo to ParticipantDetail.
                view.setTag(data2);
                view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ScreenDims.dp2px(ITEM_HEIGHT)));
            }

            return view;
        }
    }

    @Override
    public void onSynchDone(int resultCode, String message) {
        // Result 0 shows the failure message and result 2 reloads the list; any other code is
        // ignored.
        switch (resultCode) {
            case 0:
                // Did not work
                ToastHelper.showToastText(this, message, 0);
                break;
            case 2:
                // After the single-result jump this screen only waits to close, so it is not
                // searched again.
                if (finishOnResume)
                    break;
                // Refresh the list with the new data
                searchParticipants(filterCsv, searchText);
                // Alert user synch completed
                ToastHelper.showToastText(this, getResources().getString(R.string.txtParticipantsRefreshed), 0);
                break;
        }
    }

}
