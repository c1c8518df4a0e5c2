/*
 * Feeds RtpStreamDecoder the payloads that RtspServer cuts from the sample media, with no network.
 * Video must decode to a YUV frame that matches the expected picture, and AMR audio must reach PCM
 * written to an AudioTrack that Robolectric records.
 */
package com.mibetro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mibetro.audio.AudioPlayer;
import com.mibetro.host.RtspServer;
import com.mibetro.media.TimedPayload;
import com.mibetro.stream.RtpStreamDecoder;
import com.mibetro.yuv.YUVConvert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** RtpStreamDecoder's rules, fed with the payloads of the sample stream. */
@RunWith(RobolectricTestRunner.class)
public class RtpStreamDecoderTest {
	private ActivityController<VideoPlayer> controller;
	private VideoPlayer player;
	private RtspServer media;
	private RtpStreamDecoder decoder;

	@Before
	public void openPlayer() throws Exception {
		controller = VideoPlayerTest.openWithNoServer();
		player = controller.get();
		media = new RtspServer(PlaybackTest.PUID, new File("stubs/media"));
		decoder = new RtpStreamDecoder(player);
	}

	@After
	public void close() throws Exception {
		AndroidHost.close(controller);
	}

	/**
	 * Sends every payload of one video frame with consecutive sequence numbers from seq, timestamp
	 * frame * 3600 and type 96, and returns the last result; frame 2 gets timestamp 7200.
	 */
	private int feed(int frame, int seq) {
		int result = 0;
		for (byte[] payload : media.videoPayloads(frame))
			result = decoder.dispatchPacket(payload, seq++, frame * 3600, 96);
		return result;
	}

	@Test
	public void decodesThePictureFromTheParameterSetsOn() {
		assertNull(decoder.nextDecodedFrame());
		// Frames 1 to 4 sent ahead of frame 0 must each give -1 and leave the width at 0.
		for (int frame = 1; frame < 5; frame++)
			assertEquals(-1, feed(frame, frame));
		assertEquals(0, decoder.getWidth());
		feed(0, 10);
		feed(1, 20);
		assertEquals(352, decoder.getWidth());
		// Two frames were fed after frame 0, yet exactly one decoded frame is queued.
		TimedPayload yuv = decoder.nextDecodedFrame();
		assertNull(decoder.nextDecodedFrame());
		byte[] rgba = new byte[352 * 288 * 4];
		YUVConvert.yuv2rgb32(yuv.getData(), rgba, 352, 288, 352 + 32);
		PlaybackTest.assertPicture(352, (x, y) -> PlaybackTest.rgbaAt(rgba, 352, x, y));
	}

	@Test
	public void amrPayloadWithTwoFramesPlaysBoth() {
		feed(0, 0);
		List<byte[]> written = new ArrayList<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, pcm, format) -> written.add(pcm);
		ShadowAudioTrack.addAudioDataListener(listener);
		player.audioPlayer = new AudioPlayer();
		player.audioPlayer.start(1, 8000);

		for (int frame = 90; frame < 100; frame++)
			decoder.dispatchPacket(media.audioPayload(frame), frame, frame * 160, 97);
		byte[] first = media.audioPayload(100);
		byte[] second = media.audioPayload(101);
		// Merges two one-frame payloads: the shared CMR byte, both TOC entries, then both speech
		// blocks, so one byte shorter than the two together.
		byte[] both = new byte[first.length + second.length - 1];
		both[0] = first[0];
		// The top TOC bit tells the decoder another frame follows in the payload.
		both[1] = (byte) (first[1] | 0x80);
		both[2] = second[1];
		System.arraycopy(first, 2, both, 3, first.length - 2);
		System.arraycopy(second, 2, both, first.length + 1, second.length - 2);
		assertEquals(0, decoder.dispatchPacket(both, 1, 160, 97));
		assertEquals(-1, decoder.dispatchPacket(new byte[] { (byte) 0xf0 }, 2, 320, 97));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAudioTrack.removeAudioDataListener(listener);

		// Frames 90 to 99 give ten writes and the merged payload one; 640 bytes is 2 frames × 160
		// samples × 2 bytes.
		assertEquals(11, written.size());
		byte[] pcm = written.get(10);
		assertEquals(640, pcm.length);
		int loud = 0;
		// Rebuilds each little-endian 16-bit sample; over 100 of 320 above 1000 in magnitude rules
		// out near silence.
		for (int i = 0; i < 640; i += 2)
			loud += Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8)) > 1000 ? 1 : 0;
		assertTrue(loud > 100);
	}
}
