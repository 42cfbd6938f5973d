/*
 * Stores events and e-tickets in one events table with a unique index on _id, and maps rows to and
 * from Event objects. A row can be an event, an e-ticket or both, as marked by the isevent and
 * iseticket flags; the list queries pick one flag and keep only rows whose endtime in seconds is
 * at or after a shifted current time. Every data method except updateColumn calls the base open()
 * first and then uses the inherited database field. Reads go through fillEventWithCursor, and
 * writes use ContentValues or raw SQL.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LongSparseArray;
import android.text.format.Time;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.model.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class DBEventsManager extends DBBaseManager {

	public static final String EVENT_TABLE = "events";
	/**
	 * _id has no key constraint of its own; uniqueness comes from the index built in
	 * onCreateTable, which lets addEvent replace an existing row.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS events (" +
			"_id long, " +
			"name text, " +
			"description text, " +
			"starttime integer, " +
			"endtime integer, " +
			"location text, " +
			"street text, " +
			"zip text, " +
			"city text, " +
			"facebookid text, " +
			"latitude double, " +
			"longitude double, " +
			"attending integer, " +
			"declined integer, " +
			"invited integer, " +
			"maybe integer, " +
			"privacy text, " +
			"timestamp long, " +
			"picturelink text, " +
			"url text, " +
			"eticketid long, " +
			"creationtimestamp long, " +
			"eventprice integer, " +
			"isevent integer, " +
			"iseticket integer" +
			")";

	@Override
	public void onCreateTable(SQLiteDatabase _database) {
		Logger.enter();
		
		_database.execSQL(CREATE_TABLE);
		// This unique index is what CONFLICT_REPLACE in addEvent conflicts on; without it,
		// re-adding an id would leave two rows.
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + EVENT_TABLE + "_INDEX" + " ON " + EVENT_TABLE + "(_id)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase _database, int _oldVersion) {
		Logger.enter();
		
		// Every stored event and e-ticket is lost, and the table is rebuilt empty whatever the old
		// version was.
		_database.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE);
		
		onCreateTable(_database);
	}
	

	private static DBEventsManager INSTANCE;

	
	
	public static DBEventsManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DBEventsManager();
		}
		return INSTANCE;
	}

	
	
	/**
	 * Resets the static field although it is an instance method, so the next getInstance call
	 * builds a new manager.
	 */
	public void clearInstance()
	{
		INSTANCE = null;
	}
	
	
	
	@Override
	public void close() {
		super.close();
	}
	
	
	
	/**
	 * Writes every column; because of the unique _id index, a row with the same id is replaced
	 * whole, so both flags come from the new Event and are not merged. Returns false when open()
	 * left no open database or the insert returns -1.
	 */
	public boolean addEvent(Event _event) {
		Logger.enter();
		
		super.open();
		
		ContentValues cv = new ContentValues();
		cv.put("_id", _event.getId());
		cv.put("name", _event.getName());
		cv.put("description", _event.getDescription());
		cv.put("starttime", _event.getStartTimeInt());
		cv.put("endtime", _event.getEndTimeInt());
		cv.put("location", _event.getLocation());
		cv.put("street", _event.getStreet());
		cv.put("zip", _event.getZIP());
		cv.put("city", _event.getCity());
		cv.put("facebookid", _event.getFacebookID());
		cv.put("latitude", _event.getLatitude());
		cv.put("longitude", _event.getLongitude());
		cv.put("attending", _event.getAttending());
		cv.put("declined", _event.getDeclined());
		cv.put("invited", _event.getInvited());
		cv.put("maybe", _event.getMayBe());
		cv.put("privacy", _event.getPrivacy());
		cv.put("timestamp", _event.getTimestamp());
		cv.put("picturelink", _event.getPictureLink());
		cv.put("url", _event.getURL());
		cv.put("eticketid", _event.getETicketId());
		cv.put("creationtimestamp", _event.getCreationTimestamp());
		cv.put("eventprice", _event.getEventPrice());
		cv.put("isevent", _event.getIsEvent());
		cv.put("iseticket", _event.getIsETicket());

		boolean bRetVal = true;
		
		if (database != null && database.isOpen() && database.insertWithOnConflict(EVENT_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
			bRetVal = true;
		} else {
			Logger.e("Fehler beim Hinzufuegen des Events!");
			bRetVal = false;
		}

		return bRetVal;
	}
	
	
	
	/**
	 * Counts rows with isevent=1 that have not ended yet. If anything throws, including the date
	 * parse, the stack trace is printed and 1 is returned, not 0.
	 */
	public int getEventsCount() {
		Logger.enter();
		
		super.open();
		
		Cursor cursor = null;
		try {
			// current local wall-clock time, reinterpreted as UTC
			long lTimeNow = System.currentTimeMillis();
			SimpleDateFormat sdfUTC = new SimpleDateFormat();
			sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat sdfLocale = new SimpleDateFormat();
			// Example: at 14:00 local time on a device at UTC+2 (12:00 UTC), the text for 14:00 is
			// parsed as 14:00 UTC, so the value runs two hours ahead of the real instant.
			Date dateNow = sdfUTC.parse(sdfLocale.format(new Date(lTimeNow)));
			Time now = new Time();
			now.set(dateNow.getTime());			
			
			// Dividing by 1000 turns milliseconds into the seconds stored in endtime;
			// toMillis(true) ignores the DST flag of the Time object.
			cursor = getDataset(EVENT_TABLE, "count(*)", "WHERE isevent=1 and endtime>=" + now.toMillis(true) / 1000, null, false, 0);
			cursor.moveToFirst();
			return cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return 1;
	}
	
	


	/**
	 * Same filter and paging as getEvents, but keyed by event id; it always returns a map, which
	 * is empty when nothing matches, the cursor is null or the query throws.
	 */
	public LongSparseArray<Event> getEventsAsHashMap(boolean _bIsETicketList, int _offset, final int _limit) {
		Logger.enter();

		super.open();

		Cursor cursor = null;
		LongSparseArray<Event> retval = new LongSparseArray<Event>();
		
		try {
			// current local wall-clock time, reinterpreted as UTC
			long lTimeNow = System.currentTimeMillis();
			SimpleDateFormat sdfUTC = new SimpleDateFormat();
			sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat sdfLocale = new SimpleDateFormat();
			Date dateNow = sdfUTC.parse(sdfLocale.format(new Date(lTimeNow)));
			Time now = new Time();
			now.set(dateNow.getTime());		
			
			// The list kind picks the flag: iseticket=1 for the e-ticket list, isevent=1
			// otherwise, so a row with both flags shows in both lists. Rows are ordered by
			// starttime, and _offset and _limit are passed through for paging.
			if (_bIsETicketList) {
				cursor = getDataset(EVENT_TABLE, "*", "WHERE iseticket=1 and endtime>=" + now.toMillis(true) / 1000, "starttime", true, _offset, _limit);
			} else {
				cursor = getDataset(EVENT_TABLE, "*", "WHERE isevent=1 and endtime>=" + now.toMillis(true) / 1000, "starttime", true, _offset, _limit);
			}
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						Event event = fillEventWithCursor(cursor);
						retval.put(event.getId(), event);
					} while (cursor.moveToNext());
				}
			} else {
				Logger.e("Cursor ist null!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Logger.e("Fehler beim Abrufen der Albums!");
		return retval;
	}
	
	
	
	/**
	 * Returns the matching rows as a list, or null when nothing matches, the cursor is null or the
	 * query throws, so callers must treat null as an empty page.
	 */
	public ArrayList<Event> getEvents(boolean _bIsETicketList, int _offset, final int _limit) {
		Logger.enter();
		
		super.open();

		Cursor cursor = null;
		try {
			// current local wall-clock time, reinterpreted as UTC
			long lTimeNow = System.currentTimeMillis();
			SimpleDateFormat sdfUTC = new SimpleDateFormat();
			sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat sdfLocale = new SimpleDateFormat();
			Date dateNow = sdfUTC.parse(sdfLocale.format(new Date(lTimeNow)));
			Time now = new Time();
			now.set(dateNow.getTime());		
			
			if (_bIsETicketList) {
				cursor = getDataset(EVENT_TABLE, "*", "WHERE iseticket=1 and endtime>=" + now.toMillis(true) / 1000, "starttime", true, _offset, _limit);
			} else {
				cursor = getDataset(EVENT_TABLE, "*", "WHERE isevent=1 and endtime>=" + now.toMillis(true) / 1000, "starttime", true, _offset, _limit);
			}
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					ArrayList<Event> events = new ArrayList<Event>();
					
					do {
						events.add(fillEventWithCursor(cursor));
					} while (cursor.moveToNext());
					
					// Returning from inside try still runs finally, so the cursor is closed before
					// the list is handed back.
					return events;
				} else {
					return null;
				}
			} else {
				Logger.e("Cursor ist null!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Logger.e("Fehler beim Abrufen der Albums!");
		return null;
	}

	
	
	/**
	 * Looks up one row by id whatever its flags or end time; returns null when the id is absent or
	 * the read fails.
	 */
	public Event getEvent(long _lId) {
		Logger.enter();
		
		super.open();
		
		Cursor cursor = null;
		try {
			cursor = getDataset(EVENT_TABLE, "*", "WHERE _id=" + _lId, null, false, 1);
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return fillEventWithCursor(cursor);
				} else {
					return null;
				}
			} else {
				Logger.e("Cursor ist null!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Logger.e("Fehler beim Abrufen des Events!");
		return null;	
	}




	
	public boolean deleteById(long _id) 
	{
		super.open();
		return del(EVENT_TABLE, "_id='" + _id + "'");
	}


	/**
	 * Removes every row with isevent=0: the e-ticket-only rows and any rows with neither flag set.
	 */
	public void deleteByETicketFlag() {
		super.open();
		
		del(EVENT_TABLE, "isevent=0");			
	}
	
	
	/**
	 * Deletes the row only when both flags match exactly, so a row that has gained or lost a flag
	 * since the caller read it stays.
	 */
	public boolean deleteByFlags(long _id, int _eTicketFlag, int _eventFlag) {
		super.open();
		
		return del(EVENT_TABLE, "_id=" + _id + " and isevent=" + _eventFlag + " and iseticket=" + _eTicketFlag);
	}


	/**
	 * Clears only the e-ticket flag; the row stays and still shows in the event list if isevent is
	 * 1. Errors are printed, not returned.
	 */
	public void updateEticketFlag(long _id) {
		super.open();
		
		try {
			database.execSQL("update " + EVENT_TABLE + " set iseticket=0 where _id=" + _id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void updateEventFlag(long _id) {
		super.open();
		
		try {
			database.execSQL("update " + EVENT_TABLE + " set isevent=0 where _id=" + _id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Passes the caller's column and value text to the base updateColumn for this table; it does
	 * not call open() itself.
	 */
	public boolean updateColumn(String _strColumnsAndValues) {
		return updateColumn(EVENT_TABLE, _strColumnsAndValues);
	}


	/**
	 * Deletes event-only rows, then clears isevent on all the rest. With rows A (event), B (both)
	 * and C (e-ticket), A is deleted, B becomes e-ticket only, and C is unchanged. Clearing the
	 * flag first would leave no row for the delete to match.
	 */
	public void deleteAllEvents() {
		Logger.enter();
		
		super.open();
		
		try {
			if (database == null || !database.isOpen()) { 
				return;
			}
			
			del(EVENT_TABLE, "isevent=1 and iseticket=0");			
			
			database.execSQL("update " + EVENT_TABLE + " set isevent=0");
		} catch (Exception e) {
			Logger.e("Fehler beim Loeschen eines Datensatzes! " + e);
		}
	}
	
	
	/**
	 * Mirror of deleteAllEvents: e-ticket-only rows go, then iseticket is cleared so rows that are
	 * also events keep only their event role.
	 */
	public void deleteAllETickets() {
		Logger.enter();
		
		super.open();
		
		try {
			if (database == null || !database.isOpen()) { 
				return;
			}
			
			del(EVENT_TABLE, "isevent=0 and iseticket=1");			
			
			database.execSQL("update " + EVENT_TABLE + " set iseticket=0");
		} catch (Exception e) {
			Logger.e("Fehler beim Loeschen eines Datensatzes! " + e);
		}
	}
	
	
	
	/**
	 * Copies each known column only when the cursor has it, so a narrower projection leaves the
	 * other fields at Event defaults instead of failing. deleted is not in this table's CREATE
	 * statement, so rows read from it never reach setDeleted.
	 */
	private Event fillEventWithCursor(Cursor _cursor) {
		Logger.enter();
		
		Event event = new Event();
		
		int iCursorColumnIndex = -1;
		
		if ((iCursorColumnIndex = _cursor.getColumnIndex("_id")) != -1) {
			event.setId(_cursor.getLong(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("name")) != -1) {
			event.setName(_cursor.getString(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("description")) != -1) {
			event.setDescription(_cursor.getString(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("starttime")) != -1) {
			event.setStartTimeInt(_cursor.getInt(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("endtime")) != -1) {
			event.setEndTimeInt(_cursor.getInt(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("location")) != -1) {
			event.setLocation(_cursor.getString(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("street")) != -1) {
			event.setStreet(_cursor.getString(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("zip")) != -1) {
			event.setZIP(_cursor.getString(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("city")) != -1) {
			event.setCity(_cursor.getString(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("facebookid")) != -1) {
			event.setFacebookID(_cursor.getString(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("latitude")) != -1) {
			event.setLatitude(_cursor.getDouble(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("longitude")) != -1) {
			event.setLongitude(_cursor.getDouble(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("attending")) != -1) {
			event.setAttending(_cursor.getInt(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("declined")) != -1) {
			event.setDeclined(_cursor.getInt(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("invited")) != -1) {
			event.setInvited(_cursor.getInt(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("maybe")) != -1) {
			event.setMayBe(_cursor.getInt(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("privacy")) != -1) {
			event.setPrivacy(_cursor.getString(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("deleted")) != -1) {
			event.setDeleted(_cursor.getInt(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("timestamp")) != -1) {
			event.setTimestamp(_cursor.getLong(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("picturelink")) != -1) {
			event.setPictureLink(_cursor.getString(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("url")) != -1) {
			event.setURL(_cursor.getString(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("eticketid")) != -1) {
			event.setETicketId(_cursor.getLong(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("creationtimestamp")) != -1) {
			event.setCreationTimestamp(_cursor.getLong(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("eventprice")) != -1) {
			event.setEventPrice(_cursor.getInt(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("isevent")) != -1) {
			event.setIsEvent(_cursor.getInt(iCursorColumnIndex));
		}
		if ((iCursorColumnIndex = _cursor.getColumnIndex("iseticket")) != -1) {
			event.setIsETicket(_cursor.getInt(iCursorColumnIndex));
		}
		
		return event;
	}

}
