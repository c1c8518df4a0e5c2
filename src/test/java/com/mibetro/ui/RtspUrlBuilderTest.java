/*
 * Checks that RtspUrlBuilder turns a bundle's address, port, PUID and channel into the platform's
 * service URL, and that RtspUrl reads the port, device id and channel back.
 */
package com.mibetro.ui;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.mibetro.media.RtspUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtspUrlBuilderTest {

	@Test
	public void buildsThePlatformUrlFromTheBundle() {
		Bundle extras = new Bundle();
		extras.putString("valip", "127.0.0.1");
		extras.putInt("port", 8006);
		extras.putString("puid", "180101111000006");
		extras.putInt("channel", 3);
		String url = new RtspUrlBuilder(extras).buildUrl();
		assertEquals("rtsp://127.0.0.1:8006/service?PUID-ChannelNo=180101111000006-3"
				+ "&PlayMethod=0&StreamingType=1&A=zxvnms", url);
		// Parsing the built URL back proves both classes agree on its layout.
		RtspUrl parsed = new RtspUrl(url);
		assertEquals(8006, parsed.getPort());
		assertEquals("180101111000006", parsed.getDeviceId());
		assertEquals(3, parsed.getStreamNumber());
	}
}
