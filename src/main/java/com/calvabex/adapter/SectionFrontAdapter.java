/*
 * Fills each list row with up to three item cells, one per column, taking items from the flat
 * content list in row order. The base class supplies the inflated row and the column count; this
 * class decides for each cell whether it is shown, kept blank or taken out.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.SectionHandler;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Lists a section's items: title, description and date.
 */
public class SectionFrontAdapter extends SectionFrontBaseAdapter {

    /**
     * Three cells match the largest column count that getListColumnCount returns.
     */
    private static final int[] CELLS = {R.id.col1, R.id.col2, R.id.col3};

    public SectionFrontAdapter(Context context, SectionHandler.NewsSection section,
                               ArrayList<ContentTable.ContentItem> contents, ListView listView) {
        // The -1 column count is not stored by the base class; columns always follow the device.
        super(context, section, contents, listView, R.layout.section_front_row, -1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        int columns = getListColumnCount();
        for (int i = 0; i < CELLS.length; i++) {
            View cell = row.findViewById(CELLS[i]);
            // Example: with 3 columns, row 2's cells show items 6, 7 and 8.
            int itemPosition = position * columns + i;
            // Cells beyond the column count are GONE, out of the layout; on a short last row the
            // unused cells are INVISIBLE, which keeps their space.
            if (i >= columns) {
                cell.setVisibility(View.GONE);
            } else if (itemPosition >= mContentList.size()) {
                cell.setVisibility(View.INVISIBLE);
            } else {
                cell.setVisibility(View.VISIBLE);
                ContentTable.ContentItem item = mContentList.get(itemPosition);
                ((TextView) cell.findViewById(R.id.title)).setText(item.getTitle());
                ((TextView) cell.findViewById(R.id.desc)).setText(item.getDescription());
                // A modified date takes precedence over the original; with neither, the date text
                // is left blank.
                Timestamp pubDate = item.getModifiedPubDate() != null ? item.getModifiedPubDate() : item.getPubDate();
                ((TextView) cell.findViewById(R.id.pubDate)).setText(pubDate == null ? "" : ArticleTimeStamp.getTimeStamp(mContext, pubDate, false));
            }
        }
        return row;
    }
}
