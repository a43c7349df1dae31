/*
 * Wires a search field, a clear button and a result list together so typing filters a set of
 * UploadRecords in place. buildSearchBar creates the views and attaches the click, editor,
 * back-key, text and clear handlers. setSearchData supplies the records and the ListView those
 * handlers pad, so it must run before the user touches the field. Tapping the field hides the
 * owner's tab bar and drops the list's bottom padding; done, back and clear restore both.
 */
package com.welvelia.activities.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.XCOEditTextBackEvent;
import com.welvelia.activities.common.XCOEditTextImeBackListener;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.activities.gpmenuitems.UploadRecord;
import com.welvelia.edgellhtf.R;

import java.util.Iterator;
import java.util.Vector;

/**
 * Builds a search bar above a list and filters UploadRecords by marking the ones that do not
 * match. The owner then hides the marked ones when it rebuilds its list (setTopBarEnabled).
 */
public class SearchBarController
{
  private static final String LOG_TAG = SearchBarController.class.getSimpleName();
  /**
   * Public so the owner can read or set the query; null until buildSearchBar runs.
   */
  public XCOEditTextBackEvent searchField;
  private ImageButton clearButton;
  /**
   * Starts as an empty vector, so text changes before setSearchData mark nothing; afterwards it is
   * the caller's own vector.
   */
  private Vector<UploadRecord> filterItems;
  /**
   * Null until setSearchData runs; the click, done, back and clear handlers all pad it.
   */
  private ListView resultList;
  private BaseMenuItem owner;
  /**
   * When true, emptying the field passes true to setTopBarEnabled; otherwise that call always
   * receives false.
   */
  boolean notifyOnEmpty;
  
  public SearchBarController(BaseMenuItem activity)
  {
    owner = activity;
    filterItems = new Vector<>();
  }
  
  /**
   * searchWidth is used directly as the bar's layout width in pixels; the wrapper spans the full
   * width and is appended to rootLayout.
   */
  public void buildSearchBar(LinearLayout rootLayout, int searchTextColor, int searchBgColor, int searchWidth)
  {
    Log.e(LOG_TAG, "Search width:" + searchWidth);
    RelativeLayout searchBarLayoutWrapper = new RelativeLayout(owner);
    searchBarLayoutWrapper.setBackgroundColor(Color.TRANSPARENT);
    LinearLayout searchBarLayoutInflater = (LinearLayout) owner.getLayoutInflater().inflate(R.layout.searchbar, null);
    searchBarLayoutInflater.setBackgroundColor(searchBgColor);
    searchField = (XCOEditTextBackEvent) searchBarLayoutInflater.findViewById(R.id.searchET);
    // IME_ACTION_DONE is the value onEditorAction checks below.
    searchField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    searchField.setBackgroundColor(Color.TRANSPARENT);
    searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    searchField.setTextColor(searchTextColor);
    // The cursor appears only after the field is tapped and is hidden again on done, back or
    // clear.
    searchField.setCursorVisible(false);
    searchField.setIncludeFontPadding(false);
    clearButton = (ImageButton) searchBarLayoutInflater.findViewById(R.id.clearSearchBtn);
    // Hidden until the field holds text; onTextChanged shows and hides it.
    clearButton.setVisibility(View.GONE);
    RelativeLayout.LayoutParams searchBarLayoutParams = new RelativeLayout.LayoutParams(searchWidth, ScreenDims.dp2px(33));
    // The 33 dp bar sits centred inside the 45 dp full-width wrapper.
    searchBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    searchBarLayoutParams.setMargins(0, ScreenDims.dp2px(5), 0, ScreenDims.dp2px(8));
    searchBarLayoutWrapper.addView(searchBarLayoutInflater, searchBarLayoutParams);
    ViewGroup.LayoutParams searchBackLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(45));
    rootLayout.addView(searchBarLayoutWrapper, searchBackLayoutParams);
    View.OnClickListener clickListener = new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        searchField.setCursorVisible(true);
        owner.syncManager.hideTabBar();
        resultList.setPadding(0, 0, 0, 0);
      }
    };
    searchField.setOnClickListener(clickListener);
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
      public boolean onEditorAction(TextView paramAnonymousTextView, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent)
      {
        if (paramAnonymousInt == EditorInfo.IME_ACTION_DONE)
        {
          searchField.setCursorVisible(false);
          owner.syncManager.showTabBar();
          resultList.setPadding(0, 0, 0, ScreenDims.TAB_HEIGHT_PX);
        }
        // Returning false leaves the action unconsumed, so the platform's default handling for it
        // still runs.
        return false;
      }
    };
    searchField.setOnEditorActionListener(editorActionListener);
    XCOEditTextImeBackListener editTextBackListener = new XCOEditTextImeBackListener()
    {
      public void onImeBack(XCOEditTextBackEvent paramAnonymousBaseEditText, String paramAnonymousString)
      {
        // The back key while the keyboard is up restores the same state as done.
        searchField.setCursorVisible(false);
        owner.syncManager.showTabBar();
        resultList.setPadding(0, 0, 0, ScreenDims.TAB_HEIGHT_PX);
      }
    };
    searchField.setOnEditTextImeBackListener(editTextBackListener);
    TextWatcher textWatcher = new TextWatcher()
    {
      public void afterTextChanged(Editable paramAnonymousEditable) {}
      
      public void beforeTextChanged(CharSequence paramAnonymousCharSequence, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3) {}
      
      public void onTextChanged(CharSequence paramAnonymousCharSequence, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3)
      {
        // Matching is a case-insensitive substring test: the query "Lab" becomes "lab", which a
        // record titled "Blabber" contains.
        String str = paramAnonymousCharSequence.toString().toLowerCase();
        Log.i(LOG_TAG, "Search for<" + paramAnonymousCharSequence + ">");
        // An empty query unmarks every record and hides and disables the clear button.
        boolean b = paramAnonymousCharSequence.length() == 0;
        if (b) {
          clearButton.setVisibility(View.GONE);
        } else {
          clearButton.setVisibility(View.VISIBLE);
        }
        clearButton.setEnabled(!b);
        Iterator<UploadRecord> iterator = filterItems.iterator();
        while (iterator.hasNext())
        {
          UploadRecord uploadRecord = iterator.next();
          if (b)
          {
            uploadRecord.favorite = false;
            continue;
          }
          // A record is marked (favorite true) only when the query appears in none of title,
          // category or subtitle; a null category or subtitle counts as no match.
          if ((!uploadRecord.title.toLowerCase().contains(str)) && ((uploadRecord.category == null) || (!uploadRecord.category.toLowerCase().contains(str))) && ((uploadRecord.subtitle == null) || (!uploadRecord.subtitle.toLowerCase().contains(str))))
          {
            uploadRecord.favorite = true;
            continue;
          }
          Log.e(LOG_TAG, "Search for:" + str + "  Title:" + uploadRecord.title + " Sorted title:" + uploadRecord.subtitle + " Search terms:" + uploadRecord.category);
          uploadRecord.favorite = false;
        }
        // Runs after every change; the argument is true only when the field is empty and
        // notifyOnEmpty is set.
        owner.setTopBarEnabled(b && notifyOnEmpty);
      }
    };
    searchField.addTextChangedListener(textWatcher);
    clearButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        // Setting empty text fires onTextChanged, which unmarks all records; the keyboard is then
        // hidden and the tab bar and padding are restored.
        searchField.setText("");
        ((InputMethodManager)owner.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        searchField.setCursorVisible(false);
        owner.syncManager.showTabBar();
        resultList.setPadding(0, 0, 0, ScreenDims.TAB_HEIGHT_PX);
        clearButton.setVisibility(View.GONE);
      }
    });
  }
  
  public void setSearchData(Vector<UploadRecord> fileList, boolean notifyNoMatches, ListView list)
  {
    // Stores references, not copies, so later text changes write the favorite flag into the
    // caller's records.
    resultList = list;
    filterItems = fileList;
    notifyOnEmpty = notifyNoMatches;
  }
}
