/*
 * Writes image records (server path, timestamp, download flag) into the images table it shares
 * with DBArticleManager, which also does the reading, so getImage just delegates. addImage keeps
 * the downloaded flag only when the stored record still matches the new one, so any change resets
 * it to 0. setDownloaded updates the flag for a single id.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.model.ArticleImage;

/*
 * Bilder der Artikel und Artikelbereiche (Tabelle "images", gelesen von DBArticleManager.getImage)
 */
public class DBImageManager extends DBBaseManager
{
	/**
	 * Same table name as DBArticleManager, so both managers work on the same rows.
	 */
	public static final String IMAGE_TABLE = DBArticleManager.IMAGE_TABLE;

	private static DBImageManager INSTANCE;

	@Override
	public void onCreateTable(SQLiteDatabase _database)
	{
		Logger.enter();

		// The unique index on _id is what makes CONFLICT_REPLACE in addImage overwrite the
		// existing record.
		_database.execSQL("CREATE TABLE IF NOT EXISTS " + IMAGE_TABLE + " (_id long, serverimagepath text, timestamp integer, downloaded integer)");
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + IMAGE_TABLE + "_INDEX ON " + IMAGE_TABLE + "(_id)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase _database, int _oldVersion)
	{
		Logger.enter();

		// An upgrade drops all image records, including their download flags.
		_database.execSQL("DROP TABLE IF EXISTS " + IMAGE_TABLE);
		onCreateTable(_database);
	}

	public static DBImageManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new DBImageManager();
		}
		return INSTANCE;
	}

	public void clearInstance()
	{
		INSTANCE = null;
	}

	/**
	 * Speichert ein Bild; hat sich der Zeitstempel nicht geaendert, bleibt der Download-Status erhalten
	 */
	public synchronized boolean addImage(ArticleImage _image)
	{
		Logger.enter();

		ArticleImage oldImage = DBArticleManager.getInstance().getImage(_image.getImageId());
		// The flag is kept only when the old row was downloaded and both its timestamp and server
		// path are unchanged; e.g. the same path with the timestamp going from 5 to 6 stores 0.
		boolean bDownloaded = oldImage != null && oldImage.isDownloaded() && oldImage.getTimeStamp() == _image.getTimeStamp()
				&& oldImage.getServerImagePath() != null && oldImage.getServerImagePath().equals(_image.getServerImagePath());

		ContentValues cv = new ContentValues();
		cv.put("_id", _image.getImageId());
		cv.put("serverimagepath", _image.getServerImagePath());
		cv.put("timestamp", _image.getTimeStamp());
		cv.put("downloaded", bDownloaded ? 1 : 0);

		open();

		if (database != null && database.isOpen() && database.insertWithOnConflict(IMAGE_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1)
			return true;

		Logger.e("Fehler beim Hinzufuegen des Bildes!");
		return false;
	}

	public ArticleImage getImage(long _lImageId)
	{
		return DBArticleManager.getInstance().getImage(_lImageId);
	}

	public boolean setDownloaded(long _lImageId, boolean _bDownloaded)
	{
		// Builds e.g. "downloaded=1 WHERE _id=42" for updateColumn, which returns true once the
		// statement runs, even if no row matched.
		return updateColumn(IMAGE_TABLE, "downloaded=" + (_bDownloaded ? 1 : 0) + " WHERE _id=" + _lImageId);
	}

	public void deleteAll()
	{
		del(IMAGE_TABLE, null);
	}
}
