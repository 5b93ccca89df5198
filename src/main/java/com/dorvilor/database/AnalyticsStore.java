/*
 * The storage contract: ArtisanAnalyticsManager saves sessions, events and context variables
 * through it, and EventDispatcher reads and deletes events through it.
 */
package com.dorvilor.database;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.common.LookupResult;
import com.dorvilor.trackevent.Session;

import java.util.List;

/**
 * Where analytics events, their variables and sessions are kept until they are sent.
 */
public interface AnalyticsStore {

	boolean trimOldEvents();

	int getEventCount();

	List<AnalyticsEvent> getEvents();

	void saveSession(Session session);

	void saveEvent(AnalyticsEvent event);

	/**
	 * ArtisanAnalyticsManager passes the session's row id from findSessionRowId here, as text.
	 */
	void saveContextVariables(List<AnalyticsVariable> contextVariables, String sessionId);

	LookupResult<Integer> findSessionRowId(String sessionId);

	void deleteEvents(List<AnalyticsEvent> events);
}
