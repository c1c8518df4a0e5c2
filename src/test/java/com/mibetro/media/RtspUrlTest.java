/*
 * Checks how RtspUrl parses a url: spaces around it are trimmed, and host, port, token, device id
 * and stream number come from the authority and query. Missing parts fall back to port 554, a
 * sessionid token, an empty device id and stream 1, while other schemes, short urls, host names
 * and a host ending in 255 are refused with IllegalArgumentException.
 */
package com.mibetro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtspUrlTest {

	@Test
	public void readsHostPortTokenDeviceAndStream() {
		// The device id and stream number are the two parts of the PUID-ChannelNo value split at
		// the dash, and A gives the token.
		RtspUrl url = new RtspUrl(" rtsp://127.0.0.1:8006/service?PUID-ChannelNo=180101111000006-2&A=token&x=1 ");
		assertEquals("127.0.0.1", url.getHost());
		assertEquals(8006, url.getPort());
		assertEquals("token", url.getAuthToken());
		assertEquals("180101111000006", url.getDeviceId());
		assertEquals(2, url.getStreamNumber());
		RtspUrl bare = new RtspUrl("rtsp://10.255.255.1:8554");
		assertEquals("10.255.255.1", bare.getHost());
		assertEquals(8554, bare.getPort());
	}

	@Test
	public void fallsBackToDefaultPortSessionIdAndStreamOne() {
		RtspUrl url = new RtspUrl("rtsp://127.0.0.1/service?sessionid=abc&x=1");
		assertEquals(554, url.getPort());
		assertEquals("abc", url.getAuthToken());
		assertEquals("", url.getDeviceId());
		assertEquals(1, url.getStreamNumber());
		assertEquals("", new RtspUrl("rtsp://127.0.0.1/service?x=1&y=2").getAuthToken());
	}

	@Test
	public void refusesOtherSchemesShortUrlsAndBadHosts() {
		String[] refused = { "http://127.0.0.1:554/service", "rtsp://1.2.3.4", "rtsp://camera.local:554/x",
				"rtsp://127.0.0.255:554/x" };
		for (String text : refused) {
			try {
				new RtspUrl(text);
				fail("accepted " + text);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
