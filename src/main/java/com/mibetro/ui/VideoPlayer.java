/*
 * Plays one camera stream in an Activity. onCreate builds the RTSP url from the intent extras,
 * takes the device id from it, wires the pause, snapshot and record buttons and calls play. Each
 * play creates a new StreamSession and runs its open, audio start and playback on a background
 * thread, while stop hands the current session to another thread to stop it. The static handler,
 * the flags and startRender, isSnapPending and saveSnapshot are package-visible, for code outside
 * this class.
 */
package com.mibetro.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibetro.R;
import com.mibetro.audio.AudioPlayer;
import com.mibetro.media.PhotoSaver;
import com.mibetro.media.RtspUrl;
import com.mibetro.media.StoragePaths;
import com.mibetro.media.VideoRecorder;
import com.mibetro.stream.RtpStreamDecoder;
import com.mibetro.stream.StreamSession;
import com.valbetra.opengl.GL2JNIView;
import com.valbetra.opengl.GLRenderer;

import java.io.IOException;

/**
 * 实时视频播放界面: plays the stream of the intent's camera, with pause, snapshot and record
 * buttons.
 */
public class VideoPlayer extends Activity {

	/**
	 * Static, so getHandler returns the handler of the most recently created activity; each
	 * onCreate replaces it.
	 */
	private static VideoMessageHandler handler = null;

	TextView rtspInfoText;
	TextView cameraInfoText;
	ImageButton pauseButton;
	ProgressBar loadProgress;
	GL2JNIView glView;

	GLRenderer videoRenderer = null;
	RtpStreamDecoder decoder = null;
	AudioPlayer audioPlayer = null;
	public boolean isRecording = false;
	public VideoRecorder recorder = null;

	boolean isPlaying = false;
	boolean renderStarted = false;
	boolean sessionReady = false;
	/**
	 * The record button opens a file only while this is true; stop clears it, and nothing in this
	 * class sets it.
	 */
	boolean canRecord = false;
	boolean streamReady = false;
	boolean unsupportedFormat = false;
	boolean layoutHidden = false;
	boolean firstFramePending = false;
	String cameraId = "";
	/**
	 * Sized by startRender to four bytes per pixel; 352x288 gives 405504 bytes.
	 */
	byte[] frameBuffer = null;
	Bitmap snapshotBitmap = null;
	String snapDir = StoragePaths.SNAP_DIR;

	/**
	 * Set by the snapshot button and cleared by isSnapPending, so one click gives at most one true
	 * reading.
	 */
	private boolean snapRequested = false;
	private StreamSession session = null;
	private String url = null;
	private int mode = 0;

	public static Handler getHandler() {
		return handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);
		rtspInfoText = (TextView) findViewById(R.id.rtspInfoText);
		cameraInfoText = (TextView) findViewById(R.id.cameraInfoText);
		pauseButton = (ImageButton) findViewById(R.id.pauseButton);
		loadProgress = (ProgressBar) findViewById(R.id.loadProgress);
		glView = (GL2JNIView) findViewById(R.id.glView);
		handler = new VideoMessageHandler(this);

		url = new RtspUrlBuilder(getIntent().getExtras()).buildUrl();
		mode = getIntent().getIntExtra("mode", 0);
		cameraId = new RtspUrl(url).getDeviceId();
		// One decoder serves every session of this activity.
		decoder = new RtpStreamDecoder(this);

		pauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isPlaying) {
					stop();
				} else {
					// The decoder is reused across sessions, so it is reset before a replay; the
					// first play from onCreate skips this.
					decoder.reset();
					play();
				}
			}
		});
		findViewById(R.id.snapButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				snapRequested = true;
			}
		});
		findViewById(R.id.recordButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isRecording) {
					closeRecording();
				} else if (canRecord) {
					try {
						// Each start opens a new file named by the current time; if the directory
						// can't be made, the error is logged and isRecording stays false.
						recorder = new VideoRecorder(StoragePaths.RECORD_DIR);
						isRecording = true;
					} catch (IOException e) {
						Log.e("Media", "record failed: " + e.getMessage());
					}
				}
			}
		});
		play();
	}

	private void play() {
		isPlaying = true;
		streamReady = false;
		loadProgress.setVisibility(View.VISIBLE);
		pauseButton.setImageResource(R.drawable.pauseplay);
		final StreamSession current = new StreamSession(mode, url, decoder, handler, this);
		// The session is stored before the thread starts, so a stop that follows at once finds it;
		// the thread works on its own captured copy even if a later play replaces the field.
		session = current;
		new Thread("RtspThread") {
			public void run() {
				current.open();
				current.startAudio();
				// Written from the background thread; stop clears it on the main thread.
				audioPlayer = current.getAudioPlayer();
				current.startPlayback();
			}
		}.start();
	}

	private void stop() {
		isPlaying = false;
		canRecord = false;
		// Any open file is closed before the session is stopped.
		closeRecording();
		final StreamSession current = session;
		session = null;
		audioPlayer = null;
		new Thread("RtspStopThread") {
			public void run() {
				// Needs a non-null session.
				current.stop();
			}
		}.start();
	}

	private void closeRecording() {
		// The flag is cleared first; with no recorder this is all that happens.
		isRecording = false;
		if (recorder != null) {
			recorder.close();
			recorder = null;
		}
	}

	/**
	 * 收到首帧后开始渲染
	 */
	void startRender(int format) {
		// Reads the size from the decoder, so it must run once the decoder knows the frame size.
		int width = decoder.getWidth();
		int height = decoder.getHeight();
		frameBuffer = new byte[width * height * 4];
		snapshotBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// GLSurfaceView accepts setRenderer only once, so the renderer is made on the first call
		// only, while the buffers are remade on every call.
		if (videoRenderer == null) {
			videoRenderer = new GLRenderer(this, width, height, format);
			glView.setRenderer(videoRenderer);
			glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
		firstFramePending = true;
		new FrameRenderThread(this).start();
	}

	boolean isSnapPending() {
		boolean pending = snapRequested;
		snapRequested = false;
		return pending;
	}

	void saveSnapshot(String path, Bitmap bitmap) {
		// PhotoSaver reports its result as a message to the handler.
		PhotoSaver saver = new PhotoSaver(path, bitmap, handler);
		saver.setContext(this);
		new Thread(saver).start();
	}

	@Override
	protected void onDestroy() {
		// Only a live session is stopped, so a stop already done by the pause button is not
		// repeated.
		if (session != null) {
			stop();
		}
		super.onDestroy();
	}
}
