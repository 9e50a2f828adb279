/*
 * Holds one process-wide SQLiteOpenHelper, which initDatabase must create before getDatabase is
 * used, because getDatabase reads the static instance without a check. The first open creates the
 * sections and content tables and tells the registered listener. A version change drops both
 * tables and creates them afresh, so all stored rows are lost.
 */
package com.calvabex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database. The feed download that fills it is not part of this code.
 */
public class Database extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "mf.db";
    /**
     * Raising this makes the next open run onUpgrade, which deletes every row.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String SECTIONS_TABLE = "sections";

    public interface DatabaseChangeListener {
        void onDatabaseChanged();
    }

    private static Database instance;
    /**
     * Register before initDatabase, or the notice from the first creation is missed.
     */
    private static DatabaseChangeListener changeListener;

    private Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static void setDatabaseChangeListener(DatabaseChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Opens the database, creating or replacing its schema when needed.
     */
    public static void initDatabase(Context context) {
        // The application context keeps the helper from holding on to an activity.
        instance = new Database(context.getApplicationContext());
        // Opening here runs onCreate or onUpgrade now instead of at the first query.
        instance.getWritableDatabase();
    }

    public static SQLiteDatabase getDatabase() {
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + SECTIONS_TABLE + " (_id INTEGER PRIMARY KEY, type INTEGER NOT NULL DEFAULT 0, "
                + "label TEXT, url TEXT)");
        db.execSQL(ContentTable.CREATE_TABLE);
        if (changeListener != null)
            changeListener.onDatabaseChanged();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + SECTIONS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + ContentTable.TABLE);
        onCreate(db);
    }
}
