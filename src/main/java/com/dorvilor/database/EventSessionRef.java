/*
 * Immutable pair of two string ids, visible only inside the database package.
 */
package com.dorvilor.database;

/**
 * A stored event's row id with the id of the session it belongs to.
 */
final class EventSessionRef {

	private final String eventId;
	private final String sessionId;

	EventSessionRef(String eventId, String sessionId) {
		this.eventId = eventId;
		this.sessionId = sessionId;
	}

	String getEventId() {
		return eventId;
	}

	String getSessionId() {
		return sessionId;
	}
}
