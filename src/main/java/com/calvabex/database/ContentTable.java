/*
 * Declares the content table's schema and reads a section's rows back as ContentItem objects.
 * getContentItems queries by section_id ordered by _id, copies each column by its place in the
 * projection, turns the paid integer into a boolean and parses both date columns into Timestamps.
 * ContentItem is filled only here; other code can change only its title and description.
 */
package com.calvabex.database;

import android.database.Cursor;
import android.text.TextUtils;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * The content items of the sections: articles (type 1), photos (2), audio (3), videos (4).
 * Dates are stored as "yyyy-mm-dd hh:mm:ss" in UTC.
 */
public class ContentTable {

    public static final String TABLE = "content";
    /**
     * Run by Database.onCreate. type defaults to 1 and paid to 0, so rows stored without them read
     * as free articles.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, "
            + "section_id INTEGER NOT NULL, type INTEGER NOT NULL DEFAULT 1, title TEXT, description TEXT, uri TEXT, "
            + "media_list TEXT, media_count INTEGER NOT NULL DEFAULT 0, paid INTEGER NOT NULL DEFAULT 0, author TEXT, "
            + "pub_date TEXT, modified_pub_date TEXT)";

    public static class ContentItem {
        private int sectionID;
        private int type;
        private String title;
        private String description;
        private String uri;
        private String mediaList;
        private int mediaCount;
        private boolean paid;
        private String author;
        /**
         * Null when the stored text is null or empty, as is modifiedPubDate.
         */
        private Timestamp pubDate;
        private Timestamp modifiedPubDate;

        public int getSectionID() {
            return sectionID;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getUri() {
            return uri;
        }

        /**
         * A JSON array of {media, caption, duration}.
         */
        public String getMediaList() {
            return mediaList;
        }

        public int getMediaCount() {
            return mediaCount;
        }

        public boolean isPaid() {
            return paid;
        }

        public String getAuthor() {
            return author;
        }

        public Timestamp getPubDate() {
            return pubDate;
        }

        public Timestamp getModifiedPubDate() {
            return modifiedPubDate;
        }
    }

    /**
     * The items of a section, in the order they were stored.
     */
    public static ArrayList<ContentItem> getContentItems(int sectionId) {
        ArrayList<ContentItem> items = new ArrayList<>();
        // The indexes read below follow this projection's order, so adding or moving a column here
        // means changing those reads too. The cursor is closed even when a read throws.
        try (Cursor c = Database.getDatabase().query(TABLE, new String[]{"section_id", "type", "title", "description",
                        "uri", "media_list", "media_count", "paid", "author", "pub_date", "modified_pub_date"},
                "section_id = ?", new String[]{String.valueOf(sectionId)}, null, null, "_id")) {
            while (c.moveToNext()) {
                ContentItem item = new ContentItem();
                item.sectionID = c.getInt(0);
                item.type = c.getInt(1);
                item.title = c.getString(2);
                item.description = c.getString(3);
                item.uri = c.getString(4);
                item.mediaList = c.getString(5);
                item.mediaCount = c.getInt(6);
                // Any non-zero value counts as paid.
                item.paid = c.getInt(7) != 0;
                item.author = c.getString(8);
                item.pubDate = toTimestamp(c.getString(9));
                item.modifiedPubDate = toTimestamp(c.getString(10));
                items.add(item);
            }
        }
        return items;
    }

    private static Timestamp toTimestamp(String date) {
        // Null or empty text gives null. Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form,
        // with optional fractions, and throws IllegalArgumentException on anything else, which
        // ends the whole read.
        return TextUtils.isEmpty(date) ? null : Timestamp.valueOf(date);
    }
}
