/*
 * Opens VideoPlayer against a free loopback port where nothing listens, then checks its starting
 * screen and the text shown for each RTSP error message code. Each test destroys the player
 * through AndroidHost.close, which waits for its RTSP threads.
 */
package com.mibetro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.mibetro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	private ActivityController<VideoPlayer> controller;
	private VideoPlayer player;

	/** The player of a camera at a free port of 127.0.0.1, where no server answers. */
	static ActivityController<VideoPlayer> openWithNoServer() throws Exception {
		// Binding port 0 yields a free port, and closing the socket at once leaves no listener
		// there.
		int port;
		try (ServerSocket unused = new ServerSocket(0)) {
			port = unused.getLocalPort();
		}
		// Mode 0 is passed, and setup() runs the activity through its whole start-up.
		return AndroidHost.open(port, PlaybackTest.PUID, 0).setup();
	}

	@Before
	public void open() throws Exception {
		controller = openWithNoServer();
		player = controller.get();
		// Gives the player's threads time to work, then runs what they posted to the main looper.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void close() throws Exception {
		AndroidHost.close(controller);
	}

	@Test
	public void opensWithItsLayoutAndConnectingText() {
		assertEquals(player.getString(R.string.ZTENV_RECEIVING_NET_DATA), player.rtspInfoText.getText().toString());
		assertEquals(View.VISIBLE, player.loadProgress.getVisibility());
		assertEquals(View.VISIBLE, player.glView.getVisibility());
		assertEquals(PlaybackTest.PUID, player.cameraId);
	}

	@Test
	public void eachRtspErrorShowsItsOwnText() {
		// Pairs each message code with the string it must show; several codes share one string.
		int[][] errors = { { 769, R.string.ZTENV_ERROR_TIMEOUT }, { 770, R.string.ZTENV_ERROR_TIMEOUT },
				{ 771, R.string.ZTENV_ERROR_TIMEOUT }, { 772, R.string.ZTENV_ERROR_TIMEOUT },
				{ 773, R.string.ZTENV_ERROR_DESCRIBE_RESPONSE_CODE }, { 774, R.string.ZTENV_ERROR_DESCRIBE_RESPONSE_CODE },
				{ 775, R.string.ZTENV_ERROR_DESCRIBE_RESPONSE_CODE }, { 776, R.string.ZTENV_ERROR_SETUP_SESSIONID_NULL } };
		for (int[] error : errors) {
			// Playing state and camera text are reset on every pass so each code is checked from
			// the same start; an error must stop playing and keep the camera text.
			player.isPlaying = true;
			player.cameraInfoText.setText(PlaybackTest.PUID);
			VideoPlayer.getHandler().sendEmptyMessage(error[0]);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("code " + error[0], player.getString(error[1]), player.rtspInfoText.getText().toString());
			assertEquals(PlaybackTest.PUID, player.cameraInfoText.getText().toString());
			assertFalse(player.isPlaying);
		}
	}
}
