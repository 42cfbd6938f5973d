/*
 * Stores photo albums in the shared SQLite database through the DBBaseManager helpers. addAlbum
 * writes one row per album id, replacing an existing one, and stores the album's image URL list as
 * a JSON array string. query rebuilds Album objects from the rows, ordered by sortid ascending,
 * and the two getAlbum lookups and getAlbums are all built on it. getInstance creates the manager
 * lazily, and clearInstance drops it so the next call builds a new one.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.model.Album;

import java.util.ArrayList;

import org.json.JSONArray;

/*
 * Fotoalben (die Bild-URLs eines Albums als JSON-Array in "images")
 */
public class DBAlbumsManager extends DBBaseManager
{
	public static final String ALBUM_TABLE = "albums";
	/**
	 * _id is not a primary key; it is the unique index made in onCreateTable that lets a second
	 * insert with the same id replace the row.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + ALBUM_TABLE + " (" +
			"_id long, " +
			"name text, " +
			"description text, " +
			"imageurl text, " +
			"sortid integer, " +
			"timestamp long, " +
			"images text" +
			")";

	private static DBAlbumsManager INSTANCE;

	@Override
	public void onCreateTable(SQLiteDatabase _database)
	{
		Logger.enter();

		_database.execSQL(CREATE_TABLE);
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + ALBUM_TABLE + "_INDEX ON " + ALBUM_TABLE + "(_id)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase _database, int _oldVersion)
	{
		Logger.enter();

		// Every upgrade, whatever _oldVersion is, drops all stored albums and recreates an empty
		// table.
		_database.execSQL("DROP TABLE IF EXISTS " + ALBUM_TABLE);
		onCreateTable(_database);
	}

	public static DBAlbumsManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new DBAlbumsManager();
		}
		return INSTANCE;
	}

	public void clearInstance()
	{
		INSTANCE = null;
	}

	public synchronized boolean addAlbum(Album _album)
	{
		Logger.enter();

		ContentValues cv = new ContentValues();
		cv.put("_id", _album.getId());
		cv.put("name", _album.getName());
		cv.put("description", _album.getDescription());
		cv.put("imageurl", _album.getImageURL());
		cv.put("sortid", _album.getSortId());
		cv.put("timestamp", _album.getTimestamp());
		cv.put("images", _album.getImageUrlsAsJSON().toString());

		open();

		// open() may leave database null when opening fails, hence the guards; CONFLICT_REPLACE
		// removes the row with the same _id before inserting, and -1 means the insert failed.
		if (database != null && database.isOpen() && database.insertWithOnConflict(ALBUM_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1)
			return true;

		Logger.e("Fehler beim Hinzufuegen des Albums!");
		return false;
	}

	public Album getAlbum(long _lId)
	{
		// The id is a long, so it is concatenated straight into the condition; with no match the
		// result is null.
		ArrayList<Album> alAlbums = query("WHERE _id=" + _lId);
		return alAlbums.isEmpty() ? null : alAlbums.get(0);
	}

	/**
	 * Album mit diesem Namen (ohne Beachtung der Gross-/Kleinschreibung)
	 */
	public Album getAlbum(String _strName)
	{
		// The name is escaped and quoted; String.valueOf turns a null name into the text "null",
		// so no exception is thrown, and if several albums match, the one with the lowest sortid
		// wins.
		ArrayList<Album> alAlbums = query("WHERE name=" + DatabaseUtils.sqlEscapeString(String.valueOf(_strName)) + " COLLATE NOCASE");
		return alAlbums.isEmpty() ? null : alAlbums.get(0);
	}

	/**
	 * Alle Alben nach sortid
	 */
	public ArrayList<Album> getAlbums()
	{
		return query(null);
	}

	public void deleteAll()
	{
		// A null condition makes del remove every row.
		del(ALBUM_TABLE, null);
	}

	private ArrayList<Album> query(String _strWhere)
	{
		Logger.enter();

		ArrayList<Album> retval = new ArrayList<Album>();
		Cursor cursor = null;
		try
		{
			// getDataset returns null when the database cannot be opened, and the caller then gets
			// an empty list.
			cursor = getDataset(ALBUM_TABLE, "*", _strWhere, "sortid", true, 0);
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					Album album = new Album();
					album.setId(cursor.getLong(cursor.getColumnIndex("_id")));
					album.setName(cursor.getString(cursor.getColumnIndex("name")));
					album.setDescription(cursor.getString(cursor.getColumnIndex("description")));
					album.setImageURL(cursor.getString(cursor.getColumnIndex("imageurl")));
					album.setSortId(cursor.getInt(cursor.getColumnIndex("sortid")));
					album.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
					String strImages = cursor.getString(cursor.getColumnIndex("images"));
					// A null or empty images column leaves the album's URL list untouched; invalid
					// JSON throws, which ends the loop below and returns the albums read so far.
					if (strImages != null && strImages.length() > 0)
						album.setImageUrls(new JSONArray(strImages));
					retval.add(album);
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.e("Fehler beim Abrufen der Alben!");
		}
		finally
		{
			// The cursor is closed on every path, including after a parse error.
			if (cursor != null)
				cursor.close();
		}
		return retval;
	}
}
