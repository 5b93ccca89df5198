/*
 * Session holds one tracking session's id, creation time, analytics event list and a push-id flag,
 * which are the four fields mapped to JSON names through Jackson. The string constructor stamps
 * the creation time. The last-session date and the user session count are kept alongside, and
 * getLastSessionDateString hands a positive last-session date to DateFormatter for a UTC string.
 */
package com.dorvilor.trackevent;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.utils.DateFormatter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Session implements Serializable {

    private static final long serialVersionUID = -5056561995671282268L;
    /**
     * Starts at -1 and keeps that value until setSessionDBKey assigns one.
     */
    private int sessionDBKey = -1;
    @JsonProperty("sessionId")
    private String sessionId;
    @JsonProperty("createdDate")
    private long createdDate;
    @JsonProperty("arAnalyticsEvents")
    private List<AnalyticsEvent> arAnalyticsEvents;
    /**
     * The JSON name differs from the field name, so serialized output uses
     * "recordedPushIdThisSession".
     */
    @JsonProperty("recordedPushIdThisSession")
    private boolean recordedPushIdAlreadyThisSession;
    /**
     * A value of 0 is treated as no previous session by getLastSessionDateString.
     */
    private long lastSessionDate = 0;
    private int userSessionCount = 1;

    /**
     * Leaves sessionId null and createdDate at 0.
     */
    public Session() {
    }

    public Session(String sessionId) {
        this.sessionId = sessionId;
        // Epoch milliseconds at construction time.
        this.createdDate = System.currentTimeMillis();
    }

    public int getSessionDBKey() {
        return sessionDBKey;
    }

    public void setSessionDBKey(int sessionDBKey) {
        this.sessionDBKey = sessionDBKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public List<AnalyticsEvent> getArAnalyticsEvents() {
        return arAnalyticsEvents;
    }

    public void setArAnalyticsEvents(List<AnalyticsEvent> arAnalyticsEvents) {
        this.arAnalyticsEvents = arAnalyticsEvents;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("Session ID: ")
                .append(sessionId);
        return sb.toString();
    }

    public boolean recordedPushIdAlreadyThisSession() {
        return recordedPushIdAlreadyThisSession;
    }

    public void setRecordedPushIdAlreadyThisSession(boolean recordedPushIdAlreadyThisSession) {
        this.recordedPushIdAlreadyThisSession = recordedPushIdAlreadyThisSession;
    }

    public long getLastSessionDate() {
        return lastSessionDate;
    }

    /**
     * Returns null unless lastSessionDate is positive; for example, 86400000 gives
     * "1970-01-02T00:00:00Z".
     */
    public String getLastSessionDateString() {
        String ret = null;
        if (lastSessionDate > 0) {
            ret = DateFormatter.formatUtc(new Date(lastSessionDate));
        }
        return ret;
    }

    /**
     * Exposes the int as text, so the default of 1 comes back as "1".
     */
    public String getUserSessionCount() {
        return String.valueOf(userSessionCount);
    }

    public void setLastSessionDate(long lastSessionDate) {
        this.lastSessionDate = lastSessionDate;
    }

    public void setUserSessionCount(int userSessionCount) {
        this.userSessionCount = userSessionCount;
    }
}
