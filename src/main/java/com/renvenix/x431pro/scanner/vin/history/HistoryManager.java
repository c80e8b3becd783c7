/*
 * Stores scan history in a SQLite table, one row per scan. Adding a scan inserts a row, and the
 * details method rewrites the text fields of an existing row. Reads go through one query helper
 * that always sorts newest first and builds HistoryItem objects from fixed column positions.
 * trimHistory must be called to cap the table; inserting alone never removes rows.
 */
package com.renvenix.x431pro.scanner.vin.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvenix.x431pro.scanner.vin.result.ResultHandler;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the scanned VINs in SQLite, newest first.
 */
public final class HistoryManager {

	/**
	 * Enforced only by trimHistory.
	 */
	private static final int MAX_ITEMS = 100;

	private static final String TABLE_NAME = "history";
	private static final String ID_COL = "id";
	private static final String TEXT_COL = "text";
	private static final String DISPLAY_COL = "display";
	private static final String TIMESTAMP_COL = "timestamp";
	private static final String JPEG_COL = "jpeg";
	/**
	 * The order matters: query reads the columns by position, 0 = id through 4 = jpeg.
	 */
	private static final String[] COLUMNS = { ID_COL, TEXT_COL, DISPLAY_COL, TIMESTAMP_COL, JPEG_COL };
	/**
	 * Rows with equal timestamps fall back to id, so the later insert sorts first.
	 */
	private static final String NEWEST_FIRST = TIMESTAMP_COL + " DESC, " + ID_COL + " DESC";

	private final DBHelper helper;

	public HistoryManager(Activity activity) {
		helper = new DBHelper(activity);
	}

	/**
	 * @return the new row's id
	 */
	public long addHistoryItem(Result result, ResultHandler handler, byte[] jpegBytes) {
		ContentValues values = new ContentValues();
		values.put(TEXT_COL, result.getText());
		values.put(DISPLAY_COL, handler.getDisplayContents());
		values.put(TIMESTAMP_COL, result.getTimestamp());
		// A null array is stored as SQL NULL and reads back as a null thumbnail.
		values.put(JPEG_COL, jpegBytes);
		// SQLiteDatabase.insert returns -1 when the insert fails.
		return helper.getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	public void addHistoryItemDetails(long itemID, String itemText, String itemDisplay, long timestamp) {
		ContentValues values = new ContentValues();
		values.put(TEXT_COL, itemText);
		values.put(DISPLAY_COL, itemDisplay);
		values.put(TIMESTAMP_COL, timestamp);
		// Leaves the thumbnail untouched; an id with no row updates nothing.
		helper.getWritableDatabase().update(TABLE_NAME, values, ID_COL + "=?",
				new String[] { String.valueOf(itemID) });
	}

	/**
	 * @return the row with that id, or null when there is none
	 */
	public HistoryItem buildHistoryItem(long itemID) {
		// The id is the primary key, so at most one row matches.
		List<HistoryItem> items = query(ID_COL + "=?", new String[] { String.valueOf(itemID) });
		return items.isEmpty() ? null : items.get(0);
	}

	public List<HistoryItem> buildHistoryItems() {
		return query(null, null);
	}

	/**
	 * Deletes all but the newest MAX_ITEMS rows.
	 */
	public void trimHistory() {
		// With 105 rows, the subquery keeps the 100 newest ids and 5 rows are deleted; with 100 or
		// fewer, nothing is deleted.
		helper.getWritableDatabase().execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + ID_COL + " NOT IN (SELECT "
				+ ID_COL + " FROM " + TABLE_NAME + " ORDER BY " + NEWEST_FIRST + " LIMIT ?)",
				new Object[] { MAX_ITEMS });
	}

	private List<HistoryItem> query(String selection, String[] selectionArgs) {
		List<HistoryItem> items = new ArrayList<HistoryItem>();
		Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, COLUMNS, selection, selectionArgs, null,
				null, NEWEST_FIRST);
		try {
			while (cursor.moveToNext()) {
				// Only the text and timestamp are rebuilt; the raw bytes, result points and format
				// are not stored, so they are null.
				Result result = new Result(cursor.getString(1), null, null, null, cursor.getLong(3));
				items.add(new HistoryItem(cursor.getLong(0), result, cursor.getString(2), cursor.getBlob(4)));
			}
		} finally {
			cursor.close();
		}
		return items;
	}

	private static final class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			// Version 1; raising it makes onUpgrade run on existing databases.
			super(context, "vin_history.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT keeps ids from being reused after rows are trimmed.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ TEXT_COL + " TEXT, " + DISPLAY_COL + " TEXT, " + TIMESTAMP_COL + " INTEGER, " + JPEG_COL
					+ " BLOB)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops the table, so every stored scan is lost.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
