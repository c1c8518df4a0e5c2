package com.mibetro.media;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录像: writes the SPS, PPS and NAL units it is handed as an H.264 Annex-B file, named by the
 * current time, in the given directory.
 */
public class VideoRecorder {
	private final static byte[] START_CODE = { 0, 0, 0, 1 };
	private FileOutputStream stream = null;

	public VideoRecorder(String directory) throws IOException {
		File dir = new File(directory);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot create " + directory);
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
		String filePath = dir.getPath() + File.separator + dateFormat.format(new Date()) + ".264";
		stream = new FileOutputStream(filePath, false);
	}

	/**
	 * Writes one unit with its start code; the timestamp is not kept in an Annex-B file.
	 */
	public synchronized void writeFrame(byte[] data, int length, int timestamp) {
		if (stream == null || length <= 0)
			return;
		try {
			stream.write(START_CODE);
			stream.write(data, 0, length);
		} catch (IOException e) {
			Log.e("Media", "record write failed: " + e.getMessage());
		}
	}

	public synchronized void close() {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
			Log.e("Media", "record close failed: " + e.getMessage());
		}
		stream = null;
	}
}
