/*
 * Logs each sighting of a beacon as its own row with an autoincrement _id and the time in epoch
 * seconds. addBeacon first looks up the newest earlier row for the same uuid, major and minor,
 * then inserts the new sighting, and returns the earlier row so the caller can see when the beacon
 * was last found. getBeacons reads every row after a given _id, oldest first, so a caller can
 * fetch just the new rows by passing the last id it has seen.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.model.BeaconModel;

import java.util.ArrayList;

/*
 * Verlauf der gefundenen Beacons: eine Zeile je Fund, lastfound in Sekunden
 */
public class DBBeaconHistoryManager extends DBBaseManager
{
	public static final String BEACON_HISTORY_TABLE = "beaconhistory";
	/**
	 * AUTOINCREMENT gives every sighting a new, rising _id, which both the newest-first lookup and
	 * the after-id query rely on.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + BEACON_HISTORY_TABLE + " (" +
			"_id integer primary key autoincrement, " +
			"uuid text, " +
			"major integer, " +
			"minor integer, " +
			"lastfound long" +
			")";

	private static DBBeaconHistoryManager INSTANCE;

	@Override
	public void onCreateTable(SQLiteDatabase _database)
	{
		Logger.enter();

		_database.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase _database, int _oldVersion)
	{
		Logger.enter();

		// An upgrade throws away the whole history.
		_database.execSQL("DROP TABLE IF EXISTS " + BEACON_HISTORY_TABLE);
		onCreateTable(_database);
	}

	public static DBBeaconHistoryManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new DBBeaconHistoryManager();
		}
		return INSTANCE;
	}

	public void clearInstance()
	{
		INSTANCE = null;
	}

	/**
	 * Vermerkt den Fund eines Beacons (jetzt) im Verlauf
	 *
	 * @return der vorherige Fund dieses Beacons oder null, wenn er noch nie gefunden wurde
	 */
	public synchronized BeaconModel addBeacon(BeaconModel _beacon)
	{
		Logger.enter();

		// The lookup has to run before the insert, or it would find the row about to be written;
		// ordering by _id descending with limit 1 yields the latest sighting, the UUID is escaped
		// and compared case-insensitively, and major and minor are ints.
		ArrayList<BeaconModel> alLast = query("WHERE uuid=" + DatabaseUtils.sqlEscapeString(String.valueOf(_beacon.getUUID()))
				+ " COLLATE NOCASE AND major=" + _beacon.getMajor() + " AND minor=" + _beacon.getMinor(), "_id", false, 1);

		ContentValues cv = new ContentValues();
		cv.put("uuid", _beacon.getUUID());
		cv.put("major", _beacon.getMajor());
		cv.put("minor", _beacon.getMinor());
		// Integer division gives whole seconds, e.g. 3500 ms is stored as 3.
		cv.put("lastfound", System.currentTimeMillis() / 1000);

		open();

		// A failed insert is only logged; the earlier sighting is still returned.
		if (database == null || !database.isOpen() || database.insert(BEACON_HISTORY_TABLE, null, cv) == -1)
			Logger.e("Fehler beim Hinzufuegen des Beacons in den Verlauf!");

		return alLast.isEmpty() ? null : alLast.get(0);
	}

	/**
	 * Funde nach dem Eintrag _iDBID (-1 = alle), aelteste zuerst
	 */
	public ArrayList<BeaconModel> getBeacons(int _iDBID)
	{
		Logger.enter();

		// With -1 every row matches, since autoincrement ids start at 1, and passing the largest
		// id already seen returns only newer sightings.
		return query("WHERE _id>" + _iDBID, "_id", true, 0);
	}

	private ArrayList<BeaconModel> query(String _strWhere, String _strOrderBy, boolean _bAscending, int _iLimit)
	{
		ArrayList<BeaconModel> retval = new ArrayList<BeaconModel>();
		Cursor cursor = null;
		try
		{
			// A limit of 0 adds no LIMIT clause, so all matching rows are read.
			cursor = getDataset(BEACON_HISTORY_TABLE, "*", _strWhere, _strOrderBy, _bAscending, _iLimit);
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					BeaconModel beacon = new BeaconModel();
					beacon.setId(cursor.getLong(cursor.getColumnIndex("_id")));
					beacon.setUUID(cursor.getString(cursor.getColumnIndex("uuid")));
					beacon.setMajor(cursor.getInt(cursor.getColumnIndex("major")));
					beacon.setMinor(cursor.getInt(cursor.getColumnIndex("minor")));
					beacon.setLastFound(cursor.getLong(cursor.getColumnIndex("lastfound")));
					retval.add(beacon);
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			// A read error ends the loop and returns the rows collected so far.
			e.printStackTrace();
			Logger.e("Fehler beim Abrufen des Beacon-Verlaufs!");
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return retval;
	}
}
