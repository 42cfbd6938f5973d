/*
 * Maps tapps to UAC groups as (tappid, uacgroupid) pairs, one row per pair, with duplicate inserts
 * ignored. getTappIDs finds which tapps belong to any of a set of groups, and getUACIDs lists the
 * groups of one tapp. Both go through queryIds, which reads the single selected column of each row
 * as an int.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.helpers.Logger;

import java.util.ArrayList;

/*
 * Zuordnung Tapp -> UAC-Gruppe (Gruppe 0 = allgemein, fuer alle sichtbar)
 */
public class DBTapp2UacGroupsManager extends DBBaseManager
{
	public static final String TAPP2UAC_TABLE = "tapp2uacgroups";
	/**
	 * There is no id column; the unique index on the pair is the only key.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TAPP2UAC_TABLE + " (tappid integer, uacgroupid integer)";

	private static DBTapp2UacGroupsManager INSTANCE;

	@Override
	public void onCreateTable(SQLiteDatabase _database)
	{
		Logger.enter();

		_database.execSQL(CREATE_TABLE);
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + TAPP2UAC_TABLE + "_INDEX ON " + TAPP2UAC_TABLE + "(tappid, uacgroupid)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase _database, int _oldVersion)
	{
		// Unlike the other managers, an upgrade keeps existing rows, since the IF NOT EXISTS
		// statements only add the table and index where they are missing.
		Logger.enter();

		// Tabelle gibt es seit Version 42
		onCreateTable(_database);
	}

	public static DBTapp2UacGroupsManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new DBTapp2UacGroupsManager();
		}
		return INSTANCE;
	}

	public void clearInstance()
	{
		INSTANCE = null;
	}

	public synchronized void insert(int _iTappID, int _iUACGroupID)
	{
		ContentValues cv = new ContentValues();
		cv.put("tappid", _iTappID);
		cv.put("uacgroupid", _iUACGroupID);

		open();

		// CONFLICT_IGNORE leaves an existing identical pair as it is.
		if (database == null || !database.isOpen() || database.insertWithOnConflict(TAPP2UAC_TABLE, null, cv, SQLiteDatabase.CONFLICT_IGNORE) == -1)
			Logger.e("Fehler beim Hinzufuegen der Tapp-UAC-Zuordnung!");
	}

	/**
	 * IDs der Tapps, die einer der Gruppen zugeordnet sind
	 */
	public ArrayList<Integer> getTappIDs(ArrayList<Integer> _alUACGroupIDs)
	{
		// Groups [0, 3, 7] give "0,3,7" and so "WHERE uacgroupid IN (0,3,7)"; DISTINCT lists a
		// tapp found in several of them only once.
		StringBuilder sbIds = new StringBuilder();
		for (Integer iGroupID : _alUACGroupIDs)
		{
			if (sbIds.length() > 0)
				sbIds.append(',');
			sbIds.append(iGroupID);
		}
		return queryIds("DISTINCT tappid", "WHERE uacgroupid IN (" + sbIds + ")");
	}

	/**
	 * Gruppen eines Tapps (leere Liste, wenn keine)
	 */
	public ArrayList<Integer> getUACIDs(int _iTappID)
	{
		// The tapp id is an int, so it is concatenated straight into the condition.
		return queryIds("uacgroupid", "WHERE tappid=" + _iTappID);
	}

	public void deleteAll()
	{
		del(TAPP2UAC_TABLE, null);
	}

	private ArrayList<Integer> queryIds(String _strColumn, String _strWhere)
	{
		ArrayList<Integer> retval = new ArrayList<Integer>();
		Cursor cursor = null;
		try
		{
			cursor = getDataset(TAPP2UAC_TABLE, _strColumn, _strWhere, null, false, 0);
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					// Column 0, because each caller selects exactly one column.
					retval.add(cursor.getInt(0));
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			// Errors are only printed, and the ids read so far, possibly none, are returned.
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return retval;
	}
}
