/*
 * Persists analytics data in a local SQLite database: events, the variables attached to them, a
 * link table joining the two, sessions, and a session history used to number sessions. Each public
 * method takes the shared static lock, opens the database, hands that open handle to static
 * helpers, and closes it before returning. Saving an event inserts the event row, then its
 * variable rows, then one link row per variable. Reading rebuilds each event from its row, its
 * session row, its linked variables and the session's context variables. Deletion works by
 * timestamp or by oldest _ID, then removes inactive sessions left without events.
 */
package com.dorvilor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsEventType;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.common.LookupResult;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Analytics database access object. Stores analytics events, the context
 * variables attached to them, the links between the two, and app sessions
 * with their history. All access is serialized on a single lock.
 */
public class AnalyticsDao extends SQLiteOpenHelper implements AnalyticsStore {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops the event, link,
	 * variable and session tables and recreates them empty.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "Analytics.db";
	private static final String LOG_TAG = AnalyticsDao.class.getCanonicalName();

	// Events table.
	private static final String EVENT_TABLE = "ARAnalyticsEvent";
	/**
	 * Primary key of the event row. saveEvent reads it back after the insert to link variables,
	 * and trimOldEvents deletes by ascending order of it.
	 */
	private static final String EVENT_ID = "_ID";
	/**
	 * Holds the session's string id, not the session table's row _ID. saveEvent stores an empty
	 * string here when the event has no session.
	 */
	private static final String SESSION_ID = "Session_ID";
	/**
	 * getEvents orders by this column and deleteEvents matches rows by it, so callers delete
	 * events by their timestamp.
	 */
	private static final String EVENT_TIMESTAMP = "TimeStamp";
	private static final String EVENT_SCREEN = "Screen";
	private static final String EVENT_EVENT = "Event";
	private static final String EVENT_EVENT_TYPE = "EventType";
	private static final String EVENT_VIEW_TYPE = "ViewType";
	private static final String EVENT_VALUE = "Value";
	/**
	 * Holds the name of an AnalyticsEventType constant. cursorToEvent passes it to valueOf, so it
	 * must match a constant exactly.
	 */
	private static final String EVENT_TYPE = "Type";
	private static final String EVENT_LOCATION = "Location";

	// Context variables table.
	private static final String CONTEXT_VARIABLE_TABLE = "ARAnalyticsContextVariable";
	private static final String CONTEXT_ID = "_ID";
	private static final String CONTEXT_VALUE = "Value";
	private static final String CONTEXT_SCOPE = "Scope";
	private static final String CONTEXT_NAME = "Name";
	/**
	 * loadContextVariables looks rows up by the session table's integer row _ID converted to text,
	 * not by the string session id.
	 */
	private static final String CONTEXT_SESSION_ID = "SessionID";
	private static final String CONTEXT_SOURCE = "Source";
	/**
	 * Type and Source are written lower-case and upper-cased on read before valueOf, using
	 * Locale.US so the conversion does not depend on the device locale.
	 */
	private static final String CONTEXT_TYPE = "Type";
	/**
	 * Stored as the text "true" or "false" and read back with Boolean.parseBoolean.
	 */
	private static final String CONTEXT_IS_TAG = "Tag";

	// Cross-linking table.
	private static final String VARIABLE_TABLE = "ARAnalyticsVariable";
	/**
	 * Holds an event _ID as text. Each row links one event to one variable row, so an event with
	 * three variables has three rows here.
	 */
	private static final String VARIABLE_EVENT_ID = "Event_ID";
	private static final String VARIABLE_VARIABLE_ID = "Variable_ID";

	// Session Table
	private static final String SESSION_TABLE = "ARAppSession";
	private static final String SESSION_SESSION_ID = "Session_ID";
	/**
	 * saveSession sets this false on every row before inserting the new session as true.
	 * deleteOrphanSessions only removes rows whose value compares equal to "0".
	 */
	private static final String SESSION_ACTIVE = "Active";
	private static final String SESSION_CREATED_DATE = "CreatedDate";
	private static final String SESSION_LATITUDE = "LatLocation";
	private static final String SESSION_LONGITUDE = "LonLocation";
	/**
	 * Written from Session.getUserSessionCount and parsed with Integer.valueOf in querySession.
	 */
	private static final String SESSION_SESSION_COUNT = "SessionCount";
	private static final String SESSION_SESSION_LASTSESSION = "LastSessionDate";

	// Session history table
	private static final String SESSION_HISTORY_TABLE = "AppSessionHistoryTable";
	private static final String SESSION_HISTORY_ID = "_ID";
	private static final String SESSION_HISTORY_SESSION_ID = "Session_ID";
	/**
	 * saveSession reads this from the last history row to fill the next session's last-session
	 * date.
	 */
	private static final String SESSION_HISTORY_CREATED_DATE = "CreatedDate";

	// Guards all database access.
	private static final Object dbLock = new Object();

	/**
	 * SQLiteOpenHelper opens the database lazily, so onCreate or onUpgrade runs on the first
	 * getReadableDatabase or getWritableDatabase call, not here.
	 */
	public AnalyticsDao(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		ArtisanDebug.d("AnalyticsDao Initialized");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses create table if not exists, so when onUpgrade runs onCreate again,
		// the history table it did not drop keeps its rows.
		String CREATE_ANALYTICS_CONTEXT_VARIABLES_TABLE = String.format(
				"create table if not exists %s (" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " + "%s TEXT, "
						+ "%s TEXT, " + "%s TEXT, " + "%s TEXT, " + "%s TEXT, " + "%s TEXT, " + "%s TEXT)",
				CONTEXT_VARIABLE_TABLE, CONTEXT_ID, CONTEXT_NAME, CONTEXT_VALUE, CONTEXT_SCOPE, CONTEXT_SESSION_ID,
				CONTEXT_TYPE, CONTEXT_SOURCE, CONTEXT_IS_TAG);

		ArtisanDebug.d("", "ContextVarQuery  = " + CREATE_ANALYTICS_CONTEXT_VARIABLES_TABLE);
		db.execSQL(CREATE_ANALYTICS_CONTEXT_VARIABLES_TABLE);

		ArtisanDebug.i(LOG_TAG, "ARAnalyticsContextVariable table created...");

		// Session Table
		String CREATE_APP_SESSION_TABLE = String.format("create table if not exists %s (" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " + "%s TEXT, " +
				"%s Boolean, " + "%s TEXT, " + "%s TEXT, " + "%s TEXT, " + "%s TEXT, " + "%s TEXT) ",
				SESSION_TABLE, "_ID", SESSION_SESSION_ID,
				SESSION_ACTIVE, SESSION_CREATED_DATE, SESSION_LATITUDE, SESSION_LONGITUDE, SESSION_SESSION_COUNT, SESSION_SESSION_LASTSESSION);

		// The key column of this table is literally _ID, which querySessionRowId selects by that
		// name.
		db.execSQL(CREATE_APP_SESSION_TABLE);
		ArtisanDebug.i(LOG_TAG, "ARAppSession table created...");
		
		//Session History table
		String CREATE_APP_SESSION_HISTORY_TABLE = String.format("create table if not exists %s (" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " + "%s TEXT, "
				+ "%s TEXT) ",
				SESSION_HISTORY_TABLE, SESSION_HISTORY_ID, SESSION_HISTORY_SESSION_ID,
				SESSION_HISTORY_CREATED_DATE);

		db.execSQL(CREATE_APP_SESSION_HISTORY_TABLE);
		ArtisanDebug.i(LOG_TAG, "AppSessionHistoryTable table created...");
		
		
		// Reads go through getColumnIndex by name, so the column order here does not affect
		// cursorToEvent.
		String CREATE_ANALYTICS_EVENT_TABLE = String
				.format("create table if not exists %s (%s INTEGER  PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, "
						+ "%s TEXT, %s TEXT, %s TEXT, %s TEXT, " + "%s TEXT, %s TEXT, %s TEXT ) ", EVENT_TABLE, EVENT_ID, SESSION_ID,
								EVENT_TIMESTAMP, EVENT_SCREEN, EVENT_EVENT, EVENT_EVENT_TYPE, EVENT_VIEW_TYPE, EVENT_VALUE,
								EVENT_LOCATION, "Submitted", EVENT_TYPE, "VersionNumber");

		db.execSQL(CREATE_ANALYTICS_EVENT_TABLE);
		ArtisanDebug.i("ARAnalyticsEvent table created...");

		// The link table reuses the _ID name from EVENT_ID for its own autoincrement key. Event_ID
		// and Variable_ID hold the linked ids as text.
		String CREATE_ANALYTICS_VARIABLE_TABLE = String.format(
				"create table if not exists %s" + "( %s INTEGER  PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT) ",
				VARIABLE_TABLE, EVENT_ID, VARIABLE_EVENT_ID, VARIABLE_VARIABLE_ID);

		db.execSQL(CREATE_ANALYTICS_VARIABLE_TABLE);
		ArtisanDebug.i(LOG_TAG, "ARAnalyticsVariable table created...");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ArtisanDebug.d("", "Upgrading database from " + oldVersion + " to " + newVersion);
		db.execSQL("DROP TABLE IF EXISTS " + SESSION_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + VARIABLE_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + CONTEXT_VARIABLE_TABLE);

		onCreate(db);
	}

	@Override
	public final boolean trimOldEvents() {
		// Holding the static lock across the count, the reads and the deletes keeps other callers
		// in this process from saving or deleting events in between.
		synchronized (dbLock) {
			boolean deleted = false;
			SQLiteDatabase database = this.getWritableDatabase();
			// Trimming runs only above 1024 rows and removes at most 10 rows per call. With 1030
			// events, one call leaves 1020 and returns true, and the next call returns false.
			if (countEvents(database) > 1024) {
				// The session ids are collected before the delete because the rows that carry them
				// are gone afterwards. The TreeSet drops duplicates, so each session is checked
				// once.
				Set<String> sessionIds = new TreeSet<String>();
				String query = "select  " + SESSION_ID + "  from " + EVENT_TABLE + " LIMIT 10";
				Cursor cursor;
				if ((cursor = database.rawQuery(query, null)) != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							sessionIds.add(cursor.getString(cursor.getColumnIndex(SESSION_ID)));
							cursor.moveToNext();
						}
					}
					cursor.close();
				}

				// The subquery picks the 10 lowest _ID values, so the delete itself needs no LIMIT
				// clause.
				query = "delete from " + EVENT_TABLE + "  where  " + EVENT_ID + "  in (select " + EVENT_ID + " from "
						+ EVENT_TABLE + " order by " + EVENT_ID + " LIMIT 10)";
				ArtisanDebug.d("", "query " + query);
				database.execSQL(query);
				ArtisanDebug.d("", "$#$ Deleted 10 events");

				// Runs after the delete, so a session counts as used only by the events that
				// remain.
				deleteOrphanSessions(sessionIds, database);

				deleted = true;
			}
			database.close();
			return deleted;
		}
	}

	/**
	 * For each id, a session row is deleted only when no event row still refers to it and its
	 * Active value is "0". The current active session therefore survives even when it has no
	 * events.
	 */
	private static void deleteOrphanSessions(Set<String> sessionIds, SQLiteDatabase database) {
		Cursor cursor;
		for (String sessionId : sessionIds) {
			if ((cursor = database.rawQuery("select " + EVENT_ID + " from " + EVENT_TABLE + " where "
					+ SESSION_ID + " = ?", new String[] { sessionId })) != null) {
				if (cursor.getCount() == 0) {
					database.execSQL("delete from " + SESSION_TABLE + " where " + SESSION_ID
							+ " = ? AND " + SESSION_ACTIVE + " = ?", new String[] { sessionId, "0" });
					ArtisanDebug.i("Deleted session id: " + sessionId + " from the DB");
				}
				cursor.close();
			}
		}
	}

	@Override
	public final int getEventCount() {
		synchronized (dbLock) {
			SQLiteDatabase database = this.getReadableDatabase();
			// Counts by loading every event row and reading Cursor.getCount, so the cost grows
			// with the table size.
			int count = countEvents(database);
			database.close();

			return count;
		}
	}

	/**
	 * Uses the caller's open handle and does not close it.
	 */
	private static int countEvents(SQLiteDatabase db) {
		return countForQuery("select * from " + EVENT_TABLE, db);
	}

	/**
	 * Returns 0 when rawQuery gives no cursor. Otherwise it returns the row count of the full
	 * result.
	 */
	private static int countForQuery(String query, SQLiteDatabase db) {
		int count = 0;
		Cursor cursor;
		if ((cursor = db.rawQuery(query, null)) != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Reads the event row at the cursor's current position without moving the cursor, and looks up
	 * the session in the same database.
	 */
	private static AnalyticsEvent cursorToEvent(Cursor cursor, SQLiteDatabase database) {
		String eventId = cursor.getString(cursor.getColumnIndex(EVENT_ID));
		String sessionId = cursor.getString(cursor.getColumnIndex(SESSION_ID));
		String timeStamp = cursor.getString(cursor.getColumnIndex(EVENT_TIMESTAMP));
		String screen = cursor.getString(cursor.getColumnIndex(EVENT_SCREEN));
		String event = cursor.getString(cursor.getColumnIndex(EVENT_EVENT));
		String eventType = cursor.getString(cursor.getColumnIndex(EVENT_EVENT_TYPE));
		String viewType = cursor.getString(cursor.getColumnIndex(EVENT_VIEW_TYPE));
		String value = cursor.getString(cursor.getColumnIndex(EVENT_VALUE));
		String type = cursor.getString(cursor.getColumnIndex(EVENT_TYPE));
		String location = cursor.getString(cursor.getColumnIndex(EVENT_LOCATION));

		// valueOf throws IllegalArgumentException for an unknown Type, and Long.valueOf below
		// throws NumberFormatException for a non-numeric timestamp. Neither is caught, so one such
		// row ends getEvents with an exception.
		AnalyticsEvent analyticsEvent = new AnalyticsEvent(AnalyticsEventType.valueOf(type));
		analyticsEvent.setId(eventId);
		// querySession returns null when no session row matches. An event saved without a session
		// carries an empty id, which finds no row unless a session was saved with that id, so
		// getEvents then sees a null session.
		Session session = querySession(sessionId, database);
		analyticsEvent.setSession(session);
		analyticsEvent.setTimeStamp(Long.valueOf(timeStamp));
		analyticsEvent.setScreen(screen);
		analyticsEvent.setEvent(event);
		analyticsEvent.setEventType(eventType);
		analyticsEvent.setViewType(viewType);
		analyticsEvent.setValue(value);
		analyticsEvent.setLocation(location);

		return analyticsEvent;
	}

	@Override
	public final List<AnalyticsEvent> getEvents() {
		synchronized (dbLock) {

			SQLiteDatabase database = this.getReadableDatabase();
			// TimeStamp is declared TEXT, so the order compares strings. Timestamps with the same
			// number of digits still sort chronologically.
			Cursor cursor = database.rawQuery("select * from " + EVENT_TABLE + " order by " + EVENT_TIMESTAMP + " asc ", null);

			List<AnalyticsEvent> events = new ArrayList<AnalyticsEvent>();
			if (cursor != null && cursor.getCount() > 0) {
				AnalyticsEvent event;
				List<AnalyticsVariable> variables;
				List<AnalyticsVariable> loadedVariables;

				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					event = cursorToEvent(cursor, database);
					variables = event.getVariables();

					// Linked event variables come first, then the session's context variables.
					// Both are appended to the list that getVariables returns.
					loadedVariables = loadEventVariables(event, database);
					if (event.getSession() == null) {
						ArtisanDebug
								.w("Session was null for analytics event -- did you call setExperimentViewedForExperiment() before Artisan was initialized? Printing event at the DEBUG level:");
						ArtisanDebug.d(String.format("Null session for analytics event: %s", event));
					} else {
						// Context variables are found through the session, so every event of one
						// session receives the same set of them.
						loadedVariables.addAll(loadContextVariables(event.getSession().getSessionId(), database));
					}

					variables.addAll(loadedVariables);
					events.add(event);
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			database.close();

			return events;
		}
	}

	/**
	 * Resolves the string session id to the session's row _ID, then loads the context variables
	 * whose SessionID equals that number as text. Returns an empty list when the lookup reports no
	 * value.
	 */
	private static List<AnalyticsVariable> loadContextVariables(String sessionId, SQLiteDatabase database) {
		List<AnalyticsVariable> variables = new ArrayList<AnalyticsVariable>();
		LookupResult<Integer> lookupResult = querySessionRowId(sessionId, database);
		if (!lookupResult.isPresent()) {
			return variables;
		}

		Cursor cursor;
		// The column names are written literally in this query, not taken from the constants, so
		// renaming a constant also means editing this string.
		if ((cursor = database
				.rawQuery(
						"select Name, Value, Scope, Type, Source, Tag from ARAnalyticsContextVariable where SessionID = ?",
						new String[] { lookupResult.get().toString() })) != null && cursor.getCount() > 0) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex(CONTEXT_NAME));
				String value = cursor.getString(cursor.getColumnIndex(CONTEXT_VALUE));
				VariableScope scope = VariableScope.valueOf(cursor.getString(cursor.getColumnIndex(CONTEXT_SCOPE))
						.toUpperCase(Locale.US));
				VariableType type = VariableType.valueOf(cursor.getString(cursor.getColumnIndex(CONTEXT_TYPE))
						.toUpperCase(Locale.US));
				VariableSource source = VariableSource.valueOf(cursor.getString(cursor.getColumnIndex(CONTEXT_SOURCE))
						.toUpperCase(Locale.US));
				boolean tag = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(CONTEXT_IS_TAG)));
				variables.add(new AnalyticsVariable(name, value, scope, type, source, tag));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return variables;
	}

	/**
	 * Load context variables referenced by an event from the database.
	 *
	 * @return A list of context variables, possibly empty.
	 */
	private static List<AnalyticsVariable> loadEventVariables(AnalyticsEvent event, SQLiteDatabase database) {
		// Works in two steps: it collects the variable ids linked to the event, then fetches those
		// rows with one IN query. Returns an empty list, never null, when no link rows exist.
		List<AnalyticsVariable> eventVariables = null;
		// The event id is concatenated as an unquoted literal. It is the _ID text that
		// cursorToEvent read from the event row.
		String query = "select * from " + VARIABLE_TABLE + " where " + VARIABLE_EVENT_ID + " = " + event.getId();

		Cursor cursor = database.rawQuery(query, null);
		List<String> variableIds = null;

		if (cursor != null && cursor.getCount() > 0) {
			variableIds = new ArrayList<String>();
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				variableIds.add(cursor.getString(cursor.getColumnIndex(VARIABLE_VARIABLE_ID)));
			}
		}
		if (cursor != null) {
			cursor.close();
		}


		if (variableIds != null && variableIds.size() > 0) {
			eventVariables = new ArrayList<AnalyticsVariable>();
			// Linked ids 4, 9 and 12 produce the clause _ID in (4,9,12).
			String joinedVariableIds = joinWithCommas(variableIds);
			Cursor variableCursor;
			if ((variableCursor = database.rawQuery("select * from " + CONTEXT_VARIABLE_TABLE + " where "
					+ CONTEXT_ID + " in (" + joinedVariableIds + ")", null)) != null && variableCursor.getCount() > 0) {
				for (variableCursor.moveToFirst(); !variableCursor.isAfterLast(); variableCursor.moveToNext()) {
					String name = variableCursor.getString(variableCursor.getColumnIndex(CONTEXT_NAME));
					String value = variableCursor.getString(variableCursor.getColumnIndex(CONTEXT_VALUE));
					VariableScope scope = VariableScope.valueOf(variableCursor.getString(variableCursor.getColumnIndex(CONTEXT_SCOPE))
							.toUpperCase(Locale.US));
					VariableType type = VariableType.valueOf(variableCursor.getString(variableCursor.getColumnIndex(CONTEXT_TYPE))
							.toUpperCase(Locale.US));
					VariableSource source = VariableSource.valueOf(variableCursor.getString(
							variableCursor.getColumnIndex(CONTEXT_SOURCE)).toUpperCase(Locale.US));
					boolean tag = Boolean.parseBoolean(variableCursor.getString(variableCursor.getColumnIndex(CONTEXT_IS_TAG)));
					eventVariables.add(new AnalyticsVariable(name, value, scope, type, source, tag));
				}
			}
			if (variableCursor != null) {
				variableCursor.close();
			}
		} else {

			eventVariables = new ArrayList<AnalyticsVariable>();
		}

		return eventVariables;
	}

	/**
	 * For example, ["4", "9", "12"] becomes "4,9,12", and an empty list yields an empty string.
	 */
	private static String joinWithCommas(List<String> strings) {
		StringBuilder builder = new StringBuilder();
		for (int index = 0; index < strings.size(); ++index) {
			if (index == strings.size() - 1) {
				builder.append(strings.get(index));
			} else {
				builder.append(strings.get(index) + ",");
			}
		}
		return builder.toString();
	}

	/**
	 * Marks every existing session inactive and derives the new session's count and last-session
	 * date from the history table. It then inserts the session as active and appends it to the
	 * history.
	 */
	@Override
	public final void saveSession(Session session) {

		ContentValues contentValues;
		synchronized (dbLock) {
			SQLiteDatabase database = getWritableDatabase();

			contentValues = new ContentValues();

			contentValues.put(SESSION_ACTIVE, false);
			// A null where clause updates every row, so the row inserted below is left as the only
			// active one.
			database.update(SESSION_TABLE, contentValues, null, null);
			
			// calculate last session
			long lastSessionDate = 0;
			int sessionCount = 1;
			Cursor cursor;
			if ((cursor = database.rawQuery("select * from " + SESSION_HISTORY_TABLE, null)) != null) {
				// The count is the number of history rows plus one. With three earlier sessions in
				// history the new one becomes session 4, and an empty history gives 1.
				sessionCount = cursor.getCount() + 1;
				cursor.close();
			}
			session.setUserSessionCount(sessionCount);
			// The last row the cursor returns supplies the previous creation date, and with no
			// history the date stays 0. This runs before the new history row is inserted,
			// otherwise the session would read its own date.
			if ((cursor = database.rawQuery("select " + SESSION_HISTORY_CREATED_DATE + " from " + SESSION_HISTORY_TABLE, null)) != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToLast();
					lastSessionDate = cursor.getLong(cursor.getColumnIndex(SESSION_HISTORY_CREATED_DATE));
				}
				cursor.close();
			}
			
			
			session.setLastSessionDate(lastSessionDate);

			contentValues = new ContentValues();
			
			contentValues.put(SESSION_SESSION_ID, session.getSessionId());
			contentValues.put(SESSION_CREATED_DATE, session.getCreatedDate());
			contentValues.put(SESSION_SESSION_LASTSESSION, session.getLastSessionDate());
			contentValues.put(SESSION_SESSION_COUNT, session.getUserSessionCount());
			contentValues.put(SESSION_ACTIVE, true);

			// The session row and the history row are separate inserts. deleteOrphanSessions may
			// later remove session rows, but no method here deletes history rows, so the count
			// keeps growing.
			database.insert(SESSION_TABLE, null, contentValues);
			
			contentValues = new ContentValues();
			
			contentValues.put(SESSION_HISTORY_SESSION_ID, session.getSessionId());
			contentValues.put(SESSION_HISTORY_CREATED_DATE, session.getCreatedDate());
			database.insert(SESSION_HISTORY_TABLE, null, contentValues);
			
			database.close();
		}
	}

	@Override
	public final void saveEvent(AnalyticsEvent event) {
		// Takes the lock and a writable handle, delegates to the static overload, then closes the
		// handle.
		synchronized (dbLock) {
			SQLiteDatabase writableDatabase = this.getWritableDatabase();
			saveEvent(event, writableDatabase);
			writableDatabase.close();
		}
	}

	/**
	 * The steps run in order: event row, its id, variable rows, then link rows.
	 * getTrailingContextVariableIds depends on the variable rows being the newest in their table.
	 */
	private static void saveEvent(AnalyticsEvent event, SQLiteDatabase database) {

		ContentValues contentValues = new ContentValues();
		Session session = event.getSession();
		// An event without a session is saved with an empty Session_ID rather than null.
		String sessionId = "";
		if (session != null) {
			sessionId = session.getSessionId();
		}

		contentValues.put(SESSION_ID, sessionId);
		contentValues.put(EVENT_TIMESTAMP, event.getTimeStamp());
		contentValues.put(EVENT_SCREEN, event.getScreen());
		contentValues.put(EVENT_EVENT, event.getEvent());
		contentValues.put(EVENT_EVENT_TYPE, event.getEventType());
		contentValues.put(EVENT_VIEW_TYPE, event.getViewType());
		contentValues.put(EVENT_VALUE, event.getValue());
		contentValues.put(EVENT_TYPE, event.getType().toString());
		contentValues.put(EVENT_LOCATION, event.getLocation());
		database.insert(EVENT_TABLE, null, contentValues);

		String lastId = "";
		Cursor cursor;

		if ((cursor = database.rawQuery("select " + EVENT_ID + " from " + EVENT_TABLE, null)) != null) {
			if (cursor.getCount() > 0) {
				// Takes the _ID of the final row the cursor returns as the new event's id. The
				// lock keeps other writers using this lock from adding a row between the insert
				// and this query.
				cursor.moveToLast();
				lastId = cursor.getString(cursor.getColumnIndex(EVENT_ID));
			}
			cursor.close();
		}

		// Returns the event's variable list, or null when it has none, which
		// getTrailingContextVariableIds treats as zero rows.
		List<AnalyticsVariable> analyticsVariables = AnalyticsDao.insertContextVariables(event, database);

		List<String> contextVariableIds = AnalyticsDao.getTrailingContextVariableIds(analyticsVariables, database);
		AnalyticsDao.insertEventVariables(lastId, contextVariableIds, database);
	}

	/**
	 * The same ContentValues is reused, and each put replaces the previous pair, so one row is
	 * inserted per variable id. An empty id list inserts nothing.
	 */
	private static void insertEventVariables(String eventId, List<String> contextVariableIds, SQLiteDatabase database) {
		ContentValues content = new ContentValues();
		for (String contextVariableId : contextVariableIds) {
			content.put(VARIABLE_EVENT_ID, eventId);
			content.put(VARIABLE_VARIABLE_ID, contextVariableId);
			database.insert(VARIABLE_TABLE, null, content);
		}
	}

	/**
	 * Get the _ID of the last context variables inserted into the database,
	 * taking the size of <tt>newlyInsertedContextVariables</tt> as the number
	 * of IDs to return, counted from the end of the table. Nothing is returned
	 * while the table is empty.
	 * 
	 * @param newlyInsertedContextVariables
	 *            A list containing context variables being inserted, as
	 *            returned by <tt>insertContextVariables()</tt>.
	 */
	private static List<String> getTrailingContextVariableIds(List<AnalyticsVariable> newlyInsertedContextVariables,
			SQLiteDatabase database) {
		// Selects every _ID in the variables table and keeps only the last curCount of them.
		String query = "select " + CONTEXT_ID + " from " + CONTEXT_VARIABLE_TABLE;

		int curCount = (newlyInsertedContextVariables == null) ? 0 : newlyInsertedContextVariables.size();

		Cursor cursor;
		List<String> contextVariableIds = new ArrayList<String>();
		if ((cursor = database.rawQuery(query, null)) != null) {
			if (cursor.getCount() > 0) {
				// With 7 rows and 3 new variables, the cursor moves to position 4 and reads
				// positions 4, 5 and 6. With 0 new variables it moves to 7, past the end, so the
				// list is empty.
				cursor.moveToPosition(cursor.getCount() - curCount);

				for (; !cursor.isAfterLast(); cursor.moveToNext()) {
					contextVariableIds.add(cursor.getString(cursor.getColumnIndex(CONTEXT_ID)));
				}
			}
			cursor.close();
		}

		return contextVariableIds;
	}

	/**
	 * Insert the variables of an event into the context variables table.
	 *
	 * @param event
	 *            The event whose variable should be saved.
	 * @param database
	 *            The database to do the work in.
	 * @return The event's variables, or null if it has none.
	 */
	private static List<AnalyticsVariable> insertContextVariables(AnalyticsEvent event, SQLiteDatabase database) {
		// Rows written here carry no SessionID, so loadContextVariables never returns them. They
		// are reached only through the link table.
		List<AnalyticsVariable> analyticsVariables = event.getVariables();
		if (analyticsVariables != null) {
			for (AnalyticsVariable variable : analyticsVariables) {
				ContentValues content = new ContentValues();
				content.put(CONTEXT_NAME, variable.getName());
				content.put(CONTEXT_VALUE, variable.getValue());
				// Scope is stored as toString without lower-casing, while type and source are
				// lower-cased. All three are upper-cased on read.
				content.put(CONTEXT_SCOPE, variable.getScope().toString());
				content.put(CONTEXT_TYPE, variable.getType().toString().toLowerCase(Locale.US));
				content.put(CONTEXT_SOURCE, variable.getSource().toString().toLowerCase(Locale.US));
				content.put(CONTEXT_IS_TAG, variable.isTag() + "");
				database.insert(CONTEXT_VARIABLE_TABLE, null, content);
			}
		}
		return analyticsVariables;
	}

	/**
	 * Writes session-level variables tagged with the given sessionId. contextVariables must not be
	 * null, because the for-each loop dereferences it. These rows get no link entries, so
	 * deleteEvents never removes them.
	 */
	@Override
	public final void saveContextVariables(List<AnalyticsVariable> contextVariables, String sessionId) {
		synchronized (dbLock) {
			SQLiteDatabase writableDatabase = this.getWritableDatabase();
			for (AnalyticsVariable variable : contextVariables) {
				ContentValues content = new ContentValues();
				content.put(CONTEXT_NAME, variable.getName());
				content.put(CONTEXT_VALUE, variable.getValue());
				content.put(CONTEXT_SCOPE, variable.getScope().toString());
				// On read, a row is found only when this value equals the session table's row _ID
				// as text, such as the value findSessionRowId returns.
				content.put(CONTEXT_SESSION_ID, sessionId);
				content.put(CONTEXT_SOURCE, variable.getSource().toString().toLowerCase(Locale.US));
				content.put(CONTEXT_TYPE, variable.getType().toString().toLowerCase(Locale.US));
				content.put(CONTEXT_IS_TAG, variable.isTag() + "");
				writableDatabase.insert(CONTEXT_VARIABLE_TABLE, null, content);
			}
			writableDatabase.close();
		}
	}

	/**
	 * Runs querySessionRowId under the lock on a readable handle and closes the handle before
	 * returning.
	 */
	@Override
	public final LookupResult<Integer> findSessionRowId(String sessionId) {
		LookupResult<Integer> sessionRowId;
		synchronized (dbLock) {
			SQLiteDatabase database = this.getReadableDatabase();
			sessionRowId = querySessionRowId(sessionId, database);
			database.close();
		}

		return sessionRowId;
	}

	private static LookupResult<Integer> querySessionRowId(String sessionId, SQLiteDatabase database) {
		// A null id returns an empty result without running a query.
		if (sessionId == null) {
			return LookupResult.empty();
		}

		String findSessionQuery = "select _ID from " + SESSION_TABLE + " where " + SESSION_ID
				+ " = ?";
		Integer sessionRowId = null;
		Cursor cursor;
		if ((cursor = database.rawQuery(findSessionQuery, new String[] { sessionId })) == null) {
			return LookupResult.empty();
		} else {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					// When several rows share the id, only the first row's _ID is read. When none
					// match, sessionRowId stays null and is passed to LookupResult.of unchanged.
					sessionRowId = cursor.getInt(cursor.getColumnIndex("_ID"));
				}
			}
			cursor.close();
		}

		return LookupResult.of(sessionRowId);
	}

	/**
	 * Returns a new empty Session for a null id and null when no row matches. Otherwise it returns
	 * a Session filled from the matching row, and if several rows match, the last one read wins.
	 */
	private static Session querySession(String sessionId, SQLiteDatabase database) {
		Session session = null;

		Cursor cursor;
		if (sessionId == null) {
			session = new Session();
		} else {
			if ((cursor = database.rawQuery("select * from " + SESSION_TABLE + " where " + SESSION_ID + " = ?", new String[] { sessionId })) != null
					&& cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					session = new Session();
					String sessionValue = cursor.getString(cursor.getColumnIndex(SESSION_SESSION_ID));
					String currentCreatedDate = cursor.getString(cursor.getColumnIndex(SESSION_CREATED_DATE));
					String lastSessionValue =  cursor.getString(cursor.getColumnIndex(SESSION_SESSION_LASTSESSION));
					String sessionCount =  cursor.getString(cursor.getColumnIndex(SESSION_SESSION_COUNT));
					
					session.setSessionId(sessionValue);
					// Long.valueOf and Integer.valueOf throw NumberFormatException on null or
					// non-numeric text, so CreatedDate and SessionCount must be present.
					// LastSessionDate is optional and skipped when empty.
					session.setCreatedDate(Long.valueOf(currentCreatedDate));
					session.setUserSessionCount(Integer.valueOf(sessionCount));
					if (!TextUtils.isEmpty(lastSessionValue))
						session.setLastSessionDate(Long.valueOf(lastSessionValue));
					cursor.moveToNext();
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return session;
	}

	/**
	 * Turns each event's long timestamp into text, for use as an unquoted literal in
	 * deleteRowsByColumn.
	 */
	private static List<String> eventTimestamps(List<AnalyticsEvent> events) {
		List<String> timestamps = new ArrayList<String>();
		for (AnalyticsEvent event : events) {
			timestamps.add(event.getTimeStamp() + "");
		}

		return timestamps;
	}

	/**
	 * Keeps the ids in the order the lookup returned them, duplicates included.
	 */
	private static List<String> extractEventIds(List<EventSessionRef> refs) {
		List<String> eventIds = new ArrayList<String>();
		for (EventSessionRef ref : refs) {
			eventIds.add(ref.getEventId());
		}
		return eventIds;
	}

	/**
	 * Refs with event ids 5 and 8 give "5,8", and an empty list gives an empty string.
	 */
	private static String joinEventIds(List<EventSessionRef> refs) {
		StringBuilder builder = new StringBuilder();
		for (int index = 0; index < refs.size(); ++index) {
			String eventId = refs.get(index).getEventId();
			if (index == refs.size() - 1) {
				builder.append(eventId);
			} else {
				builder.append(eventId + ",");
			}
		}
		return builder.toString();
	}

	/**
	 * Copies the set into a list in the set's iteration order, which for the HashSet from
	 * queryVariableIds is unspecified.
	 */
	private static List<String> setToList(Set<String> variableIdSet) {
		List<String> variableIds = new ArrayList<String>();

		Iterator<String> iterator;
		if ((iterator = variableIdSet.iterator()) != null) {
			while (iterator.hasNext()) {
				variableIds.add(iterator.next());
			}
		}

		return variableIds;
	}

	/**
	 * Issues one delete per value, with the value concatenated into the where clause, so each
	 * value must be a valid SQL literal such as numeric text. An empty list deletes nothing.
	 */
	private static void deleteRowsByColumn(String table, String column, List<String> values, SQLiteDatabase database) {
		for (String value : values) {
			database.delete(table, column + " = " + value, null);
		}
	}

	/**
	 * The HashSet removes variable ids shared by several events. Returns an empty set when
	 * rawQuery gives no cursor.
	 */
	private static Set<String> queryVariableIds(String query, SQLiteDatabase database) {
		Cursor cursor;
		Set<String> variableIds = new HashSet<String>();
		if ((cursor = database.rawQuery(query, null)) == null) {
			return variableIds;
		}

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				variableIds.add(cursor.getString(cursor.getColumnIndex(VARIABLE_VARIABLE_ID)));
				cursor.moveToNext();
			}
		}

		cursor.close();

		return variableIds;
	}

	/**
	 * Does nothing for a null or empty list. Otherwise it looks up ids by timestamp, deletes the
	 * events, removes orphaned sessions, reads the linked variable ids, deletes the link rows,
	 * then deletes the variable rows.
	 */
	@Override
	public final void deleteEvents(List<AnalyticsEvent> events) {
		synchronized (dbLock) {
			if (events != null && events.size() > 0) {
				SQLiteDatabase database;
				String findEventsQuery;
				Cursor cursor;
				List<EventSessionRef> eventAndSessionIds;

				database = this.getWritableDatabase();
				eventAndSessionIds = null;

				StringBuilder builder = new StringBuilder();
				// Timestamps 100, 250 and 300 build the text "100,250,300" for the IN clause.
				for (int index = 0; index < events.size(); ++index) {
					long timeStamp = events.get(index).getTimeStamp();
					if (index == events.size() - 1) {
						builder.append(timeStamp + "");
					} else {
						builder.append(timeStamp + ",");
					}
				}

				String timestampsStr = builder.toString();

				// Ids and session ids are read before the delete, because later steps need them
				// and the rows will be gone.
				findEventsQuery = "select " + EVENT_ID + "," + SESSION_ID + " from " + EVENT_TABLE + " where "
						+ EVENT_TIMESTAMP + " in (" + timestampsStr + ")";
				if ((cursor = database.rawQuery(findEventsQuery, null)) != null) {
					if (cursor.getCount() > 0) {
						eventAndSessionIds = new ArrayList<EventSessionRef>();
						for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
							String eventId = cursor.getString(cursor.getColumnIndex(EVENT_ID));
							String sessionId = cursor.getString(cursor.getColumnIndex(SESSION_ID));
							eventAndSessionIds.add(new EventSessionRef(eventId, sessionId));
						}
					}
					cursor.close();
				}

				// Matching is by timestamp, so every stored event sharing a timestamp with one in
				// the list is removed as well.
				deleteRowsByColumn(EVENT_TABLE, EVENT_TIMESTAMP, eventTimestamps(events), database);

				// Delete orphaned sessions.
				if (eventAndSessionIds != null && eventAndSessionIds.size() > 0) {

					Set<String> sessionIdSet = new HashSet<String>();

					for (EventSessionRef ref : eventAndSessionIds) {
						String sessionId = ref.getSessionId();
						// Null session ids are skipped. Empty ones from session-less events are
						// kept and checked like any other id.
						if (sessionId != null) {
							sessionIdSet.add(sessionId);
						}
					}
					AnalyticsDao.deleteOrphanSessions(sessionIdSet, database);
				}

				String eventIds = "";
				if (eventAndSessionIds != null) {
					eventIds = AnalyticsDao.joinEventIds(eventAndSessionIds);
				}

				// Variable ids must be read before the link rows are deleted below, since the link
				// table is the only place that ties them to these events.
				String findVariablesQuery = "select " + VARIABLE_VARIABLE_ID + " from " + VARIABLE_TABLE + " where "
						+ VARIABLE_EVENT_ID + " in (" + eventIds + ")";
				Set<String> variableIdSet = queryVariableIds(findVariablesQuery, database);

				if (eventAndSessionIds != null) {
					List<String> eventIdList = AnalyticsDao.extractEventIds(eventAndSessionIds);
					deleteRowsByColumn(VARIABLE_TABLE, VARIABLE_EVENT_ID, eventIdList, database);
				}

				List<String> variableIds = setToList(variableIdSet);
				// Removes only the variable rows linked to the deleted events. Context variables
				// saved by saveContextVariables have no links and remain.
				deleteRowsByColumn(CONTEXT_VARIABLE_TABLE, CONTEXT_ID, variableIds, database);

				database.close();
			}
		}
	}
}
