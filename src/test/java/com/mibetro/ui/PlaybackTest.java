/*
 * Runs VideoPlayer end to end against RtspServer on loopback, which serves media from stubs/media
 * for the device PUID. Each test opens the activity through AndroidHost with a device id and mode,
 * then polls with until, which hands the player, a time limit and a condition to
 * AndroidHost.runUntil. Playing is judged by frames drawn in GL2JNIStandIn, loud PCM samples seen
 * by a ShadowAudioTrack listener and the bitrate text; other tests cover pause, a refused
 * DESCRIBE, the first-frame broadcast, snapshots and recording. Picture checks read two pixels of
 * known colour from each frame source.
 */
package com.mibetro.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.mibetro.R;
import com.mibetro.decoder.ZnvH264Decoder;
import com.mibetro.host.MediaStoreStandIn;
import com.mibetro.host.RtspServer;
import com.mibetro.media.StoragePaths;
import com.mibetro.yuv.YUVConvert;
import com.valbetra.opengl.GL2JNIStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The jobs end to end: VideoPlayer against the RTSP server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The device id the server knows; another, such as 999999, gets a DESCRIBE error.
	 */
	static final String PUID = "180101111000006";
	private RtspServer server;
	private int port;
	private ActivityController<VideoPlayer> controller;
	private VideoPlayer player;
	/**
	 * Counts samples louder than 1000 over all tracks since setup; assertPlaying needs more than
	 * 1000 of them.
	 */
	private final AtomicInteger loudSamples = new AtomicInteger();
	private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, pcm, format) -> {
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			// Reads 16-bit little-endian PCM: the low byte is masked and the high byte keeps its
			// sign, so bytes 0x18, 0xFC give -1000, which is not counted.
			if (Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8)) > 1000)
				loudSamples.incrementAndGet();
		}
	};

	@Before
	public void startServer() throws Exception {
		server = new RtspServer(PUID, new File("stubs/media"));
		// Port 0 asks for any free port; start returns the port bound, which play passes to
		// AndroidHost.
		port = server.start(0);
		// Registered before any activity opens, so all of its audio is counted.
		ShadowAudioTrack.addAudioDataListener(audio);
	}

	@After
	public void stopAll() throws Exception {
		// Removed first, so this test's counter is not fed by later tracks; the activity closes
		// before the server stops.
		ShadowAudioTrack.removeAudioDataListener(audio);
		if (controller != null)
			AndroidHost.close(controller);
		server.stop();
	}

	private void play(String puid, int mode) {
		controller = AndroidHost.open(port, puid, mode).setup();
		player = controller.get();
	}

	private boolean until(long millis, java.util.function.BooleanSupplier condition) throws Exception {
		return AndroidHost.runUntil(player, millis, condition);
	}

	private String text() {
		return player.rtspInfoText.getText().toString();
	}

	private void assertPlaying() throws Exception {
		int drawn = GL2JNIStandIn.framesDrawn();
		// Within 10 s it needs over 25 new frames, over 1000 loud samples and text such as "
		// 256kbps,12%": a space, a number of two or more digits not starting with 0, "kbps,",
		// digits and a percent sign.
		assertTrue(until(10000, () -> GL2JNIStandIn.framesDrawn() > drawn + 25 && loudSamples.get() > 1000
				&& text().matches(" [1-9]\\d+kbps,\\d+%")));
		// The progress bar that play shows must be gone, and the camera text must be the device
		// id.
		assertEquals(View.GONE, player.loadProgress.getVisibility());
		assertEquals(PUID, player.cameraInfoText.getText().toString());
	}

	/** The sample's picture: blue on the left, yellow on the right, colour bars below. */
	static void assertPicture(int width, java.util.function.IntBinaryOperator argbAt) {
		// Samples the blue half at (40, 40) and the yellow half at (width - 40, 40); at 352 wide
		// that is x 312.
		assertColor(0x2040C0, argbAt.applyAsInt(40, 40));
		assertColor(0xE0C020, argbAt.applyAsInt(width - 40, 40));
	}

	private static void assertColor(int expected, int argb) {
		// Compares the blue, green and red bytes separately, each within 24, so lossy coding and
		// YUV rounding still pass; alpha is not compared.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(expected >> shift & 0xff, argb >> shift & 0xff, 24);
	}

	static int rgbaAt(byte[] rgba, int width, int x, int y) {
		int i = (y * width + x) * 4;
		// Packs RGBA bytes as 0xRRGGBB without alpha, matching the low 24 bits of getPixel's ARGB
		// value that assertColor reads.
		return (rgba[i] & 0xff) << 16 | (rgba[i + 1] & 0xff) << 8 | (rgba[i + 2] & 0xff);
	}

	/** Whether every decode thread has ended, as stopping a session ends them. */
	private static boolean decodeThreadsEnded() {
		// Depends on decode thread names ending in DecodeThread.
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().endsWith("DecodeThread"));
	}

	private static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100000 blocks, all free, so storage reads as mounted with room, unlike the 10-free case
		// that gives 0x7001.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@Test
	public void mainStreamPlaysVideoAndAudioOverUdp() throws Exception {
		play(PUID, 0);
		assertPlaying();
	}

	@Test
	public void subStreamPlaysInterleavedOverTcpWithHeartbeat() throws Exception {
		play(PUID, 1);
		assertPlaying();
		// Mode 1 must have sent HEARTBEAT requests to the server.
		assertTrue(server.requests().contains("HEARTBEAT"));
		player.pauseButton.performClick();
		assertTrue(until(5000, PlaybackTest::decodeThreadsEnded));
	}

	@Test
	public void describeWithoutContentBaseSetsUpTheRequestUrl() throws Exception {
		// The server leaves Content-Base out of its DESCRIBE answer, so the client has to set up
		// on the request url.
		server.contentBase = false;
		play(PUID, 0);
		assertTrue(until(10000, () -> player.streamReady));
	}

	@Test
	public void describeAnsweredAfterTheSocketTimeoutStillPlays() throws Exception {
		// The server waits 16 s before answering DESCRIBE, so the wait is allowed 25 s.
		server.describeDelayMillis = 16000;
		play(PUID, 0);
		assertTrue(until(25000, () -> player.streamReady));
	}

	@Test
	public void pauseTearsDownAndPlaysAgain() throws Exception {
		play(PUID, 0);
		assertTrue(until(10000, () -> player.streamReady));
		player.pauseButton.performClick();
		// Waits for the pause to store a positive uidRxBytes in the uiState preferences.
		assertTrue(until(5000, () -> player.getSharedPreferences("uiState", Context.MODE_PRIVATE)
				.getLong("uidRxBytes", 0) > 0));
		assertTrue(server.requests().contains("TEARDOWN"));
		assertEquals(player.getString(R.string.NOTIFY_VIDEO_RTSP_TEARDOWN_CONNECT_SUCCESS_INFO), text());
		assertFalse(player.isPlaying);
		assertTrue(until(2000, PlaybackTest::decodeThreadsEnded));

		// The second click resets the decoder and plays again, which must bring more than 10 new
		// frames.
		player.pauseButton.performClick();
		assertTrue(until(10000, () -> player.streamReady));
		int drawn = GL2JNIStandIn.framesDrawn();
		assertTrue(until(5000, () -> GL2JNIStandIn.framesDrawn() > drawn + 10));
	}

	@Test
	public void unknownStreamShowsTheDescribeError() throws Exception {
		// With an unknown device DESCRIBE fails, so no SETUP follows and playing ends.
		play("999999", 0);
		assertTrue(until(5000, () -> text().equals(player.getString(R.string.ZTENV_ERROR_DESCRIBE_RESPONSE_CODE))));
		assertFalse(player.isPlaying);
		assertFalse(server.requests().contains("SETUP"));
	}

	@Test
	public void firstFrameIsBroadcastWithItsPixels() throws Exception {
		AtomicReference<Bundle> frame = new AtomicReference<>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				frame.set(intent.getExtras());
			}
		}, new IntentFilter("com.mibetro.videoplayer.firstframe"));
		// Registered before play, so the first frame's broadcast is not missed.
		play(PUID, 0);
		assertTrue(until(10000, () -> frame.get() != null));
		assertEquals(352, frame.get().getInt("width"));
		assertEquals(288, frame.get().getInt("height"));
		byte[] rgba = frame.get().getByteArray("firstFrame");
		// 352 * 288 pixels at four bytes each is 405504 bytes.
		assertEquals(352 * 288 * 4, rgba.length);
		assertPicture(352, (x, y) -> rgbaAt(rgba, 352, x, y));
	}

	@Test
	public void snapshotSavesTheStreamedPictureAsJpeg() throws Exception {
		mountStorage();
		// The saved file must also be the path inserted into the media store.
		MediaStoreStandIn mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		play(PUID, 0);
		assertTrue(until(10000, () -> player.streamReady));
		player.findViewById(R.id.snapButton).performClick();
		assertTrue(until(5000, () -> text().equals(player.getString(R.string.STORAGESTATE_SNAP_SUCCESS))));
		File[] saved = new File(StoragePaths.SNAP_DIR).listFiles();
		// Exactly one file is expected, so the snapshot directory must start empty.
		assertEquals(1, saved.length);
		assertEquals(saved[0].getPath(), mediaStore.inserted.get(0));
		byte[] data = Files.readAllBytes(saved[0].toPath());
		Bitmap jpeg = BitmapFactory.decodeByteArray(data, 0, data.length);
		assertEquals(352, jpeg.getWidth());
		assertPicture(352, jpeg::getPixel);
	}

	@Test
	public void snapshotIsRefusedWhenStorageIsUnmounted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Compared with the listing afterwards, so no file may appear; both listings are null if
		// the directory never exists.
		String[] before = new File(StoragePaths.SNAP_DIR).list();
		play(PUID, 0);
		assertTrue(until(10000, () -> player.streamReady));
		player.findViewById(R.id.snapButton).performClick();
		assertTrue(until(5000, () -> text().equals(player.getString(R.string.STORAGESTATE_MEDIA_UNMOUNTED))));
		assertArrayEquals(before, new File(StoragePaths.SNAP_DIR).list());
	}

	@Test
	public void recordingWritesAnH264FileThatDecodes() throws Exception {
		mountStorage();
		play(PUID, 0);
		// The record button does nothing until canRecord is true, so the click waits for it.
		assertTrue(until(10000, () -> player.canRecord));
		player.findViewById(R.id.recordButton).performClick();
		assertTrue(player.isRecording);
		// The condition is never true, so this just lets playback run for 2.5 s while recording.
		until(2500, () -> false);
		player.findViewById(R.id.recordButton).performClick();
		assertFalse(player.isRecording);

		File[] recorded = new File(StoragePaths.RECORD_DIR).listFiles();
		assertEquals(1, recorded.length);
		byte[] data = Files.readAllBytes(recorded[0].toPath());
		ZnvH264Decoder decoder = new ZnvH264Decoder(352, 288);
		assertEquals(0, decoder.open());
		// A YUV 4:2:0 buffer with a stride of 352 + 32 = 384: 384 * 288 * 3 / 2 = 165888 bytes,
		// the same stride later passed to yuv2rgb32.
		byte[] yuv = new byte[(352 + 32) * 288 * 3 / 2];
		int frames = 0;
		// Splits the file at each 00 00 00 01 start code, which VideoRecorder writes before every
		// unit, and decodes each unit with its start code.
		for (int start = 0; start < data.length;) {
			int next = start + 4;
			while (next + 4 <= data.length && !(data[next] == 0 && data[next + 1] == 0 && data[next + 2] == 0
					&& data[next + 3] == 1))
				next++;
			// When no further start code is found, the last unit runs to the end of the file.
			next = next + 4 <= data.length ? next : data.length;
			if (decoder.decodeFrame(java.util.Arrays.copyOfRange(data, start, next), next - start, yuv) > 0)
				frames++;
			start = next;
		}
		decoder.close();
		assertTrue(frames > 25);
		byte[] rgba = new byte[352 * 288 * 4];
		// Converts the last picture decoded into yuv, which must still show the sample's colours.
		YUVConvert.yuv2rgb32(yuv, rgba, 352, 288, 352 + 32);
		assertPicture(352, (x, y) -> rgbaAt(rgba, 352, x, y));
	}
}
