/*
 * Checks that AudioPlayer.start returns false for a rate the audio track rejects and true for
 * 8000, and that writes and repeated stops after stopping do not throw.
 */
package com.mibetro.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

	@Test
	public void refusesARateTheTrackRejectsAndIgnoresWritesAfterStop() {
		AudioPlayer player = new AudioPlayer();
		assertFalse(player.start(1, 1000000));
		player.write(new byte[320]);
		player.stop();
		assertTrue(player.start(1, 8000));
		player.stop();
		player.stop();
		player.write(new byte[320]);
	}
}
