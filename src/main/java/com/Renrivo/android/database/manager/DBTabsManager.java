/*
 * Stores tab (tapp) definitions in an SQLite table and turns rows back into Tab objects. A lazily
 * created singleton, reached through getInstance, creates and migrates the table, writes tabs with
 * addTab and reads them by name, by tapp id or as a filtered set through getTabs. Every read and
 * write first calls open() and then uses the inherited database field or the getDataset and del
 * helpers. Visibility per user group is kept in a separate mapping handled by
 * DBTapp2UacGroupsManager. getTabs narrows its query to the tapp ids mapped to the given groups
 * plus group 0, and addTab writes those mappings after the row is stored.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.utils.Preferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBTabsManager extends DBBaseManager
{

	public static final String TAB_TABLE = "tabs";
	/**
	 * The columns here must match the keys written in addTab and read in fillTabWithCursor; a key
	 * written without a matching column makes the insert fail.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TAB_TABLE+" (name text, display integer, timestamp long, sortid integer, text text, url text, browser text, tapptypeid integer, hinttext text, icon text, rssdisplaytype integer, rssshowrssdate integer default 1, introtext text, tappimage text, "
+" headline text, tappid integer, showonlyinadminmode integer, posttobitwebtoken integer, "
+" sendauthenticationheader integer default 1)";

	private static DBTabsManager INSTANCE;

	@Override
	public void onCreateTable(SQLiteDatabase _database)
	{
		Logger.enter();
		
		_database.execSQL(CREATE_TABLE);
		// The unique index on name is what lets addTab's CONFLICT_REPLACE overwrite an existing
		// tab of the same name instead of adding a second row.
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "+TAB_TABLE+"_INDEX ON "+TAB_TABLE+"(name)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase _database, int _oldVersion)
	{
		Logger.enter();
	
		// This runs on every upgrade, whatever the old version, and sets this preference back to
		// 0.
		Preferences.setPreference(SlitteApp.getAppContext(), "PREF_TAPP_TIMESTAMP", 0L);
		
		// Each block adds the columns that came after its version, so the checks are cumulative.
		// Upgrading from 40 skips the first two blocks and adds tappid, showonlyinadminmode,
		// posttobitwebtoken and sendauthenticationheader. New columns need a new block with a
		// higher threshold, placed at the end.
		if(_oldVersion < 38)
		{
			_database.execSQL("ALTER TABLE "+TAB_TABLE+" ADD rssshowrssdate text");
			_database.execSQL("ALTER TABLE "+TAB_TABLE+" ADD introtext text");
			_database.execSQL("ALTER TABLE "+TAB_TABLE+" ADD tappimage text");
		}
		if(_oldVersion < 40)
		{
			_database.execSQL("ALTER TABLE "+TAB_TABLE+" ADD headline text");
		}
		if(_oldVersion < 42)
		{
			_database.execSQL("ALTER TABLE "+TAB_TABLE+" ADD tappid integer");
		}
		if(_oldVersion < 46)
		{
			_database.execSQL("ALTER TABLE "+TAB_TABLE+" ADD showonlyinadminmode integer");
		}
		if(_oldVersion < 47)
		{
			_database.execSQL("ALTER TABLE "+TAB_TABLE+" ADD posttobitwebtoken integer");
			_database.execSQL("ALTER TABLE "+TAB_TABLE+" ADD sendauthenticationheader integer default 1");
		}
	}
	
	/**
	 * The manager is created on the first call and reused afterwards; clearInstance drops it, so
	 * the next call builds a fresh manager.
	 */
	public static DBTabsManager getInstance()
	{
		if(INSTANCE == null)
		{
			INSTANCE = new DBTabsManager();
		}
		return INSTANCE;
	}
	
	public void clearInstance(){
		INSTANCE = null;
	}
	
	@Override
	public void close() {
		super.close();
	}
	/*
		Gibt einen Tab zurueck
	*/
	public Tab getTabByTappID(int _tappID)
	{		
		Logger.enter();
		open();
		Cursor cursor = null;
		try
		{

			// The id is an int, so it is joined straight into the WHERE clause. tappid has no
			// unique index, so when several rows share an id only the first row the cursor yields
			// is used.
			cursor = getDataset(TAB_TABLE, "*", "WHERE tappid=" + _tappID, null, false, 1);
			if(cursor != null)
			{
				// A missing row gives null, as do a null cursor and any exception; the finally
				// block closes the cursor on every path.
				if(cursor.moveToFirst())
				{
					Tab t = fillTabWithCursor(cursor);
					cursor.close();
					return t;
				}

				cursor.close();
				return null;
				
			}
			else
			{
				Logger.e("Cursor == null");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally {
			if(cursor != null)
				cursor.close();
		}
			
		return null;
	}

	/*
	 * Gibt den Tab mit dem entsprechenden Namen zurueck
	 * oder NULL, wenn der Tab nicht existiert.
	 * 
	 */
	public Tab getTab(String _strTabName)
	{
		Logger.enter();
		open();
		Cursor cursor = null;
		try
		{

			// String.valueOf turns a null name into the text null before sqlEscapeString quotes
			// it, so a null argument looks for a tab named null instead of throwing.
			cursor = getDataset(TAB_TABLE, "*", "WHERE name=" + DatabaseUtils.sqlEscapeString(String.valueOf(_strTabName)), null, false, 1);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					Tab t = fillTabWithCursor(cursor);
					cursor.close();
					return t;
					
				}
				
				cursor.close();
				return null;
			}
			else
			{
				Logger.e("Cursor == null");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally {
			if(cursor != null)
				cursor.close();
		}
		
		// This is reached only after a null cursor or an exception; a tab that simply does not
		// exist returns null earlier without this log.
		Logger.e("Fehler beim Abrufen des Tabs \"" + _strTabName + "\"!");
		return null;
	}

	/**
	 * Gibt alle Tabs/Taps zurueck, die "display" auf TRUE haben
	 * oder NULL, wenn ein Fehler auftritt (z.B. Datenbank nicht verfuegbar)
	 * 
	 * @param _bOnlyRSSTabs Wenn TRUE, werden nur die RSS Tabs/Taps zurueckgegeben
	 * @return Liste von Tabs/Taps
	 */
	public HashMap<String, Tab> getTabs(boolean _bOnlyRSSTabs)
	{
		return getTabs(_bOnlyRSSTabs, null, false);
	}
	
	public HashMap<String, Tab> getTabs(boolean _bOnlyRSSTabs, boolean _ignoreUACGroups)
	{
		return getTabs(_bOnlyRSSTabs, null, _ignoreUACGroups);
	}

	public HashMap<String, Tab> getTabs(boolean _bOnlyRSSTabs, ArrayList<Integer> _uacgroups, boolean _ignoreUACGroups)
	{
		Logger.enter();
		Cursor cursor = null;
		HashMap<String, Tab> hmTabs = new HashMap<String, Tab>();
		open();
		
		try
		{
			
			// The filter stays empty when groups are ignored or when no tapp ids map to the
			// groups, and then every displayed tab is returned.
			String tappselection = "";

			if(!_ignoreUACGroups){
				
				// Group 0 is appended to the list that was passed in, so the caller's list gains a
				// 0 on each call; a null list becomes a list holding only 0.
				if(_uacgroups == null){
					_uacgroups = new ArrayList<Integer>();
				}
				// allgemeine UAC Gruppe
				_uacgroups.add(0);
				
				ArrayList<Integer> tappIds = DBTapp2UacGroupsManager.getInstance().getTappIDs(_uacgroups);
				if(tappIds != null && tappIds.size()>0){
					// This builds an OR chain appended to the display filter; for example, ids 3
					// and 7 give AND ( tappid==3 OR  tappid==7).
					tappselection += " AND (";
					for(int i=0;i<tappIds.size();i++){
						String or = "";
						if(i>0){
							or = " OR ";
						}
						tappselection += or + " tappid==" + String.valueOf(tappIds.get(i));
					}
					tappselection += ")";	
				}
			}
			
			// Tapp type 6 is the type that fillTabWithCursor maps to Ticker. Rows come back with
			// admin-only tabs first and then by sortid, but that order is not kept in the returned
			// HashMap, which is keyed by name.
			if(_bOnlyRSSTabs)
			{
				cursor = this.getDataset("tabs", "*", "WHERE display=1 AND tapptypeid=6" + tappselection, "showonlyinadminmode DESC, sortid", true, 0);
			}
			else
			{
				cursor = this.getDataset("tabs", "*", "WHERE display=1" + tappselection, "showonlyinadminmode DESC, sortid", true, 0);
			}

			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					do
					{
						Tab tab = fillTabWithCursor(cursor);
						
						// Each tab's group ids are loaded with a separate lookup for each row.
						tab.setUACIDs(DBTapp2UacGroupsManager.getInstance().getUACIDs(tab.getTappID()));
						
						hmTabs.put(tab.getName(), tab);
					} while(cursor.moveToNext());
				}
				else
				{
					// When the non-RSS query matches no rows, whether because the table is empty
					// or because the group filter excludes everything, the defaults come from the
					// taborder string resource, a JSON object holding a Tab array.
					if(!_bOnlyRSSTabs)
					{
						// Hier werden die Default Tabs verwendet
						String strJSONTabs = SlitteApp.getAppContext().getString(R.string.taborder);
						
						try
						{
							JSONObject jsonTabs = new JSONObject(strJSONTabs);
							JSONArray jsonArrayTabs = jsonTabs.getJSONArray("Tab");
							
							for(int i=0;i<jsonArrayTabs.length();i++)
							{
								// Every default tab is stored through addTab, hidden ones
								// included, but only displayed ones go into the returned map. A
								// JSON error ends the loop and keeps the tabs already read.
								Tab tab = new Tab(jsonArrayTabs.getJSONObject(i));
								
								if(tab.isDisplayed())
								{
									hmTabs.put(tab.getName(), tab);
								}
							
								addTab(tab);
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
						} 

					}
				}

				cursor.close();
				return hmTabs;
			}
			else
			{
				Logger.e("Cursor == null");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally {
			if(cursor != null)
				cursor.close();
		}

		// null means a null cursor or an exception, whereas a query with no matching rows gives an
		// empty or default-filled map.
		Logger.e("Fehler beim Abrufen der Tabs!");
		return null;
	}
	
	/**
	 * Gibt alle Tabs zurueck, die "display" auf TRUE haben.
	 * @return
	 */
	public HashMap<String, Tab> getTabs()
	{
		return getTabs(false, null, false);
	}

	public HashMap<String, Tab> getTabs(ArrayList<Integer> _uacGroups)
	{
		return getTabs(false, _uacGroups, false);
	}
	
	/**
	 * Versucht ein Tab in die Datenbank aufzunehmen.
	 * 
	 * @param _tab Der hinzuzufuegende Tab
	 * @return True, wenn erfolgreich.
	 */
	public boolean addTab(Tab _tab)
	{
		return addTab(_tab, false);
	}

	public boolean addTab(Tab _tab, boolean CheckDisplayFlag)
	{
		Logger.enter();
		
		boolean bRetVal = true;
		
		open();
		
		String strName = _tab.getName();
		
		ContentValues cvTab = new ContentValues();
		// 1. "name" (String)
		cvTab.put("name", strName);
		// 2. "display" (bool)
		
		// Beim PayBit-Tapp wird die Sichtbarkeit ueber offene Bestellungen bestimmt
		if (SlitteApp.isTKWY() == true &&
			_tab.getName() != null &&
			_tab.getUrl() != null &&
			_tab.getName().equalsIgnoreCase("Tapps4451"))
		{
			// This applies to the tab named Tapps4451 when isTKWY holds and a URL is set.
			// CheckDisplayFlag then decides whether display comes from the connector's open-order
			// check on the URL after replaceURLParams, or from the tab's own flag as for every
			// other tab.
			if (CheckDisplayFlag == true)
			{
				PayBitSystemConnector pbCont = new PayBitSystemConnector();
				
				String url = SlitteURLHelper.replaceURLParams(_tab.getUrl());
				cvTab.put("display", pbCont.checkVisibilityOfOpenOrders(url));
			}
			else
			{
				cvTab.put("display", _tab.isDisplayed());	
			}
		}
		else
		{
			cvTab.put("display", _tab.isDisplayed());
		}
		// 3. "timestamp" (long)
		if(_tab.getTimestamp() > 0)
		{
			// Timestamp is written only when it is positive. CONFLICT_REPLACE deletes the old row
			// before inserting, so a tab saved with timestamp 0 gets a NULL timestamp and does not
			// keep the earlier value.
			cvTab.put("timestamp", _tab.getTimestamp());
		}

		// 4. "sortid" (int)
		cvTab.put("sortid", _tab.getSortId());
		
		// 5. "text" (String)
		cvTab.put("text", _tab.getText());

		// 6. "url" (String)
		cvTab.put("url", _tab.getUrl());

		// 7. "browser" (String)
		cvTab.put("browser", _tab.getBrowser());
		
		// 8. "icon" (String)
		cvTab.put("icon", _tab.getIcon());

		// 9. "tapptypeid" (int)
		cvTab.put("tapptypeid", _tab.getTappTypeID());

		// 10. "hinttext" (String)
		cvTab.put("hinttext", _tab.getHintText());
		
		// 11. "rssdisplaytype" (int)
		cvTab.put("rssdisplaytype", _tab.getRssDisplayType());
		
		// 12. "rssshowrssdate" (int)
		cvTab.put("rssshowrssdate", _tab.getShowRSSDate()?1:0);
	
		//13. "introtext" (String)
		cvTab.put("introtext", _tab.getIntroText());
		
		//14. "tappimage" (String)
		cvTab.put("tappimage", _tab.getTappImage());
		
		//15. "headline" (String)
		cvTab.put("headline", _tab.getHeadline());
		
		//16. "tappid" (int)
		cvTab.put("tappid", _tab.getTappID());
		
		//17. "showonlyinadminmode" (int)
		cvTab.put("showonlyinadminmode", _tab.isShowOnlyAdminMode()?1:0);
		
		//18. "posttobitwebtoken" (int)
		cvTab.put("posttobitwebtoken", _tab.isLoadPostURL()?1:0);
		
		// Booleans are stored as 1 or 0; fillTabWithCursor reads most of them back as a value > 0,
		// but reads rssshowrssdate as true only when it is exactly 1.
		cvTab.put("sendauthenticationheader", _tab.isSendAuthenticationHeader()?1:0);
		
		
		// open() was called above, but the insert still checks that the database field is set and
		// open, and returns false otherwise.
		if(database != null && database.isOpen())
		{
			// Any row with the same name is replaced through the unique name index. -1 is the
			// failure result, and it makes the method return false before any group mapping is
			// written.
			long lResn = database.insertWithOnConflict(TAB_TABLE, null, cvTab, SQLiteDatabase.CONFLICT_REPLACE);
			
			if(lResn == -1)
			{
				bRetVal = false;
			}
		}
		else
		{
			bRetVal = false;
		}
		
		if(!bRetVal)
		{
			Logger.e("Fehler beim Hinzufuegen des Tabs!");
			return bRetVal;
		}
		
		// Group mappings are written only after a successful insert. Each listed group id is
		// inserted, and a tab that is not admin-only and includes group 1 is also put in general
		// group 0.
		if(_tab.getUACIDs() != null && _tab.getUACIDs().size() > 0){
			
			for(Integer uacGroupId:_tab.getUACIDs()){
				DBTapp2UacGroupsManager.getInstance().insert(_tab.getTappID(), uacGroupId);	
			}
			
			if (!_tab.isShowOnlyAdminMode() && _tab.getUACIDs().contains(1))
			{
				DBTapp2UacGroupsManager.getInstance().insert(_tab.getTappID(), 0);
			}
		}
		else{
			
			// When the tab lists no groups, group 0 is added only if its tapp id has no mapping
			// yet, so existing mappings are left as they are.
			if(DBTapp2UacGroupsManager.getInstance().getUACIDs(_tab.getTappID()).size() == 0)
			{
				//Im Zweifelsfall zur allgemeinen UAC Gruppe hinzufügen
				DBTapp2UacGroupsManager.getInstance().insert(_tab.getTappID(), 0);
			}
		}
		
		return bRetVal;
	}
	
	/**
	 * Loescht einen bestimmten Tab aus der Datenbank
	 * 
	 * @param _name Name des Tabs, der geloescht werden soll
	 */
		public void delete(String _name)
	{
		// Only the tabs row is removed; unlike deleteAll, the group mappings for its tapp id stay
		// in place.
		del(TAB_TABLE, " name=" + DatabaseUtils.sqlEscapeString(String.valueOf(_name)));		
	}

	public void deleteAll()
	{
		// Both the tabs table and every group mapping are cleared.
		del(TAB_TABLE, null);
		DBTapp2UacGroupsManager.getInstance().deleteAll();
	}
	
	/**
	 * Gibt einen Tab zurueck, der mit dem uebergebenen Cursor erzeugt wird.
	 * 
	 * @param _cursor Cursor mit mind. einem Eintrag
	 * @return Gefuellter Tab mit den Werten aus dem Cursor
	 */
	public Tab fillTabWithCursor(Cursor _cursor)
	{
		int iCursorColumnIndex = -1;
		
		// Each column is read only when the cursor contains it, so a result missing a column
		// leaves that field at whatever value Tab starts with.
		Tab tab = new Tab();
		
		// 1. "name" (String)
		iCursorColumnIndex = _cursor.getColumnIndex("name");
		if(iCursorColumnIndex != -1)
			tab.setName(_cursor.getString(iCursorColumnIndex));
		
		// 2. "display" (bool)
		iCursorColumnIndex = _cursor.getColumnIndex("display");
		if(iCursorColumnIndex != -1)
			tab.setDisplayed((_cursor.getInt(iCursorColumnIndex) > 0) ? true : false);
		
		// 3. "timestamp" (long)
		iCursorColumnIndex = _cursor.getColumnIndex("timestamp");
		if(iCursorColumnIndex != -1)
		{
			tab.setTimestamp(_cursor.getLong(iCursorColumnIndex));
		}
		
		// 4. "sortid" (int)
		iCursorColumnIndex = _cursor.getColumnIndex("sortid");
		if(iCursorColumnIndex != -1)
			tab.setSortId(_cursor.getInt(iCursorColumnIndex));
		
		// 5. "text" (String)
		iCursorColumnIndex = _cursor.getColumnIndex("text");
		if(iCursorColumnIndex != -1)
			tab.setText(_cursor.getString(iCursorColumnIndex));
		
		// 6. "url" (String)
		iCursorColumnIndex = _cursor.getColumnIndex("url");
		if(iCursorColumnIndex != -1)
			tab.setUrl(_cursor.getString(iCursorColumnIndex));
		
		//7. "icon" (String)
		iCursorColumnIndex = _cursor.getColumnIndex("icon");
		if(iCursorColumnIndex != -1)
			tab.setIcon(_cursor.getString(iCursorColumnIndex));
		
		// 8. "browser" (String)
		iCursorColumnIndex = _cursor.getColumnIndex("browser");
		if(iCursorColumnIndex != -1)
			tab.setBrowser(_cursor.getString(iCursorColumnIndex));
		
		// 9. "tapptypeid" (int)
		iCursorColumnIndex = _cursor.getColumnIndex("tapptypeid");
		if(iCursorColumnIndex != -1)
			tab.setTappTypeID(_cursor.getInt(iCursorColumnIndex));
		
		// 10. "hinttext" (String)
		iCursorColumnIndex = _cursor.getColumnIndex("hinttext");
		if(iCursorColumnIndex != -1)
			tab.setHintText(_cursor.getString(iCursorColumnIndex));
		
		// 11. "rssdisplaytype" (int)
		iCursorColumnIndex = _cursor.getColumnIndex("rssdisplaytype");
		if(iCursorColumnIndex != -1)
		{
			tab.setRssDisplayType(_cursor.getInt(iCursorColumnIndex));
		}
		
		// 12. "rssshowrssdate" (int)
		iCursorColumnIndex = _cursor.getColumnIndex("rssshowrssdate");
		if(iCursorColumnIndex != -1)
		{
			// Only exactly 1 counts as true here, while the other flags accept any positive value.
			tab.setShowRSSDate((_cursor.getInt(iCursorColumnIndex) == 1) ? true : false);
		}
		
		// 13. "introtext" (String)
		iCursorColumnIndex = _cursor.getColumnIndex("introtext");
		if(iCursorColumnIndex != -1){
			tab.setIntroText(_cursor.getString(iCursorColumnIndex));		
		}
		
		// 14. "tappimage" (String)
		iCursorColumnIndex = _cursor.getColumnIndex("tappimage");
		if(iCursorColumnIndex != -1)
			tab.setTappImage(_cursor.getString(iCursorColumnIndex));
		
		// 15. "headline" (String)
		iCursorColumnIndex = _cursor.getColumnIndex("headline");
		if(iCursorColumnIndex != -1)
			tab.setHeadline(_cursor.getString(iCursorColumnIndex));

		// 16. "tappid" (int)
		iCursorColumnIndex = _cursor.getColumnIndex("tappid");
		if(iCursorColumnIndex != -1)
			tab.setTappID(_cursor.getInt(iCursorColumnIndex));
		
		// 17. "showonlyinadminmode" (int)
		iCursorColumnIndex = _cursor.getColumnIndex("showonlyinadminmode");
		if(iCursorColumnIndex != -1)
		{
			// The admin flag of every tab read is logged at error level, together with the text
			// read earlier.
			Logger.e("Tab Admin: " + tab.getText() + " Value: " + _cursor.getInt(iCursorColumnIndex));
			tab.setShowOnlyAdminMode((_cursor.getInt(iCursorColumnIndex) > 0) ? true : false);
		}
		
		// 18. "posttobitwebtoken" (int)
		iCursorColumnIndex = _cursor.getColumnIndex("posttobitwebtoken");
		if(iCursorColumnIndex != -1)
			tab.setLoadPostURL((_cursor.getInt(iCursorColumnIndex) > 0) ? true : false);

		iCursorColumnIndex = _cursor.getColumnIndex("sendauthenticationheader");
		if(iCursorColumnIndex != -1)
			tab.setSendAuthenticationHeader((_cursor.getInt(iCursorColumnIndex) > 0) ? true : false);
		
		// The data type is decided after all columns are read. The names Albums, Scheduler and
		// etickets (in any case) take precedence over the tapp type, type 6 gives Ticker, and
		// other tabs keep whatever data type Tab starts with.
		if(tab.getName().equalsIgnoreCase("Albums"))
		{
			tab.setDataType(Globals.eDataTypes.Album);
		}
		else if(tab.getName().equalsIgnoreCase("Scheduler") || tab.getName().equalsIgnoreCase("etickets"))
		{
			tab.setDataType(Globals.eDataTypes.Events);
		}
		// Tapp-Typ 6 = Ticker (RSS)
		else if(tab.getTappTypeID() == 6)
		{
			tab.setDataType(Globals.eDataTypes.Ticker);
		}

		return tab;
	}
}
