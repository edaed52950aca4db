/*
 * Stores map pins as rows of a title with integer latitude and longitude in a local SQLite table,
 * reached through one shared instance. addPin writes the three columns, getAllPins reads them back
 * by position in ALL_COLUMNS order, and dropPin removes pins by title alone.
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
import com.talreria.core.model.Pin;

import java.util.ArrayList;

public class PinManager extends SQLiteOpenHelper {

	private static PinManager INSTANCE;
	
	private static final String DB_NAME = "Pin.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "Pin";
	
	private static final String TITLE_COLUMN = "title";
	private static final String LATITUDE_COLUMN = "latitude";
	private static final String LONGITUDE_COLUMN = "longitude";

	private static final String DB_CREATE_SQL = "create table " + TABLE_NAME + "(" + TITLE_COLUMN + " text, " + LATITUDE_COLUMN + " integer, " + LONGITUDE_COLUMN + " integer)";
	private static String[] ALL_COLUMNS = {TITLE_COLUMN, LATITUDE_COLUMN, LONGITUDE_COLUMN};
	
	public static PinManager getInstance() {
		
		if (INSTANCE == null) {
			INSTANCE = new PinManager(App.getAppContext());
		}
		return INSTANCE;
	}
	
	private PinManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase oldDb, int oldVersion, int newVersion) {
		
	}
	
	public ArrayList<Pin> getAllPins(){
		
		ArrayList<Pin> pins = new ArrayList<Pin>();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = getReadableDatabase();
			// No ordering is given, so the query leaves row order unspecified.
			cursor = db.query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);
			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				Pin pin = new Pin();
				pin.setTitle(cursor.getString(0));
				// Coordinates are read back as int values from the integer columns.
				pin.setLatitude(cursor.getInt(1));
				pin.setLongitude(cursor.getInt(2));
				pins.add(pin);
				cursor.moveToNext();
			}
			
		} catch (SQLiteException e) {
			// On a SQLite error the pins read so far are returned.
			Log.e("NotesManager", "getAllNotes",e);
		}
		 finally {
			cursor.close();
		}
		return pins;
	}

	public void addPin(Pin pin){
		
		ContentValues cv = new ContentValues();
		cv.put(TITLE_COLUMN, pin.getTitle());
		cv.put(LATITUDE_COLUMN, pin.getLatitude());
		cv.put(LONGITUDE_COLUMN, pin.getLongitude());
		SQLiteDatabase db = getWritableDatabase();
		// Inserts without checking for an existing title, so two pins may share one.
		db.insert(TABLE_NAME, null, cv);
	}
	
	public void dropPin(Pin pin){
		
		SQLiteDatabase db = getWritableDatabase();
		// Deletes every pin with this title, not only the one passed in; coordinates are not
		// compared.
		db.delete(TABLE_NAME, TITLE_COLUMN + "=?", new String[] {String.valueOf(pin.getTitle())});
		
	}
	
}
