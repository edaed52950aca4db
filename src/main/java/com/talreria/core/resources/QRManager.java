/*
 * Keeps a history of QR items in a local SQLite table, one row per item with its type, content and
 * creation time, through one shared instance. addItem stores the creation Date as milliseconds
 * since the epoch and getAllQRItems turns that number back into a Date, so both sides must keep
 * that unit. clearQRItems empties the table.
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
import com.talreria.core.model.QRItem;

import java.util.ArrayList;
import java.util.Date;

public class QRManager extends SQLiteOpenHelper {

	private static QRManager INSTANCE;
	
	private static final String DB_NAME = "QRs.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "QR";

	
	private static final String TYPE_COLUMN = "type";
	private static final String CONTENT_COLUMN = "content";
	private static final String CREATED_COLUMN = "created";

	private static final String DB_CREATE_SQL = "create table " + TABLE_NAME +"("+TYPE_COLUMN+" text, "+CONTENT_COLUMN+" text, "+CREATED_COLUMN+" long)";
	
	private static String[] ALL_COLUMNS = {TYPE_COLUMN, CONTENT_COLUMN, CREATED_COLUMN};
	
	public static QRManager getInstance() {
		
		if (INSTANCE == null) {
			INSTANCE = new QRManager(App.getAppContext());
		}
		return INSTANCE;
	}
	
	private QRManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase oldDb, int oldVersion, int newVersion) {
		
	}
	
	public ArrayList<QRItem> getAllQRItems(){
		
		ArrayList<QRItem> qritems = new ArrayList<QRItem>();
		
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = getReadableDatabase();
			// No ordering is given, so items come back in whatever order SQLite returns them.
			cursor = db.query(TABLE_NAME,
					ALL_COLUMNS, null, null, null, null, null);
			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				QRItem qi = new QRItem();
				qi.setType(cursor.getString(0));
				qi.setContent(cursor.getString(1));
				// The stored millisecond count is rebuilt into a Date; for example, 0 becomes the
				// start of the epoch.
				qi.setCreated(new Date(cursor.getLong(2)));
				qritems.add(qi);
				cursor.moveToNext();
			}
			
		} catch (SQLiteException e) {
			// On a SQLite error the items read so far are returned, and the cursor is still
			// closed.
			Log.e("QRManager", "getAllQRItems",e);
		}
		 finally {
			if (cursor != null) cursor.close();
		}
		return qritems;
	}
	
	public void addItem(QRItem item){
		ContentValues cv = new ContentValues();
		cv.put(TYPE_COLUMN, item.getType());
		cv.put(CONTENT_COLUMN, item.getContent());
		// getCreated must not return null here, since getTime is called on it; the Date is stored
		// as its millisecond value.
		cv.put(CREATED_COLUMN, item.getCreated().getTime());
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_NAME, null, cv);
	}
	
	public void clearQRItems() {
		SQLiteDatabase db = getWritableDatabase();
		// An empty where clause makes SQLiteDatabase.delete remove every row.
		db.delete(TABLE_NAME, "", null);

	}

}
