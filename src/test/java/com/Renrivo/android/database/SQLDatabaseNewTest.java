package com.Renrivo.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.database.manager.DBGeneralManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SQLDatabaseNewTest {

    @Before
    public void freshHelper() {
        // the helper singleton outlives a test's app context: start with one for this test
        SQLDatabaseNew.getInstance().close();
        // The old instance is closed before it is dropped, so its open database is not left
        // behind.
        SQLDatabaseNew.getInstance().clearInstance();
    }

    @Test
    public void cleanInstallCreatesEveryTableAtVersion47() {
        // With no file present, the next open takes the create path rather than an upgrade.
        DBGeneralManager.getInstance().deleteDatabase();

        // Opening for writing is what runs creation, so the version check shows that create sets
        // the current version directly.
        SQLiteDatabase db = SQLDatabaseNew.getInstance().getWritableDatabase();

        assertEquals(47, db.getVersion());
        // containsAll rather than equality, so tables beyond the expected ones do not fail the
        // test.
        assertTrue(names(db, "SELECT name FROM sqlite_master WHERE type='table'").containsAll(Arrays.asList("tabs", "events",
                "articleareas", "articlegroups", "articles", "articles_optiongroups", "optiongroups", "options", "images",
                "albums", "news", "beaconhistory", "beacons", "tapp2uacgroups")));
    }

    @Test
    public void upgradeFromVersion37KeepsTheTappsAndAddsWhatCameLater() {
        // Start with no file, so the hand-built layout below is the only schema present.
        SlitteApp.getAppContext().deleteDatabase(SQLDatabaseNew.DATABASE_NAME);
        // Opened straight through SQLiteDatabase rather than the helper, so no create or upgrade
        // runs while the old layout is built.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(SlitteApp.getAppContext().getDatabasePath(SQLDatabaseNew.DATABASE_NAME), null);
        // tabs holds only the older columns here; the later ones are what the upgrade must add.
        old.execSQL("CREATE TABLE tabs (name text, display integer, timestamp long, sortid integer, text text, url text, browser text,"
                + " tapptypeid integer, hinttext text, icon text, rssdisplaytype integer)");
        // A row that must survive the upgrade; getTab reads its text back after the upgrade.
        old.execSQL("INSERT INTO tabs (name, display, sortid, text, tapptypeid) VALUES ('Ticker', 1, 2, 'Neuigkeiten', 2)");
        old.execSQL("CREATE TABLE articles (_id long, articlename text)");
        // The events and news tables come from their managers' own create code, as an older
        // install would already have them.
        DBEventsManager.getInstance().onCreateTable(old);
        DBNewsManager.getInstance().onCreateTable(old);
        // Version 37 makes the helper treat the file as old and upgrade it from 37 to 47.
        old.setVersion(37);
        old.close();
        // A nonzero value that the upgrade must reset to 0, as the last assertion checks.
        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_TAPP_TIMESTAMP", 12345L);

        SQLiteDatabase db = SQLDatabaseNew.getInstance().getWritableDatabase();

        assertEquals(47, db.getVersion());
        assertTrue(names(db, "PRAGMA table_info(tabs)").containsAll(Arrays.asList("introtext", "headline", "tappid",
                "showonlyinadminmode", "posttobitwebtoken", "sendauthenticationheader")));
        assertTrue(names(db, "PRAGMA table_info(articles)").containsAll(Arrays.asList("pricebrutto", "articlegroupid")));
        assertTrue(names(db, "SELECT name FROM sqlite_master WHERE type='table'").containsAll(Arrays.asList("tapp2uacgroups", "beacons", "beaconhistory")));
        assertEquals("Neuigkeiten", DBTabsManager.getInstance().getTab("Ticker").getText());
        // The -1 default makes a missing key fail just as a value left at 12345 would.
        assertEquals(0L, Preferences.getPreference(SlitteApp.getAppContext(), "PREF_TAPP_TIMESTAMP", -1L));
    }

    /**
     * Adds the "name" column of every row to a set, so duplicates collapse; an empty result gives
     * an empty set, which then fails containsAll. The try-with-resources closes the cursor even if
     * a read throws.
     */
    private static Set<String> names(SQLiteDatabase _db, String _strQuery) {
        Set<String> names = new HashSet<String>();
        try (Cursor cursor = _db.rawQuery(_strQuery, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        }
        return names;
    }
}
