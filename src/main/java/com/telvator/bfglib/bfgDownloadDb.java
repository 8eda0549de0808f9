/*
 * Keeps download records in one SQLite table keyed by url, through a SQLiteOpenHelper that creates
 * the table on first use. Every query and update goes through m_db, so open must be called before
 * any of them, and close releases the helper and clears m_db again. Reads fall back to a default
 * when the url has no row. Writes through setInt change nothing in that case, so a status or size
 * for a url is kept only after insertDownload has added its row.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The downloads bfgDownloadService runs, one row per url: the file it goes to, the component
 * that asked for it, its status (0 running, 1 done, 2 failed, 3 stopped; -1 when the url is
 * unknown), the bytes written so far and whether a stop was requested. The service and
 * bfgManager each open their own bfgDownloadDb on the same database.
 */
public class bfgDownloadDb {
	private static final String DATABASE_NAME = "bfgdownloads.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "downloads";
	private static final String KEY_URL = "url";
	private static final String KEY_FILENAME = "filename";
	private static final String KEY_COMPONENT = "component";
	private static final String KEY_STATUS = "status";
	private static final String KEY_SIZE = "size";
	private static final String KEY_STOP_REQUEST = "stop_request";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// insertDownload sets only url, filename and component, so a new row reads status -1,
			// size 0 and stop request 0 until these are set.
			db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_URL + " TEXT PRIMARY KEY, " + KEY_FILENAME + " TEXT, "
					+ KEY_COMPONENT + " TEXT, " + KEY_STATUS + " INTEGER DEFAULT -1, " + KEY_SIZE + " INTEGER DEFAULT 0, "
					+ KEY_STOP_REQUEST + " INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table with all its rows and creates it again, so
			// downloads that were recorded are forgotten, not migrated.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	private final DatabaseHelper m_helper;
	/**
	 * Null until open and again after close; every query and update dereferences it.
	 */
	private SQLiteDatabase m_db = null;

	public bfgDownloadDb(Context context) {
		m_helper = new DatabaseHelper(context);
	}

	public void open() {
		m_db = m_helper.getWritableDatabase();
	}

	public void close() {
		m_helper.close();
		m_db = null;
	}

	// A url started again begins a fresh row.
	public void insertDownload(String url, String filename, String component) {
		ContentValues values = new ContentValues();
		values.put(KEY_URL, url);
		values.put(KEY_FILENAME, filename);
		values.put(KEY_COMPONENT, component);
		// CONFLICT_REPLACE deletes the row the url already has and inserts a new one, so status,
		// size and stop request return to their column defaults.
		m_db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void removeDownload(String url) {
		m_db.delete(TABLE, KEY_URL + " = ?", new String[] { url });
	}

	public ArrayList<String> getDownloads() {
		ArrayList<String> urls = new ArrayList<String>();
		// No selection, so every url in the table comes back, in no set order; an empty table
		// gives an empty list.
		Cursor c = m_db.query(TABLE, new String[] { KEY_URL }, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				urls.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return urls;
	}

	public String getDownloadComponent(String url) {
		Cursor c = m_db.query(TABLE, new String[] { KEY_COMPONENT }, KEY_URL + " = ?", new String[] { url }, null, null, null);
		try {
			// Null when the url has no row.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public int getDownloadStatus(String url) {
		return getInt(url, KEY_STATUS, -1);
	}

	public void setDownloadStatus(String url, int status) {
		setInt(url, KEY_STATUS, status);
	}

	public void setDownloadSize(String url, int size) {
		setInt(url, KEY_SIZE, size);
	}

	public int getDownloadStopRequest(String url) {
		return getInt(url, KEY_STOP_REQUEST, 0);
	}

	public void setDownloadStopRequest(String url, int stopRequest) {
		setInt(url, KEY_STOP_REQUEST, stopRequest);
	}

	private int getInt(String url, String column, int defaultValue) {
		Cursor c = m_db.query(TABLE, new String[] { column }, KEY_URL + " = ?", new String[] { url }, null, null, null);
		try {
			// The url is the primary key, so at most one row matches. With none, defaultValue is
			// returned: for example, status reads -1 and stop request reads 0 for a url never
			// inserted.
			return c.moveToFirst() ? c.getInt(0) : defaultValue;
		} finally {
			c.close();
		}
	}

	private void setInt(String url, String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// When no row has this url, the update touches nothing and no row is created.
		m_db.update(TABLE, values, KEY_URL + " = ?", new String[] { url });
	}
}
