/*
 * Stores ticker entries per tapp: each row is keyed by the pair _id and tappid, and each entry's
 * image URL list is kept as a JSON array string. Entries built from News objects replace an
 * existing row, while a placeholder built from a push is inserted only if no row with that key
 * exists, so it never overwrites synchronized data. Reads go through query, newest
 * creationtimestamp first, with offset and limit for paging, and fillNewsWithCursor maps each row
 * back to a News.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.json.push.JsonPushBaseModel;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;

/*
 * Ticker-Eintraege (Location-Ticker: tappid 0, RSS-Tapps: tappid des Tapps)
 */
public class DBNewsManager extends DBBaseManager
{
	public static final String NEWS_TABLE = "news";
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + NEWS_TABLE + " (" +
			"_id long, " +
			"tappid integer, " +
			"type integer, " +
			"message text, " +
			"caption text, " +
			"description text, " +
			"name text, " +
			"url text, " +
			"creationtimestamp long, " +
			"eventstarttime long, " +
			"albumid long, " +
			"imageposition integer, " +
			"images text" +
			")";

	private static DBNewsManager INSTANCE;

	@Override
	public void onCreateTable(SQLiteDatabase _database)
	{
		Logger.enter();

		_database.execSQL(CREATE_TABLE);
		// Because the index covers the pair, the same _id can appear in different tapps, and
		// CONFLICT_REPLACE and CONFLICT_IGNORE act on that pair.
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + NEWS_TABLE + "_INDEX ON " + NEWS_TABLE + "(_id, tappid)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase _database, int _oldVersion)
	{
		Logger.enter();

		// An upgrade drops every ticker entry and recreates an empty table.
		_database.execSQL("DROP TABLE IF EXISTS " + NEWS_TABLE);
		onCreateTable(_database);
	}

	public static DBNewsManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new DBNewsManager();
		}
		return INSTANCE;
	}

	public void clearInstance()
	{
		INSTANCE = null;
	}

	/**
	 * Speichert einen Eintrag (ersetzt einen vorhandenen mit gleicher ID)
	 */
	public boolean addNews(News _news)
	{
		Logger.enter();

		ContentValues cv = new ContentValues();
		cv.put("_id", _news.getId());
		cv.put("tappid", _news.getTappID());
		cv.put("type", _news.getType());
		cv.put("message", _news.getMessage());
		cv.put("caption", _news.getCaption());
		cv.put("description", _news.getDescription());
		cv.put("name", _news.getName());
		cv.put("url", _news.getUrl());
		cv.put("creationtimestamp", _news.getCreationTimestamp());
		cv.put("eventstarttime", _news.getEventStartTime());
		cv.put("albumid", _news.getAlbumID());
		cv.put("imageposition", _news.getImagePosition());
		cv.put("images", _news.getImageUrlsAsJSON().toString());

		// Replaces a row with the same _id and tappid, so a synchronized entry overwrites a
		// placeholder made from a push.
		return insert(cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Speichert die Nachricht einer News-Push ("1;<NewsID>") als Ticker-Eintrag,
	 * sofern der Eintrag noch nicht vorhanden ist (die naechste Synchronisation liefert ihn vollstaendig)
	 */
	public void addNews(JsonPushBaseModel _pushModel)
	{
		Logger.enter();

		// A null type gives an empty array; "1;42" splits into kind "1" and id "42", and fewer
		// than two parts means there is no id, so nothing is stored. The kind itself is not
		// checked.
		String[] straType = _pushModel.getT() != null ? _pushModel.getT().split(";") : new String[0];
		if (straType.length < 2)
			return;

		long lId;
		try
		{
			lId = Long.parseLong(straType[1]);
		}
		catch (NumberFormatException e)
		{
			Logger.e("Keine News-ID in der Push: " + _pushModel.getT());
			// A non-numeric id is logged and nothing is stored.
			return;
		}

		ContentValues cv = new ContentValues();
		cv.put("_id", lId);
		// Push entries always go to the location ticker (tappid 0) with type 1.
		cv.put("tappid", 0);
		cv.put("type", 1);
		// The text comes from the aps alert, or null when aps is missing.
		cv.put("message", _pushModel.getAps() != null ? _pushModel.getAps().getAlert() : null);
		// UTC-Wanduhrzeit in Sekunden, wie die Zeiten vom Server
		long lNow = System.currentTimeMillis();
		// getOffset includes daylight saving at this instant: with lNow 1000000 ms and an offset
		// of 7200000 ms the stored value is 8200 seconds.
		cv.put("creationtimestamp", (lNow + TimeZone.getDefault().getOffset(lNow)) / 1000);
		cv.put("imageposition", News.eImagePosition.NONE.ordinal());
		// An empty JSON array, not null, so reading the row back yields an empty image list.
		cv.put("images", "[]");

		// CONFLICT_IGNORE keeps an existing entry with this id in tappid 0 untouched.
		insert(cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Synchronized so that open() and the insert of one call are not interleaved with those of
	 * another thread.
	 */
	private synchronized boolean insert(ContentValues _cv, int _iConflictAlgorithm)
	{
		open();

		if (database != null && database.isOpen() && database.insertWithOnConflict(NEWS_TABLE, null, _cv, _iConflictAlgorithm) != -1)
			return true;

		Logger.e("Fehler beim Hinzufuegen der News!");
		return false;
	}

	public News getNews(long _lId)
	{
		Logger.enter();

		// Matches _id in every tapp; if the id exists in several, the one with the newest
		// creationtimestamp is returned.
		ArrayList<News> alNews = query("WHERE _id=" + _lId, 0, 1);
		return alNews.isEmpty() ? null : alNews.get(0);
	}

	/**
	 * Eintraege eines Tapps, neueste zuerst
	 *
	 * @param _iTappID 0 = Location-Ticker
	 * @param _iLimit  0 = alle
	 */
	public ArrayList<News> getNews(int _iTappID, int _iOffset, int _iLimit)
	{
		Logger.enter();

		// Paging example: offset 20 and limit 10 return the 21st to 30th newest entries; an offset
		// with limit 0 becomes "LIMIT -1 OFFSET n", which means no limit.
		return query("WHERE tappid=" + _iTappID, _iOffset, _iLimit);
	}

	public boolean deleteNews(long _lId)
	{
		// Removes the id from every tapp, not just one.
		return del(NEWS_TABLE, "_id=" + _lId);
	}

	public void deleteAll(int _iTappID)
	{
		// Removes only the entries of one tapp, e.g. 0 clears the location ticker.
		del(NEWS_TABLE, "tappid=" + _iTappID);
	}

	public void deleteAll()
	{
		del(NEWS_TABLE, null);
	}

	private ArrayList<News> query(String _strWhere, int _iOffset, int _iLimit)
	{
		ArrayList<News> retval = new ArrayList<News>();
		Cursor cursor = null;
		try
		{
			// Descending order by creation time puts the newest entry first.
			cursor = getDataset(NEWS_TABLE, "*", _strWhere, "creationtimestamp", false, _iOffset, _iLimit);
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					retval.add(fillNewsWithCursor(cursor));
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			// A read or JSON error ends the loop and returns the entries read so far.
			e.printStackTrace();
			Logger.e("Fehler beim Abrufen der News!");
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return retval;
	}

	/**
	 * Declares Exception because parsing the images column as JSONArray can throw; query catches
	 * it.
	 */
	private News fillNewsWithCursor(Cursor _cursor) throws Exception
	{
		News news = new News();

		news.setId(_cursor.getLong(_cursor.getColumnIndex("_id")));
		news.setTappID(_cursor.getInt(_cursor.getColumnIndex("tappid")));
		news.setType(_cursor.getInt(_cursor.getColumnIndex("type")));
		news.setMessage(_cursor.getString(_cursor.getColumnIndex("message")));
		news.setCaption(_cursor.getString(_cursor.getColumnIndex("caption")));
		news.setDescription(_cursor.getString(_cursor.getColumnIndex("description")));
		news.setName(_cursor.getString(_cursor.getColumnIndex("name")));
		news.setUrl(_cursor.getString(_cursor.getColumnIndex("url")));
		news.setCreationTimestamp(_cursor.getLong(_cursor.getColumnIndex("creationtimestamp")));
		news.setEventStartTime(_cursor.getLong(_cursor.getColumnIndex("eventstarttime")));
		news.setAlbumID(_cursor.getLong(_cursor.getColumnIndex("albumid")));
		news.setImagePosition(_cursor.getInt(_cursor.getColumnIndex("imageposition")));

		String strImages = _cursor.getString(_cursor.getColumnIndex("images"));
		// A null or empty images column leaves the News image list untouched.
		if (strImages != null && strImages.length() > 0)
			news.setImageUrls(new JSONArray(strImages));

		return news;
	}
}
