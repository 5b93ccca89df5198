/*
 * Tests the analytics DAO against a Robolectric SQLite database: reading events back with their
 * variables, deleting events along with the rows that depend on them, trimming stored events, and
 * numbering sessions. Each test saves a session first and then events tied to it; the helpers
 * build events, read variables back as "name=value tag" strings, and count raw table rows.
 */
package com.dorvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsEventType;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.database.AnalyticsDao;
import com.dorvilor.trackevent.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsDaoTest {

	private final AnalyticsDao store = TestHost.store();

	private static AnalyticsVariable variable(String name, String value) {
		// The last argument makes each variable a tag, which names() shows as " tag".
		return new AnalyticsVariable(name, value, VariableScope.SESSION, VariableType.STRING, VariableSource.SYSTEM, true);
	}

	private AnalyticsEvent saveEvent(Session session, long timeStamp, AnalyticsVariable... variables) {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEventType.APP_EVENT);
		event.setSession(session);
		event.setTimeStamp(timeStamp);
		// Names the event after its time stamp, so time stamp 1011 gives "event1011".
		event.setEvent("event" + timeStamp);
		Collections.addAll(event.getVariables(), variables);
		store.saveEvent(event);
		return event;
	}

	private static List<String> names(AnalyticsEvent event) {
		List<String> names = new ArrayList<>();
		for (AnalyticsVariable variable : event.getVariables()) {
			names.add(variable.getName() + "=" + variable.getValue() + (variable.isTag() ? " tag" : ""));
		}
		return names;
	}

	private int rows(String table) {
		SQLiteDatabase database = store.getReadableDatabase();
		// Counts the rows of a table directly, bypassing the DAO; try-with-resources closes the
		// cursor.
		try (Cursor cursor = database.rawQuery("select * from " + table, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void eventsReadBackWithTheirOwnThenTheSessionsVariables() {
		Session session = new Session("s1");
		store.saveSession(session);
		// The session's context variables are keyed by the session's row id as text.
		store.saveContextVariables(Collections.singletonList(variable("device", "pixel")),
				store.findSessionRowId("s1").get().toString());
		saveEvent(session, 10, variable("color", "red"), variable("size", "L"));
		saveEvent(session, 20, variable("color", "blue"));

		List<AnalyticsEvent> events = store.getEvents();
		// An event's own variables come first, in insertion order, followed by the session's
		// context variables.
		assertEquals(List.of("color=red tag", "size=L tag", "device=pixel tag"), names(events.get(0)));
		assertEquals(List.of("color=blue tag", "device=pixel tag"), names(events.get(1)));
		assertEquals("s1", events.get(1).getSession().getSessionId());
	}

	@Test
	public void deleteEventsRemovesTheirVariablesAndOrphanedInactiveSessions() {
		Session old = new Session("old");
		store.saveSession(old);
		AnalyticsEvent oldEvent = saveEvent(old, 10, variable("color", "red"));
		Session current = new Session("current");
		store.saveSession(current);
		AnalyticsEvent currentEvent = saveEvent(current, 20, variable("color", "blue"));

		// Deleting the older event must also delete its variable rows and its session "old", which
		// is no longer active.
		store.deleteEvents(Collections.singletonList(oldEvent));
		assertEquals(1, store.getEventCount());
		assertEquals(1, rows("ARAnalyticsContextVariable"));
		assertEquals(1, rows("ARAnalyticsVariable"));
		assertFalse(store.findSessionRowId("old").isPresent());

		// Once its last event is gone, "current" is still kept, because it is the active session.
		store.deleteEvents(Collections.singletonList(currentEvent));
		assertEquals(0, store.getEventCount());
		assertTrue("the active session stays", store.findSessionRowId("current").isPresent());
	}

	@Test
	public void trimOldEventsDropsTheTenOldestPast1024() {
		Session session = new Session("s");
		store.saveSession(session);
		for (int i = 1; i <= 1024; i++) {
			saveEvent(session, 1000 + i);
		}
		// Exactly 1024 stored events is not over the limit, so nothing is trimmed.
		assertFalse(store.trimOldEvents());
		saveEvent(session, 2025);
		// At 1025 the ten oldest are dropped: 1025 − 10 = 1015 remain, and the oldest left has
		// time stamp 1011.
		assertTrue(store.trimOldEvents());
		List<AnalyticsEvent> events = store.getEvents();
		assertEquals(1015, events.size());
		assertEquals("event1011", events.get(0).getEvent());
	}

	@Test
	public void saveSessionCountsSessionsAndKeepsThePreviousDate() {
		Session first = new Session("first");
		first.setCreatedDate(1000);
		store.saveSession(first);
		// The first session saved is counted as "1" and has no previous date, so that date is 0.
		assertEquals("1", first.getUserSessionCount());
		assertEquals(0, first.getLastSessionDate());

		Session second = new Session("second");
		store.saveSession(second);
		// The second session is counted as "2", and its last session date is the first session's
		// created date, 1000.
		assertEquals("2", second.getUserSessionCount());
		assertEquals(1000, second.getLastSessionDate());
	}
}
