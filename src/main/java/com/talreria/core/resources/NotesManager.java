/*
 * Stores notes in a local SQLite table as text plus the last edit time in milliseconds. One shared
 * instance is created from the application context on first use. Saving inserts a row and listing
 * reads every row back into Note objects. Removal matches on the edit time, which is the only
 * identifier a note has in this table.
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
import com.talreria.core.model.Note;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotesManager extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "Notes.db";
    private static final String TABLE_NAME = "Notes";
    private static final String NOTE_COLUMN = "note";
    private static final String EDIT_DATE_COLUMN = "edited";
    /**
     * The declared type "long" is not a SQLite keyword. Under SQLite's affinity rules it gives the
     * column NUMERIC affinity, which stores these millisecond values as integers.
     */
    private static final String DB_CREATE_SQL = new StringBuilder().append("create table ").append(TABLE_NAME).append("(").append(NOTE_COLUMN).append(" text").append(", ").append(EDIT_DATE_COLUMN).append(" long").append(")").toString();
    /**
     * This order fixes the indexes read in getAllNotes: 0 is the text and 1 is the edit time.
     */
    private static String[] ALL_COLUMNS = {NOTE_COLUMN, EDIT_DATE_COLUMN};
    private static NotesManager INSTANCE;

    public static NotesManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NotesManager(App.getAppContext());
        }
        return INSTANCE;
    }

    private NotesManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_SQL);
    }

    public List<Note> getAllNotes() {
        List<Note> notes = new ArrayList<Note>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Note note = new Note();
                note.setNote(cursor.getString(0));
                note.setLastModified(new Date(cursor.getLong(1)));
                notes.add(note);
                cursor.moveToNext();
            }
        } catch (SQLiteException e) {
            // The error is logged, and the notes read before it are still returned.
            Log.e("NotesManager", "getAllNotes", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notes;
    }

    public void saveNote(Note note) {
        ContentValues values = new ContentValues();
        values.put("note", note.getNote());
        // Requires a non-null last-modified date, because getTime() on null throws
        // NullPointerException.
        values.put("edited", note.getLastModified().getTime());
        getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    public void removeNote(Note note) {
        // Deletes every note saved with the same millisecond, so two notes with an equal edit time
        // are removed together. For example, a time of 5000 builds the clause edited='5000', and
        // the column's NUMERIC affinity makes the quoted value compare as a number.
        getWritableDatabase().delete(TABLE_NAME, EDIT_DATE_COLUMN + "='" + note.getLastModified().getTime() + "'", null);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
