/*
 * Supplies list rows for saved SearchResult entries, optionally led by a "Near Me" row. When
 * hasNearMe is set, every result sits one position lower than its list index, and getCount,
 * getView and the click handler all apply that shift. Tapping a row calls back into
 * ZSStoreLocatorMenuItem: selectNearMe for the first row, otherwise selectSearchResult with the
 * matching result.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.Options;
import com.welvelia.edgellhtf.R;

import java.util.ArrayList;

public class StoreListAdapter extends BaseAdapter {

    static class ViewHolder {
        RelativeLayout rowLayout;
        TextView nameView;
    }

    private static final String TAG = StoreListAdapter2.class.getSimpleName();
    private ArrayList<SearchResult> results;
    private ZSStoreLocatorMenuItem menuItem;
    private Options options;
    private boolean hasNearMe;

    private int textColor;
    private int highlightColor;

    public StoreListAdapter(ZSStoreLocatorMenuItem menuItem,
                            Options options,
                            String textColorName,
                            String labelColorName,
                            String highlightColorName) {
        this.menuItem = menuItem;
        this.options = options;
        // A missing color name leaves 0, meaning no override. Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        this.textColor = textColorName != null ? Color.parseColor(textColorName) : 0;
        this.highlightColor = highlightColorName != null ? Color.parseColor(highlightColorName) : 0;
    }

    private void applyTextColor(TextView textView) {
        // With no text color given, the row keeps the color from its layout.
        if (textColor != 0) {
            textView.setTextColor(textColor);
        }
    }

    public void setResults(ArrayList<SearchResult> results, boolean hasNearMe) {
        // A null list is only logged; the adapter keeps showing whatever list it had. A non-null
        // list is held by reference, not copied.
        if (results == null) {
            Log.e(TAG, "Table list is null");
        } else {
            this.results = results;
            this.hasNearMe = hasNearMe;
            Log.e(TAG, "List size:" + results.size());
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (results != null) {
            Log.e(TAG, "Table count:" + results.size());
            // Before setResults the count is 0. Afterwards it is the result count plus one for the
            // Near Me row, e.g. 3 results give 4 rows.
            count = results.size() + (hasNearMe ? 1 : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // The position itself is returned as the item; rows are resolved in getView and the click
        // handler instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With Near Me, position 0 has no result (null) and position n shows result n-1. Without
        // it, positions match result indices.
        SearchResult result = hasNearMe ? (position > 0 ? results.get(position - 1) : null) : results.get(position);
        ViewHolder holder;
        Log.e(TAG, "Show row at position:" + position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) menuItem.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.zsstoresearch_row, parent, false);

            //Cache the views
            holder = new ViewHolder();
            holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rlStoreSearchRow);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvRowSearchName);
            convertView.setTag(holder);
        } else {
            //Reuse the cached views
            holder = (ViewHolder) convertView.getTag();
        }
        //Set the contents of the layout
        holder.rowLayout.setId(position);
        // Row state is reset on every bind because recycled views keep settings from the row they
        // showed before.
        holder.rowLayout.setBackgroundColor(Color.TRANSPARENT);
        holder.nameView.setEllipsize(TextUtils.TruncateAt.END);

        if (hasNearMe && position == 0) {
            holder.nameView.setText("Near Me");
            // The Near Me row uses a fixed blue, not the configured text color.
            holder.nameView.setTextColor(Color.parseColor("#007AFF"));
        } else {
            holder.nameView.setText(result.name);
            applyTextColor(holder.nameView);
        }
        // The row layout's id was set to its position above, and the listener reads it back. This
        // lets one recycled view report whichever row it currently shows.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = view.getId();
                if (hasNearMe && position == 0) {
                    menuItem.selectNearMe();
                } else {
                    int resultIndex = position - (hasNearMe ? 1 : 0);
                    // The second argument is true only when there is no Near Me row.
                    menuItem.selectSearchResult(results.get(resultIndex), !hasNearMe);
                }
            }
        });
        return convertView;
    }
}
