/*
 * Stores notifications in a local SQLite table and maps rows to and from Notification objects
 * through one shared helper instance. SQLiteOpenHelper runs onCreate to build the table the first
 * time the database is opened. saveNotification packs the summary and content-list flag into one
 * text column joined by a tilde, and getAllNotifications splits them apart again, so the two must
 * agree on that format. The id column has no uniqueness constraint, so updates and deletes by id
 * touch every row that shares it.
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
import com.talreria.core.model.Notification;

import java.util.ArrayList;

public class NotificationManager extends SQLiteOpenHelper {

	private static String TAG = NotificationManager.class.getName();
	private static NotificationManager INSTANCE;
	
	private static final String DB_NAME = "Notifications.db";
	private static final int DB_VERSION = 2;
	private static final String TABLE_NAME = "Notification";
	
	private static final String ID_COLUMN = "id";
	private static final String TITLE_COLUMN = "title";
	private static final String SUMMARY_COLUMN = "summary";
	private static final String READ_COLUMN = "read";
	private static final String TIMESTAMP_COLUMN = "timestamp";

	private static final String DB_CREATE_SQL = "create table " + TABLE_NAME +"(" + ID_COLUMN + " text, " + TITLE_COLUMN + " text, " + SUMMARY_COLUMN + " text, " +  READ_COLUMN + " int, " + TIMESTAMP_COLUMN + " text)";
	private static String[] ALL_COLUMNS = {ID_COLUMN, TITLE_COLUMN, SUMMARY_COLUMN, READ_COLUMN, TIMESTAMP_COLUMN};
	
	private static final String DB_SELECT_UNREAD_COUNT_SQL = "select count(*) from " + TABLE_NAME + " where "+ READ_COLUMN + "=0";
	private static final String DB_UPDATE_READ_MESSAGE = "update table " + TABLE_NAME + " set "+ READ_COLUMN + "=1 where "+ ID_COLUMN + "=";
	
	/**
	 * Builds the instance from the application context on the first call; later calls return that
	 * same instance, so all callers share one helper.
	 */
	public static NotificationManager getInstance() {
		
		if (INSTANCE == null) {
			INSTANCE = new NotificationManager(App.getAppContext());
		}
		return INSTANCE;
	}
	
	private NotificationManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("TAG", "NMMANAGER onCreate");
		db.execSQL(DB_CREATE_SQL);
		Log.i("TAG", "NMMANAGER onCreate "+DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade"+oldVersion+", "+newVersion);
	}
	
	/**
	 * count(*) always yields exactly one row, so reading column 0 of the first row gives the
	 * number of rows whose read flag is 0, or 0 on an empty table.
	 */
	public int getUnreadCount(){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor= db.rawQuery(DB_SELECT_UNREAD_COUNT_SQL, null);
		cursor.moveToFirst();
		int count=cursor.getInt(0);
		
		cursor.close();
		return count;
	}
	
	/**
	 * Marks every row whose id equals pId as read; an id with no matching row changes nothing.
	 */
	public void updateReadMessage(String pId){
		ContentValues updateValues = new ContentValues();
		updateValues.put(READ_COLUMN, 1);
		
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_NAME, updateValues, ID_COLUMN + "=?", new String[] {String.valueOf(pId)});
	}
	
	public ArrayList<Notification> getAllNotifications(){
		
		ArrayList<Notification> notifications = new ArrayList<Notification>();
		
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = getReadableDatabase();
			// Rows come back sorted by the timestamp column, compared as text because the column
			// is declared text.
			cursor = db.query(TABLE_NAME,
					ALL_COLUMNS, null, null, null, null, TIMESTAMP_COLUMN);
			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				Notification notification = new Notification();
				notification.setId(cursor.getString(0));
				notification.setTitle(cursor.getString(1));
				// the summary column holds "<summary>~<contentList>"
				if(cursor.getString(2).contains("~")){
					// Splits at the first tilde: "Hello~true" gives summary "Hello" and a
					// content-list flag of true; Boolean.parseBoolean yields false for anything
					// but "true" in any case.
					notification.setSummary(cursor.getString(2).substring(0,cursor.getString(2).indexOf("~")));
					notification.setContentList(Boolean.parseBoolean((cursor.getString(2).substring(cursor.getString(2).indexOf("~")+1))));
				}else{
					// A row without a tilde keeps its whole text as the summary, and its flag
					// defaults to false.
					notification.setSummary(cursor.getString(2));
					notification.setContentList(false);
				}

				// Any nonzero read value counts as read.
				if (cursor.getInt(3)==0){
					notification.setRead(false);
				}else{
					notification.setRead(true);
				}
				notification.setTimestamp(cursor.getString(4));
				notifications.add(notification);
				cursor.moveToNext();
			}
		} catch (SQLiteException e) {
			// On a SQLite error the rows read so far are still returned, and the finally block
			// closes the cursor either way.
			Log.e("NotificationManager", "getAllNotifications",e);
		}
		 finally {
			if (cursor != null) cursor.close();
		}
		return notifications;
	}
	
	public void saveNotification(Notification notification) {
		Log.i(TAG, "saveNotification trying");
		ContentValues cv = new ContentValues();
		cv.put(ID_COLUMN, notification.getId());
		cv.put(TITLE_COLUMN, notification.getTitle());
		// Joins summary and flag with a tilde, e.g. "Hello" with false becomes "Hello~false", the
		// format getAllNotifications splits apart.
		cv.put(SUMMARY_COLUMN, notification.getSummary()+"~"+notification.isContentList());
		if (notification.isRead()){
			cv.put(READ_COLUMN, 1);
		}else{
			cv.put(READ_COLUMN, 0);
		}
		cv.put(TIMESTAMP_COLUMN, notification.getTimestamp());
		SQLiteDatabase db = getWritableDatabase();
		// Inserts without checking for an existing id, so saving the same notification twice
		// leaves two rows.
		db.insert(TABLE_NAME, null, cv);
		
		Log.i(TAG, "saveNotification saved");
	}
	
	public void removeNotification(String id){
		SQLiteDatabase db = getWritableDatabase();
		// Deletes every row carrying this id.
		db.delete(TABLE_NAME, ID_COLUMN + "=?", new String[] {String.valueOf(id)});
	}
	
	

	
}
