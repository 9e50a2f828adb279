package com.calvabex.adapter;

import android.content.Context;
import android.widget.ListView;

import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

/**
 * The timeline (section type 11) and the photo and video galleries, listed as the section front
 * lists its items.
 */
public class TimelineAdapter extends SectionFrontAdapter {

    public TimelineAdapter(Context context, SectionHandler.NewsSection section,
                           ArrayList<ContentTable.ContentItem> contents, ListView listView) {
        super(context, section, contents, listView);
    }
}
