/*
 * Holds one analytics event: a fixed type, the session it belongs to, a timestamp and text fields
 * filled according to the type. ArtisanAnalyticsManager fills screen for SCREEN events, event and
 * screen for APP_EVENT events, and value for STATE events, then hands the event to the store.
 * EventDispatcher later groups stored events by their session. Everything except type and the
 * variables list can change through setters.
 */
package com.dorvilor.analytics;

import com.dorvilor.trackevent.Session;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsEvent {

    /**
     * Fixed at construction; it decides which text fields are filled.
     */
    private final AnalyticsEventType type;
    private final List<AnalyticsVariable> variables = new ArrayList<AnalyticsVariable>();
    private String id;
    /**
     * Null for events recorded without a session; EventDispatcher then groups them under a new
     * Session.
     */
    private Session session;
    /**
     * Milliseconds since the epoch, set when the event is recorded; zero until then.
     */
    private long timeStamp;
    private String screen;
    private String event;
    private String eventType;
    private String viewType;
    /**
     * For STATE events, the name of the AnalyticsManagerState constant.
     */
    private String value;
    private String location;

    public AnalyticsEvent(AnalyticsEventType type) {
        this.type = type;
    }

    public AnalyticsEventType getType() {
        return type;
    }

    /**
     * Never null; the store appends the variables it loads to this list.
     */
    public List<AnalyticsVariable> getVariables() {
        return variables;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Not written to JSON: the session carries its events when they are sent.
     */
    @JsonIgnore
    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
