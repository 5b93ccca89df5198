/*
 * Checks how a push message's payload is read from JSON: which open action it picks, when the
 * notification auto-cancels, and that toString writes the payload back as JSON. A last check
 * covers the UTC form of a session's last date.
 */
package com.dorvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvilor.json.ObjectMapperProvider;
import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.push.ArtisanPushPayload;
import com.dorvilor.trackevent.Session;

import org.junit.Test;

public class PushPayloadTest {

	/**
	 * Puts the fragment under a "payload" key and reads a whole ArtisanPushMessage with the shared
	 * mapper, so each test goes through the message's own mapping before taking the payload out.
	 */
	private static ArtisanPushPayload payload(String json) throws Exception {
		return ObjectMapperProvider.getMapper().readValue("{\"payload\":" + json + "}", ArtisanPushMessage.class).getPayload();
	}

	@Test
	public void plainOpenActionWinsOverTheForcedOne() throws Exception {
		ArtisanPushPayload both = payload("{\"ANA\":{\"PH\":\"plain\"},\"ANAF\":{\"PH\":\"forced\"}}");
		assertEquals("plain", both.getOpenAction().getPowerHookBlockId());
		ArtisanPushPayload forcedOnly = payload("{\"ANAF\":{\"URL\":\"app://x\"}}");
		assertTrue(forcedOnly.hasDeepLinkUrl());
		assertFalse(forcedOnly.hasPowerHookBlock());
		// Neither ANA nor ANAF is present here, so there is no open action at all.
		ArtisanPushPayload none = payload("{\"other\":1}");
		assertTrue(none.isOpenActionEmpty());
		assertNull(none.getOpenAction());
	}

	@Test
	public void autoCancelIsOffOnlyForAFlagOtherThanOne() throws Exception {
		assertTrue(payload("{\"ANA\":{}}").getOpenAction().isAutoCancelNotification());
		assertTrue(payload("{\"ANA\":{\"D\":\"1\"}}").getOpenAction().isAutoCancelNotification());
		assertFalse(payload("{\"ANA\":{\"D\":\"0\"}}").getOpenAction().isAutoCancelNotification());
	}

	@Test
	public void toStringWritesThePayloadJson() throws Exception {
		// The comparison is on strings, so the key order and the D flag kept as the string "0"
		// must come out exactly as written.
		String json = "{\"ANA\":{\"D\":\"0\",\"PH\":\"b\",\"PHP\":{\"k\":\"v\"},\"URL\":\"u\"}}";
		assertEquals(json, payload(json).toString());
	}

	@Test
	public void lastSessionDateIsWrittenInUtc() {
		Session session = new Session("s");
		assertNull(session.getLastSessionDateString());
		// 86,400,000 ms is one day after the epoch, and 1000 ms more gives one second past
		// midnight; the expected string holds in any JVM zone only if the writer uses UTC.
		session.setLastSessionDate(86_400_000L + 1000);
		assertEquals("1970-01-02T00:00:01Z", session.getLastSessionDateString());
	}
}
