/*
 * Serializes a list of sessions to JSON and queues one Volley POST to the analytics URL.
 */
package com.dorvilor.transport;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.dorvilor.json.ObjectMapperProvider;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

/**
 * POSTs sessions with their events to the server as a JSON array.
 */
public class AnalyticsTransport {

	private final IArtisanService service;

	public AnalyticsTransport(IArtisanService service) {
		this.service = service;
	}

	/**
	 * @return whether the sessions went out; the listener or errorListener then gets the answer.
	 */
	public boolean send(List<Session> sessions, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		String apiHost = service.getConfiguration().getApiHostPort();
		// A host of null, "" or spaces (for example "  ", which trims to length 0) sends nothing,
		// and the method returns false without calling either listener.
		if (apiHost == null || apiHost.trim().length() == 0) {
			ArtisanDebug.e(String.format("ApiHostPort is %s, so analytics are not sent", apiHost));
			return false;
		}
		// The body is serialized before queueing, so a serialization failure returns false, and
		// every call to getBody returns the same array.
		final byte[] body;
		try {
			body = ObjectMapperProvider.getMapper().writeValueAsBytes(sessions);
		} catch (JsonProcessingException e) {
			ArtisanDebug.e("Could not write analytics: " + e);
			return false;
		}
		// Volley delivers the response or error to the listeners later; true means only that the
		// request was queued.
		service.getRequestQueue().add(new StringRequest(Request.Method.POST, service.getArtisanAPI().getAnalyticsUrl(),
				listener, errorListener) {
			@Override
			public String getBodyContentType() {
				// Overridden because Volley's default body type is form-encoded, and this body is
				// JSON.
				return "application/json; charset=utf-8";
			}

			@Override
			public byte[] getBody() {
				return body;
			}
		});
		return true;
	}
}
