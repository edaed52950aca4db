/*
 * Keeps bookmarks in a local SQLite table of id, title and summary text columns and returns them
 * as Bookmark objects. One shared instance is created from the application context on the first
 * getInstance call and reused after that. The database is opened lazily, and onCreate builds the
 * table the first time it is opened. Saving inserts a row and removal deletes by id. The read
 * methods log SQLite errors and return what they have instead of throwing.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.model.Bookmark;

import java.util.ArrayList;

public class BookmarkManager extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "Bookmarks.db";
    private static final String TABLE_NAME = "Bookmark";
    private static final String ID_COLUMN = "id";
    private static final String TITLE_COLUMN = "title";
    private static final String SUMMARY_COLUMN = "summary";
    /**
     * Builds "create table Bookmark(id text, title text, summary text)". There is no key or unique
     * constraint, so the same id can be stored in several rows.
     */
    private static final String DB_CREATE_SQL = new StringBuilder().append("create table ").append(TABLE_NAME).append("(").append(ID_COLUMN).append(" text").append(", ").append(TITLE_COLUMN).append(" text").append(", ").append(SUMMARY_COLUMN).append(" text").append(")").toString();
    /**
     * This order fixes the cursor indexes read in getAllBookmarks: 0 is id, 1 is title and 2 is
     * summary.
     */
    private static String[] ALL_COLUMNS = {ID_COLUMN, TITLE_COLUMN, SUMMARY_COLUMN};
    private static BookmarkManager INSTANCE;

    public static BookmarkManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BookmarkManager(App.getAppContext());
        }
        return INSTANCE;
    }

    private BookmarkManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("TAG","NMMANAGER onCreate BookmarkManager");
        db.execSQL(DB_CREATE_SQL);
    }

    public ArrayList<Bookmark> getAllBookmarks() {
        ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
            // never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Bookmark bookmark;
                bookmark = new Bookmark();
                bookmark.setId(cursor.getString(0));
                bookmark.setTitle(cursor.getString(1));
                bookmark.setSummary(cursor.getString(2));
                bookmarks.add(bookmark);
                cursor.moveToNext();
            }
        } catch (SQLiteException e) {
            // Rows read before the failure stay in the returned list.
            Log.e("BookmarkManager", "getAllBookmarks", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookmarks;
    }

    public void saveBookmark(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        // The keys are written as literals, so they must match the column constants above.
        values.put("id", bookmark.getId());
        values.put("title", bookmark.getTitle());
        values.put("summary", bookmark.getSummary());
        // This is a plain insert, so saving an id that is already stored adds a second row instead
        // of replacing the first.
        getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    public void removeBookmark(String id) {
        // Deletes every row with this id, so duplicates from repeated saves go together. A null id
        // becomes the text "null" through String.valueOf.
        getWritableDatabase().delete(TABLE_NAME, ID_COLUMN + "=?", new String[]{String.valueOf(id)});
    }

    public boolean isBookmarked(String id) {
        // Starts as false, so a query that throws SQLiteException reports the id as not saved.
        boolean bookmarked = false;
        Cursor cursor = null;
        try {
            // Only the id column is fetched, because only the presence of a row matters.
            cursor = getReadableDatabase().query(TABLE_NAME, new String[]{ID_COLUMN}, ID_COLUMN + "=?", new String[]{String.valueOf(id)}, null, null, null);
            cursor.moveToFirst();
            // True when at least one row matches. For example, after saveBookmark with id "a",
            // isBookmarked("a") finds that row.
            bookmarked = !cursor.isAfterLast();

        } catch (SQLiteException e) {
            Log.e("BookmarkManager", "isBookmarked", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookmarked;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
