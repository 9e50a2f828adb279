package com.calvabex.utils;

import android.database.Cursor;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.Database;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The app's sections: the rows of the database's sections table, then those the embedding app
 * adds through MFApp.createSections().
 */
public class SectionHandler {

    private static int currentSection = 0;

    public static class NewsSection {
        public int mSectionId;
        public int mSectionType;
        public String mLabel;
        public String mUrl;

        public NewsSection(int sectionId, int sectionType, String label, String url) {
            mSectionId = sectionId;
            mSectionType = sectionType;
            mLabel = label;
            mUrl = url;
        }
    }

    public static ArrayList<NewsSection> getSections() {
        ArrayList<NewsSection> sections = new ArrayList<>();
        try (Cursor cursor = Database.getDatabase().query(Database.SECTIONS_TABLE,
                new String[]{"_id", "type", "label", "url"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext())
                sections.add(new NewsSection(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3)));
        }
        NewsSection[] external = MFApp.createSections();
        if (external != null)
            Collections.addAll(sections, external);
        return sections;
    }

    /**
     * Null when no section has this id.
     */
    public static NewsSection getSection(int sectionId) {
        for (NewsSection section : getSections()) {
            if (section.mSectionId == sectionId)
                return section;
        }
        return null;
    }

    /**
     * The id of the section shown.
     */
    public static int getCurrentSection() {
        return currentSection;
    }

    /**
     * Remembers the section, tells the embedding app and has the home screen show it.
     */
    public static void setCurrentSection(int sectionId) {
        currentSection = sectionId;
        NewsSection section = getSection(sectionId);
        MFApp.onSectionSelected(section);
        SectionFrontActivity activity = SectionFrontActivity.getVisibleActivity();
        if (activity != null)
            activity.showSection(section);
    }
}
