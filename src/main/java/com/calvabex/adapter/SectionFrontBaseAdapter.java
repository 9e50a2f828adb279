/*
 * Maps a flat list of content items onto list rows, each row holding as many items as
 * getListColumnCount chooses for the device. getCount and getItem convert between row positions
 * and item indexes, while getView only inflates the row layout and tags it with an empty
 * ViewHolder, leaving subclasses to fill the cells. The lock and time-zone helpers are for
 * subclasses and callers.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

/**
 * A list row holds getListColumnCount() items, side by side.
 */
public class SectionFrontBaseAdapter extends BaseAdapter {

    protected final Context mContext;
    /**
     * The list passed in, not a copy, so the owner's changes to it reach the adapter.
     */
    protected final ArrayList<ContentTable.ContentItem> mContentList;
    protected final SectionHandler.NewsSection newsSection;
    /**
     * Must hold a real layout id before the first getView; inflating -1 fails.
     */
    private int rowLayoutResource;

    protected static class ViewHolder {
        public TextView title;
        public TextView pubDate;
        public TextView desc;
        public TextView segmentTitle;
        public ImageView contentType;
        public ImageView downloadIcon;
        public ImageView playSegmentIcon;
        public LinearLayout linearLayout;
        public View view;
    }

    /**
     * A row layout of -1 is set later through setRowLayoutResource. The column count is always
     * given as -1: it follows the device (getListColumnCount).
     */
    public SectionFrontBaseAdapter(Context context, SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> contents,
                                   ListView listView, int rowLayoutResource, int listColumnCount) {
        // listView and listColumnCount are not kept.
        mContext = context;
        newsSection = section;
        mContentList = contents;
        this.rowLayoutResource = rowLayoutResource;
    }

    public void setRowLayoutResource(int layoutResource) {
        rowLayoutResource = layoutResource;
    }

    public int getListColumnCount() {
        // Phones get 1 column, 7-inch tablets 2 and other devices 3.
        if (MFApp.isPhone())
            return 1;
        return MFApp.is7InchTab() ? 2 : 3;
    }

    /**
     * Paid items carry a lock while the user has no active subscription.
     */
    public boolean canShowLockIcon(SectionHandler.NewsSection section) {
        // Only a non-null section and the subscription state are checked here.
        return section != null && !Subscription.isSubscribed();
    }

    /**
     * The zone that dates are shown in; empty keeps them as stored.
     */
    public String getTimeZone() {
        return mContext.getString(R.string.timeZone);
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        int columns = getListColumnCount();
        // Rounds up: 7 items in 3 columns make (7 + 2) / 3 = 3 rows, the last holding one item. An
        // empty list gives 0 rows.
        return (mContentList.size() + columns - 1) / columns;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's first item: row 2 with 3 columns gives item 6.
        return mContentList.get(position * getListColumnCount());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(rowLayoutResource, parent, false);
            // The holder is attached but left empty; SectionFrontAdapter looks its cells up with
            // findViewById instead.
            convertView.setTag(new ViewHolder());
        }
        return convertView;
    }
}
