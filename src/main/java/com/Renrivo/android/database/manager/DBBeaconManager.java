/*
 * Stores the beacons the app watches for, each with a push text, an action code and an action
 * parameter. Rows are unique on uuid, major and minor, so addBeacon replaces any entry for the
 * same triple. getBeacons returns every row as BeaconModel objects, hasBeacons checks whether at
 * least one exists, and deleteAll empties the table.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.model.BeaconModel;

import java.util.ArrayList;

/*
 * Beacons der Location, auf die die App lauscht
 */
public class DBBeaconManager extends DBBaseManager
{
	public static final String BEACON_TABLE = "beacons";
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + BEACON_TABLE + " (" +
			"_id long, " +
			"uuid text, " +
			"major integer, " +
			"minor integer, " +
			"pushmessage text, " +
			"action integer, " +
			"actionparameter text" +
			")";

	private static DBBeaconManager INSTANCE;

	@Override
	public void onCreateTable(SQLiteDatabase _database)
	{
		Logger.enter();

		_database.execSQL(CREATE_TABLE);
		// Uniqueness is on the triple, not on _id: two beacons with the same uuid, major and minor
		// but different ids leave only the one written last.
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + BEACON_TABLE + "_INDEX ON " + BEACON_TABLE + "(uuid, major, minor)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase _database, int _oldVersion)
	{
		Logger.enter();

		// An upgrade drops every stored beacon and recreates an empty table.
		_database.execSQL("DROP TABLE IF EXISTS " + BEACON_TABLE);
		onCreateTable(_database);
	}

	public static DBBeaconManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new DBBeaconManager();
		}
		return INSTANCE;
	}

	public void clearInstance()
	{
		INSTANCE = null;
	}

	public synchronized boolean addBeacon(BeaconModel _beacon)
	{
		Logger.enter();

		ContentValues cv = new ContentValues();
		cv.put("_id", _beacon.getId());
		cv.put("uuid", _beacon.getUUID());
		cv.put("major", _beacon.getMajor());
		cv.put("minor", _beacon.getMinor());
		cv.put("pushmessage", _beacon.getPushMessage());
		cv.put("action", _beacon.getAction());
		cv.put("actionparameter", _beacon.getActionParameter());

		open();

		// The guards cover a failed open(); CONFLICT_REPLACE overwrites the row with the same
		// triple, and -1 means failure.
		if (database != null && database.isOpen() && database.insertWithOnConflict(BEACON_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1)
			return true;

		Logger.e("Fehler beim Hinzufuegen des Beacons!");
		return false;
	}

	/**
	 * Alle Beacons (leere Liste, wenn keine vorhanden)
	 */
	public ArrayList<BeaconModel> getBeacons()
	{
		Logger.enter();

		ArrayList<BeaconModel> retval = new ArrayList<BeaconModel>();
		Cursor cursor = null;
		try
		{
			// No condition and no ORDER BY, so rows come back in whatever order SQLite returns
			// them.
			cursor = getDataset(BEACON_TABLE, "*", null, null, false, 0);
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					BeaconModel beacon = new BeaconModel();
					beacon.setId(cursor.getLong(cursor.getColumnIndex("_id")));
					beacon.setUUID(cursor.getString(cursor.getColumnIndex("uuid")));
					beacon.setMajor(cursor.getInt(cursor.getColumnIndex("major")));
					beacon.setMinor(cursor.getInt(cursor.getColumnIndex("minor")));
					beacon.setPushMessage(cursor.getString(cursor.getColumnIndex("pushmessage")));
					beacon.setAction(cursor.getInt(cursor.getColumnIndex("action")));
					beacon.setActionParameter(cursor.getString(cursor.getColumnIndex("actionparameter")));
					retval.add(beacon);
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			// A read error ends the loop and returns the beacons read so far.
			e.printStackTrace();
			Logger.e("Fehler beim Abrufen der Beacons!");
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return retval;
	}

	public boolean hasBeacons()
	{
		// Limit 1 keeps the count at 0 or 1, so no more than one row is read.
		return getCount(BEACON_TABLE, "uuid", null, 1) > 0;
	}

	public void deleteAll()
	{
		del(BEACON_TABLE, null);
	}
}
