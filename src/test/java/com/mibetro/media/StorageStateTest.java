/*
 * Checks StorageState's status code for each external storage state other than mounted, and that
 * PhotoSaver reports shared storage and low space through its handler without creating the
 * snapshot directory.
 */
package com.mibetro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageStateTest {

	@Test
	public void mapsEachStorageStateToItsCode() {
		Object[][] states = { { Environment.MEDIA_BAD_REMOVAL, 0x7008 }, { Environment.MEDIA_CHECKING, 0x7011 },
				{ Environment.MEDIA_MOUNTED_READ_ONLY, 0x7006 }, { Environment.MEDIA_NOFS, 0x7010 },
				{ Environment.MEDIA_REMOVED, 0x7013 }, { Environment.MEDIA_SHARED, 0x7007 },
				{ Environment.MEDIA_UNMOUNTABLE, 0x7009 }, { Environment.MEDIA_UNMOUNTED, 0x7012 } };
		for (Object[] state : states) {
			// Each StorageState is created after its state is set, so no instance is reused across
			// states.
			ShadowEnvironment.setExternalStorageState((String) state[0]);
			StorageState storage = new StorageState();
			assertFalse(storage.isMounted());
			// The state string is the assertion message, so a failure names the state that mapped
			// wrong.
			assertEquals((String) state[0], state[1], storage.getStatus());
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(new StorageState().isMounted());
	}

	/**
	 * Runs the saver on the test thread, then drains the main looper so the posted message reaches
	 * the handler; returns its what code, or 0 if none arrived.
	 */
	private static int save(File dir) {
		int[] result = { 0 };
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				result[0] = msg.what;
			}
		};
		new PhotoSaver(dir.getPath(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), handler).run();
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	@Test
	public void photoSaverReportsStorageThatIsNotMountedOrFull() {
		File dir = new File(Environment.getExternalStorageDirectory(), "snap");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		assertEquals(0x7007, save(dir));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The storage is given 100 blocks with 10 free and 10 available, and PhotoSaver answers
		// this with 0x7001 instead of writing.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		assertEquals(0x7001, save(dir));
		assertFalse(dir.exists());
	}
}
