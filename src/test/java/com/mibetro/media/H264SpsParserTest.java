/*
 * Feeds hex-encoded SPS NAL units to H264SpsParser.parseResolution and checks the width and height
 * it reports, including the 720x576 result expected both for a size it does not list and for a
 * unit the test calls bad.
 */
package com.mibetro.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H264SpsParserTest {

	private static SpsInfo parse(String nalHex) {
		// Each pair of hex digits becomes one byte; an odd trailing digit is dropped by the
		// integer division.
		byte[] nal = new byte[nalHex.length() / 2];
		for (int i = 0; i < nal.length; i++)
			nal[i] = (byte) Integer.parseInt(nalHex.substring(2 * i, 2 * i + 2), 16);
		// The parser starts after the NAL header byte.
		return new H264SpsParser().parseResolution(nal, 1, nal.length - 1);
	}

	@Test
	public void readsBaselineAndHighProfileSpsWithCropping() {
		Object[][] cases = { { "6742c014d9016096c044000003000400000300c83c50a92000", 352, 288 },
				{ "6764001facd9405005bb011000000300100000030320f183196000", 1280, 720 },
				{ "6742c028d900780227e5c044000003000400000300c83c60c92000", 1920, 1080 } };
		for (Object[] sps : cases) {
			SpsInfo info = parse((String) sps[0]);
			assertEquals(sps[1], info.getWidth());
			assertEquals(sps[2], info.getHeight());
			// All three units are also expected to leave log2MaxFrameNum at 0.
			assertEquals(0, info.log2MaxFrameNum);
		}
	}

	@Test
	public void fallsBackTo720x576ForUnlistedSizesAndBadSps() {
		SpsInfo unlisted = parse("6742c014da050664");
		SpsInfo bad = parse("6742ff");
		for (SpsInfo info : new SpsInfo[] { unlisted, bad }) {
			assertEquals(720, info.getWidth());
			assertEquals(576, info.getHeight());
		}
	}
}
