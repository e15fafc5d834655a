/*
 * Keeps the app's data in one SQLite file. Every static helper takes the helper instance, opens
 * the database on demand and closes its cursor before returning. The bound band is a single row
 * with id 1, running data is a key/value table where a write replaces the old value, and running
 * history rows are keyed by their timestamp. Reads fall back to a default or an empty item when
 * nothing is stored.
 */
package com.lanratra.ibraceletplus.sport9;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanratra.ibraceletplus.sport9.bean.BleDeviceItem;

/**
 * The app's database: the bound band (one row), key/value running data and the running history.
 */
public class IBraceletplusSQLiteHelper extends SQLiteOpenHelper {

	public IBraceletplusSQLiteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Running data values are TEXT, so callers parse numbers themselves and supply the
		// defaults.
		db.execSQL("CREATE TABLE bledevice (id INTEGER PRIMARY KEY, name TEXT, address TEXT)");
		db.execSQL("CREATE TABLE runningdata (key TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("CREATE TABLE running_history (timestamp TEXT PRIMARY KEY, time TEXT, sport_mode INTEGER,"
				+ " passedsec INTEGER, distance INTEGER, step INTEGER, heat INTEGER, speed INTEGER,"
				+ " finished INTEGER, address TEXT, userid TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every table, losing the bound band, the settings and the
		// history, and then recreates them empty.
		db.execSQL("DROP TABLE IF EXISTS bledevice");
		db.execSQL("DROP TABLE IF EXISTS runningdata");
		db.execSQL("DROP TABLE IF EXISTS running_history");
		onCreate(db);
	}

	/** The bound band; its fields are null while none is bound. */
	public static BleDeviceItem getBleDeviceInfo(IBraceletplusSQLiteHelper helper) {
		// Only row id 1 is read, and setBleDeviceInfo always writes that id, so at most one band
		// is bound.
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT name, address FROM bledevice WHERE id = 1", null);
		try {
			return c.moveToFirst() ? new BleDeviceItem(c.getString(0), c.getString(1)) : new BleDeviceItem(null, null);
		} finally {
			c.close();
		}
	}

	public static void setBleDeviceInfo(IBraceletplusSQLiteHelper helper, String name, String address) {
		ContentValues values = new ContentValues();
		values.put("id", 1);
		values.put("name", name);
		values.put("address", address);
		// CONFLICT_REPLACE on id 1 overwrites the previous band, so binding another band replaces
		// it.
		helper.getWritableDatabase().insertWithOnConflict("bledevice", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static String getRunningData(IBraceletplusSQLiteHelper helper, String key, String defaultValue) {
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT value FROM runningdata WHERE key = ?", new String[] { key });
		try {
			// A key never stored gives defaultValue. A stored value is returned as it is, even if
			// it is not a number.
			return c.moveToFirst() ? c.getString(0) : defaultValue;
		} finally {
			c.close();
		}
	}

	public static void setRunningData(IBraceletplusSQLiteHelper helper, String key, String value) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		// Replace on the key, so the last write wins.
		helper.getWritableDatabase().insertWithOnConflict("runningdata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void insertRunningHistoryKeyinfo(IBraceletplusSQLiteHelper helper, String timestamp, String time,
			int sportMode, long passedsec, int distance, int step, int heat, int speed, int finished,
			String address, String userId) {
		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		values.put("time", time);
		values.put("sport_mode", sportMode);
		values.put("passedsec", passedsec);
		values.put("distance", distance);
		values.put("step", step);
		values.put("heat", heat);
		values.put("speed", speed);
		values.put("finished", finished);
		values.put("address", address);
		values.put("userid", userId);
		// A second row with the same timestamp replaces the first instead of failing.
		helper.getWritableDatabase().insertWithOnConflict("running_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Sum of the counts saved in the running history on the given day ("yyyy-MM-dd"). */
	public static int getRunningHistoryCount(IBraceletplusSQLiteHelper helper, String day) {
		// substr(time, 1, 10) takes the first ten characters, so a row counts only when its time
		// string starts with exactly the given day. TOTAL gives 0.0 when no row matches, and
		// getInt truncates the sum to an int.
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT TOTAL(step) FROM running_history WHERE substr(time, 1, 10) = ?", new String[] { day });
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}
}
