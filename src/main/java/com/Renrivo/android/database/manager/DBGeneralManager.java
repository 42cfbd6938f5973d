/*
 * Does maintenance across the whole store: it drops and recreates a named table, or deletes the
 * database file, and owns no table itself.
 */
package com.Renrivo.android.database.manager;

import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.database.SQLDatabaseNew;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;

public class DBGeneralManager extends DBBaseManager {

	
	private static DBGeneralManager INSTANCE;

	
	public final static DBGeneralManager getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new DBGeneralManager();
		}
		return INSTANCE;
	}
	
	
	public void clearInstance() {
		INSTANCE = null;
	}



	/**
	 * Drops the named table, then re-runs the create step of six managers so a dropped table of
	 * one of them comes back empty; the beacon and group tables are not recreated here. A null
	 * name throws at equals and is caught, so nothing is dropped.
	 */
	public void deleteTable(String _strName) {
		try {
			if (_strName.equals("news")) {
				Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD", true);
			}
			
			super.open();
			
			database.execSQL("DROP TABLE IF EXISTS " + _strName);

			DBNewsManager.getInstance().onCreateTable(database);
			DBAlbumsManager.getInstance().onCreateTable(database);
			DBArticleManager.getInstance().onCreateTable(database);
			DBEventsManager.getInstance().onCreateTable(database);
			DBImageManager.getInstance().onCreateTable(database);
			DBTabsManager.getInstance().onCreateTable(database);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("Cannot drop Table");
		}
	}
	
	
	public void deleteDatabase() {
		Logger.enter();
		
		try {
			// Closes this manager's handle before the file is deleted; the delete result is only
			// logged.
			close();
			Preferences.removePreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD");
			
			boolean result = SlitteApp.getAppContext().deleteDatabase(SQLDatabaseNew.DATABASE_NAME);
			Logger.e("Database deleted Result: " + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onCreateTable(SQLiteDatabase _database) {}


	@Override
	public void onUpgrade(SQLiteDatabase _database, int _oldVersion) {}

}
