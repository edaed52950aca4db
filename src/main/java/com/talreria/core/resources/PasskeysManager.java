/*
 * Keeps passkey strings in a local SQLite table with hidden and swappable flags, and exposes them
 * through one shared instance. getAllPasskeys fills an in-memory list the first time it succeeds
 * and returns that same list until savePasskey, removePasskey or removeSwappablePasskey clears it,
 * so each of these write methods resets the cache before touching the table. savePasskey derives
 * the flags from markers inside the key string, and getVisiblePasskeys filters on both the stored
 * flag and the key text.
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
import com.talreria.core.model.Passkey;

import java.util.ArrayList;
import java.util.List;

public class PasskeysManager extends SQLiteOpenHelper {

	private static PasskeysManager INSTANCE;
	
	private static final String DB_NAME = "Passkeys.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "Passkeys";
	
	private static final String HIDDEN_COLUMN = "hidden";
	private static final String KEY_COLUMN = "key";
	private static final String SWAPPABLE_COLUMN = "swap";

	private static final String DB_CREATE_SQL = "create table " + TABLE_NAME +"(" + KEY_COLUMN + " text, " + HIDDEN_COLUMN + " integer, " + SWAPPABLE_COLUMN + " integer)";
	
	/**
	 * Holds the last full read; null means the next getAllPasskeys call queries the table. Callers
	 * receive this list object itself.
	 */
	private List<Passkey> allPasskeysCache = null;
	
	public static PasskeysManager getInstance() {
		
		if (INSTANCE == null) {
			INSTANCE = new PasskeysManager(App.getAppContext());
		}
		return INSTANCE;
	}
	
	private PasskeysManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase oldDb, int oldVersion, int newVersion) {
		
	}
	
	public List<Passkey> getAllPasskeys(){
		
		if (allPasskeysCache!=null){
			return allPasskeysCache;
		}
		
		List<Passkey> passkeys = new ArrayList<Passkey>();
		
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.query(TABLE_NAME,
					new String[] {KEY_COLUMN}, null, null, null, null, null);
			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				Passkey passkey = new Passkey();
				passkey.setKey(cursor.getString(0));
				passkeys.add(passkey);
				cursor.moveToNext();
			}
			
			// Cached only after the loop finishes without error, so a failed read is retried on
			// the next call; only the key column is read, so hidden and swappable stay as a new
			// Passkey has them.
			allPasskeysCache = passkeys;
		} catch (SQLiteException e) {
			Log.e("PasskeysManager", "getAllPasskeys",e);
		}
		 finally {
			if (cursor != null) cursor.close();
		}
		return passkeys;
	}

	public List<Passkey> getVisiblePasskeys(){
		
		List<Passkey> passkeys = new ArrayList<Passkey>();
		
		Cursor cursor = null;

		try {
			SQLiteDatabase db = getReadableDatabase();
			// Excludes rows stored with hidden set and any key beginning with "hidden"; SQLite
			// LIKE ignores ASCII case, so "Hidden..." is excluded too. This list is never cached.
			cursor = db.query(TABLE_NAME,
					new String[] {KEY_COLUMN}, "hidden=0 and not (key like 'hidden%')", null, null, null, null);

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				Passkey passkey = new Passkey();
				passkey.setKey(cursor.getString(0));
				passkeys.add(passkey);
				cursor.moveToNext();
			}

		} catch (SQLiteException e) {
			Log.e("PasskeysManager", "getAllPasskeys",e);
		}
		finally {
			if (cursor != null) cursor.close();
		}
		return passkeys;
	}

	public void savePasskey(Passkey passkey) {
	
		// Clears the cache first so the next getAllPasskeys call sees the new row.
		allPasskeysCache = null;
		
		ContentValues cv = new ContentValues();
		String keyWithOptions = passkey.getKey();
		
		cv.put(KEY_COLUMN, keyWithOptions);
		
		// a "||" separator marks a swappable key; "hidden" before it also hides it
		int swapSeparatorPosition = keyWithOptions.indexOf("||");
		// For "hidden-a||b" the text before "||" contains "hidden", so the key becomes hidden and
		// swappable; "a||b" is only swappable. The flags are set on the caller's Passkey, and the
		// full string, options included, is stored.
		if (swapSeparatorPosition>=0) {
			if (keyWithOptions.substring(0, swapSeparatorPosition).contains("hidden"))
				passkey.setHidden(true);
			passkey.setSwappable(true);
		}
		
		// Deleting earlier swap=1 rows before the insert leaves this key as the only swappable
		// row.
		if (passkey.isSwappable()) {
			removeSwappablePasskey();
		}
		
		// Boolean values are bound as 1 or 0, which is what the swap=1 filter in
		// removeSwappablePasskey matches.
		cv.put(HIDDEN_COLUMN, passkey.isHidden());
		cv.put(SWAPPABLE_COLUMN, passkey.isSwappable());
		
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_NAME, null, cv);
	}

	public boolean havePasskey(String key){
		Cursor cursor = null;
		boolean noPass = false;
		
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.query(TABLE_NAME,
					new String[] {KEY_COLUMN}, KEY_COLUMN + "=?", new String[] {String.valueOf(key)}, null, null, null);
			
			cursor.moveToFirst();
			// An empty result leaves the cursor after the last row, so noPass is true and the
			// method returns false.
			noPass = cursor.isAfterLast();
			
		} catch (SQLiteException e) {
			// After a SQLite error noPass stays false, so the method returns true.
			Log.e("Passkeys Manager", "havePasskey",e);
		}
		 finally {
			if (cursor != null) cursor.close();
		}
		return !noPass;
	}
	
	
	public void removePasskey(Passkey passkey){
		
		allPasskeysCache = null;
		
		SQLiteDatabase db = getWritableDatabase();
		// Deletes every row whose stored key equals the full key string, options included.
		db.delete(TABLE_NAME, KEY_COLUMN + "=?", new String[] {String.valueOf(passkey.getKey())});
	}
	
	public void removeSwappablePasskey() {
		
		allPasskeysCache = null;
		
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, SWAPPABLE_COLUMN + "=1", null);
	}
	
	
}
