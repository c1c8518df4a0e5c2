/*
 * Stand-in for the part of Android that Robolectric, the host here, leaves out: the GL thread,
 * which calls the renderer once a surface exists and then draws, and the main thread's loop while
 * the player's threads work. Used by PlayerLauncher (the start command) and the tests.
 */
package com.mibetro.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.valbetra.opengl.GLRenderer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

public class AndroidHost {
	private static GLRenderer surfaceRenderer = null;

	/** The player for the camera puid, channel 1, of the server at 127.0.0.1:port, not yet created. */
	public static ActivityController<VideoPlayer> open(int port, String puid, int mode) {
		Bundle extras = new Bundle();
		extras.putString("valip", "127.0.0.1");
		extras.putInt("port", port);
		extras.putString("puid", puid);
		extras.putInt("channel", 1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
				.putExtras(extras).putExtra("mode", mode);
		return Robolectric.buildActivity(VideoPlayer.class, intent);
	}

	/**
	 * Destroys the player and waits for its RTSP threads to end, as a process that goes on would
	 * let them: the connection the next player opens must not be the one this one is closing.
	 */
	public static void close(ActivityController<VideoPlayer> controller) throws InterruptedException {
		controller.pause().stop().destroy();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Rtsp"))
				thread.join(10000);
		}
	}

	/** Runs the main looper and draws for at most millis, or until the condition holds. */
	public static boolean runUntil(VideoPlayer player, long millis, BooleanSupplier condition)
			throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			draw(player);
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	private static void draw(VideoPlayer player) {
		GLRenderer renderer = player.videoRenderer;
		if (renderer == null)
			return;
		if (renderer != surfaceRenderer) {
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, player.glView.getWidth(), player.glView.getHeight());
			surfaceRenderer = renderer;
		}
		renderer.onDrawFrame(null);
	}
}
