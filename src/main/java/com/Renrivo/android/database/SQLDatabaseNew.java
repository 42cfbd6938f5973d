/*
 * Opens the app's one SQLite file through a shared helper and hands all schema work to the table
 * managers. SQLiteOpenHelper calls onCreate when the file does not exist yet, and onUpgrade when
 * the stored version is below DATABASE_VERSION, at the first open. Each manager gets the same
 * SQLiteDatabase handle and runs its own DDL on it.
 */
package com.Renrivo.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.database.manager.DBBeaconHistoryManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.database.manager.DBImageManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.database.manager.DBTapp2UacGroupsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;

public class SQLDatabaseNew extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "Slitte.db";
	/**
	 * Raising this makes the next open run onUpgrade with the stored value, and the version checks
	 * in onUpgrade are written against it.
	 */
	public static final int DATABASE_VERSION = 47;
	
	
	private static SQLDatabaseNew INSTANCE;

	
	
	private SQLDatabaseNew(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	
	/**
	 * Builds the helper lazily with the application context; synchronized so that concurrent first
	 * calls share one instance.
	 */
	public final static synchronized SQLDatabaseNew getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SQLDatabaseNew(SlitteApp.getAppContext());
		}
		return INSTANCE;
	}

		
	/**
	 * Only drops the reference, so the next getInstance call builds a fresh helper.
	 */
	synchronized public static void clearInstance() {
		INSTANCE = null;
	}
	

	@Override
	public void onCreate(SQLiteDatabase database) {
		Logger.enter();
		
		DBTabsManager.getInstance().onCreateTable(database);
		DBAlbumsManager.getInstance().onCreateTable(database);
		DBEventsManager.getInstance().onCreateTable(database);
		DBArticleManager.getInstance().onCreateTable(database);
		DBNewsManager.getInstance().onCreateTable(database);
		DBImageManager.getInstance().onCreateTable(database);
		DBBeaconHistoryManager.getInstance().onCreateTable(database);
		DBBeaconManager.getInstance().onCreateTable(database);
		DBTapp2UacGroupsManager.getInstance().onCreateTable(database);
		
	}
	

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Logger.enter();
		
		DBArticleManager.getInstance().onUpgrade(database, oldVersion);		
		
		if (oldVersion < 42) {
			DBTapp2UacGroupsManager.getInstance().onUpgrade(database, oldVersion);		
		}

		if (oldVersion < 41) {
			DBBeaconHistoryManager.getInstance().onCreateTable(database);
			DBBeaconManager.getInstance().onCreateTable(database);
		}

        // With DATABASE_VERSION at 47, every upgrade starts below 47, so this always runs; from
        // version 40, for example, articles, groups and tabs are upgraded and both beacon tables
        // created.
        if (oldVersion < 47 || oldVersion < 42) {
            DBTabsManager.getInstance().onUpgrade(database, oldVersion);
        }

		// Reset to 0 after every upgrade, whatever the old version was.
		Preferences.setPreference(SlitteApp.getAppContext(), "PREF_TAPP_TIMESTAMP", 0L);


	}

}
