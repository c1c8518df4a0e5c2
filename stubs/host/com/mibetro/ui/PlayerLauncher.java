/*
 * The start command's launcher (see README): starts the RTSP server stand-in on a free port of
 * 127.0.0.1 and runs VideoPlayer on it under Robolectric, doing the host's part through
 * AndroidHost. Prints each text the player shows, then presses the pause button, prints the final
 * text and the bytes received, and saves a picture of the screen as target/screen.png.
 *
 * mvn -q test -Dtest=PlayerLauncher [-Dplayer.mode=sub] [-Dplayer.seconds=12]
 */
package com.mibetro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.mibetro.R;
import com.mibetro.host.RtspServer;
import com.valbetra.opengl.GL2JNIStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {
	@Test
	public void launch() throws Exception {
		String puid = "180101111000006";
		int mode = "sub".equals(System.getProperty("player.mode")) ? 1 : 0;
		long seconds = Long.getLong("player.seconds", 12);
		RtspServer server = new RtspServer(puid, new File("stubs/media"));
		int port = server.start(0);
		System.out.println("[launcher] playing " + (mode == 1 ? "sub stream over TCP" : "main stream over UDP")
				+ " from 127.0.0.1:" + port + " for " + seconds + " s");
		ActivityController<VideoPlayer> controller = AndroidHost.open(port, puid, mode).create();
		VideoPlayer player = controller.get();
		print(player.rtspInfoText, "[player] status: ");
		print(player.cameraInfoText, "[player] camera: ");
		controller.start().postCreate(null).resume().visible();
		AndroidHost.runUntil(player, seconds * 1000, () -> false);
		System.out.println("[launcher] frames drawn: " + GL2JNIStandIn.framesDrawn() + "; pressing pause");
		player.findViewById(R.id.pauseButton).performClick();
		AndroidHost.runUntil(player, 2000, () -> false);
		System.out.println("[launcher] uidRxBytes = " + player.getSharedPreferences("uiState",
				Context.MODE_PRIVATE).getLong("uidRxBytes", 0));

		View screen = player.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[launcher] screen saved as target/screen.png");
		AndroidHost.close(controller);
		server.stop();
	}

	private static void print(TextView view, String prefix) {
		view.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable text) {
				System.out.println(prefix + text);
			}
		});
	}
}
