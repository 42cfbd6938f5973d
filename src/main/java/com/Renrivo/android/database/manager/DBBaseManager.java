package com.Renrivo.android.database.manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.database.SQLDatabaseNew;
import com.Renrivo.android.helpers.Logger;

/*
 * Basis aller Tabellen-Manager: oeffnet die gemeinsame Datenbank (SQLDatabaseNew)
 * und bietet einfache Abfragen, Loeschen, Zaehlen und Aktualisieren.
 */
public abstract class DBBaseManager
{
	/**
	 * Shared by all methods of a manager. open() reopens it whenever it is null or closed.
	 */
	protected SQLiteDatabase database = null;

	public DBBaseManager()
	{
	}

	/**
	 * Legt die Tabelle(n) des Managers an
	 */
	public abstract void onCreateTable(SQLiteDatabase _database);

	/**
	 * Passt die Tabelle(n) an eine neue Datenbankversion an
	 */
	public abstract void onUpgrade(SQLiteDatabase _database, int _oldVersion);

	/**
	 * Oeffnet die Datenbank, falls sie nicht schon offen ist
	 */
	public synchronized void open()
	{
		if (database == null || !database.isOpen())
		{
			try
			{
				// On failure database stays null, and every caller checks for that before use.
				database = SQLDatabaseNew.getInstance().getWritableDatabase();
			}
			catch (Exception e)
			{
				Logger.e("Datenbank kann nicht geoeffnet werden: " + e);
				database = null;
			}
		}
	}

	public synchronized void close()
	{
		if (database != null && database.isOpen())
		{
			database.close();
		}
		database = null;
	}

	/**
	 * Fuehrt "SELECT _strColumns FROM _strTable _strWhere ORDER BY ..." aus
	 *
	 * @param _strWhere   vollstaendiger Zusatz inkl. "WHERE" (oder Join-Bedingung "On ..."), darf null sein
	 * @param _strOrderBy Sortierung, darf null sein
	 * @param _bAscending aufsteigend sortieren
	 * @param _iLimit     max. Anzahl Zeilen, 0 = alle
	 * @return Cursor oder null, wenn die Datenbank nicht verfuegbar ist
	 */
	public Cursor getDataset(String _strTable, String _strColumns, String _strWhere, String _strOrderBy, boolean _bAscending, int _iLimit)
	{
		return getDataset(_strTable, _strColumns, _strWhere, _strOrderBy, _bAscending, 0, _iLimit);
	}

	/**
	 * All parts are concatenated without escaping, so table, columns, where clause and order must
	 * already be valid SQL.
	 */
	public Cursor getDataset(String _strTable, String _strColumns, String _strWhere, String _strOrderBy, boolean _bAscending, int _iOffset, int _iLimit)
	{
		open();

		if (database == null || !database.isOpen())
		{
			Logger.e("Datenbank nicht geoeffnet!");
			return null;
		}

		StringBuilder sbQuery = new StringBuilder("SELECT ");
		sbQuery.append(_strColumns).append(" FROM ").append(_strTable);

		if (_strWhere != null && _strWhere.length() > 0)
			sbQuery.append(' ').append(_strWhere);

		if (_strOrderBy != null && _strOrderBy.length() > 0)
			sbQuery.append(" ORDER BY ").append(_strOrderBy).append(_bAscending ? " ASC" : " DESC");

		// SQLite only accepts OFFSET after a LIMIT, and -1 means unlimited. Offset 20 without a
		// limit gives "LIMIT -1 OFFSET 20".
		if (_iLimit > 0 || _iOffset > 0)
			sbQuery.append(" LIMIT ").append(_iLimit > 0 ? _iLimit : -1);

		if (_iOffset > 0)
			sbQuery.append(" OFFSET ").append(_iOffset);

		try
		{
			// Errors return null rather than throwing, so every caller must handle a null cursor.
			return database.rawQuery(sbQuery.toString(), null);
		}
		catch (Exception e)
		{
			Logger.e("Fehler bei der Abfrage \"" + sbQuery + "\": " + e);
			return null;
		}
	}

	/**
	 * Anzahl der Zeilen von "SELECT _strSelect FROM _strTable _strWhere"
	 */
	public int getCount(String _strTable, String _strSelect, String _strWhere, int _iLimit)
	{
		// Counts by fetching rows, so _iLimit caps the answer. With limit 1 the result is only 0
		// or 1.
		Cursor cursor = null;
		try
		{
			cursor = getDataset(_strTable, _strSelect, _strWhere, null, false, _iLimit);
			return cursor != null ? cursor.getCount() : 0;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Loescht Datensaetze
	 *
	 * @param _strWhere Bedingung ohne "WHERE"; null = alle
	 * @return true, wenn mindestens ein Datensatz geloescht wurde
	 */
	public boolean del(String _strTable, String _strWhere)
	{
		open();

		if (database == null || !database.isOpen())
			return false;

		try
		{
			// delete returns the number of affected rows. A null where clause deletes every row.
			return database.delete(_strTable, _strWhere, null) > 0;
		}
		catch (Exception e)
		{
			Logger.e("Fehler beim Loeschen eines Datensatzes! " + e);
			return false;
		}
	}

	/**
	 * Fuehrt "UPDATE _strTable SET _strColumnsAndValues" aus, z.B. "isevent=0 where _id=5"
	 */
	public boolean updateColumn(String _strTable, String _strColumnsAndValues)
	{
		// The clause is appended verbatim and must carry its own WHERE, otherwise every row is
		// updated. Returns true even when no row matched.
		open();

		if (database == null || !database.isOpen())
			return false;

		try
		{
			database.execSQL("UPDATE " + _strTable + " SET " + _strColumnsAndValues);
			return true;
		}
		catch (Exception e)
		{
			Logger.e("Fehler beim Aktualisieren! " + e);
			return false;
		}
	}
}
