/*
 * Drives video display on its own thread. It polls decoded frames from the player's decoder, paces
 * them against their timestamps, hands each one to the GL renderer and asks the view to redraw. On
 * request it also converts a frame to RGB, either for a first-frame broadcast or for a saved
 * snapshot. It reads player flags such as isPlaying, renderStarted and firstFramePending that
 * other code changes; setting isPlaying to false ends the loop.
 */
package com.mibetro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mibetro.media.TimedPayload;
import com.mibetro.yuv.YUVConvert;

/**
 * This loop runs only while player.isPlaying is true. It sleeps 40 ms whenever no frame is queued
 * or nextDecodedFrame returns null.
 */
class FrameRenderThread extends Thread {

		final VideoPlayer player;

		long lastFrameWallTime = 0;
		/**
		 * Wall time in milliseconds and 90 kHz timestamp of the last frame shown, used to pace the
		 * next one.
		 */
		long lastFramePts = 0;

		FrameRenderThread(VideoPlayer p) {
			player = p;
		}

		public void run() {
			Log.v("RenderThread", "run");
			while (player.isPlaying) {
				if (player.videoRenderer != null) {
					TimedPayload frame = player.decoder.nextDecodedFrame();
					if (frame == null) {
						try {
							Thread.sleep(40);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					// Pacing is skipped for the first frame, because no earlier wall time exists
					// to compare with.
					if (lastFrameWallTime != 0) {
						long sinceLast = System.currentTimeMillis()
								- lastFrameWallTime;
						// timestamps run on a 90 kHz clock
						long frameInterval = (frame.getTimestamp() - lastFramePts) / 90;
						// A wait of more than 250 ms is not honored, so a large jump between
						// timestamps does not stall display; a negative value, meaning the frame
						// is late, passes this test.
						if (frameInterval - sinceLast <= 250)
						{
							// Once renderStarted is set, a fixed 15 ms sleep replaces timestamp
							// pacing.
							if(player.renderStarted)
							{
								try {
									Thread.sleep(15);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							else
							{
									// Sleeps only when more than 15 ms remain; e.g. timestamps
									// 3600 apart give a 40 ms interval, and if 10 ms have passed,
									// the thread sleeps 30 ms.
									if (sinceLast < frameInterval - 15) {
										if (lastFramePts != 0) {
											try {
												Thread.sleep(
														frameInterval
																- sinceLast);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}	
							}
						}
					}
					// Recorded after any sleep, so the next gap is measured from when this frame
					// is actually handed to the renderer.
					lastFrameWallTime = System.currentTimeMillis();
					lastFramePts = frame.getTimestamp();
					player.videoRenderer.setFrameData(frame.getData());
					player.glView.requestRender();

					if (player.firstFramePending == true) {
						player.firstFramePending = false;
						// Converts into player.frameBuffer, which is then broadcast as the
						// firstFrame extra along with the decoder's width and height.
						YUVConvert.yuv2rgb32(frame.getData(),
								player.frameBuffer, player.decoder.getWidth(),
								player.decoder.getHeight(), player.decoder.getWidth() + 32);
						Intent intent = new Intent();
						intent.setAction("com.mibetro.videoplayer.firstframe");
						Bundle bundle = new Bundle();
						bundle.putInt("width", player.decoder.getWidth());
						bundle.putInt("height", player.decoder.getHeight());
						bundle.putByteArray("firstFrame", player.frameBuffer);
						intent.putExtras(bundle);
						player.sendBroadcast(intent);
					}

					if (player.isSnapPending()) {
						// Reuses the same frameBuffer as the first-frame path, then fills
						// snapshotBitmap from it before saving.
						YUVConvert.yuv2rgb32(frame.getData(),
								player.frameBuffer, player.decoder.getWidth(),
								player.decoder.getHeight(), player.decoder.getWidth() + 32);
						YUVConvert.rgbafillbitmap(player.frameBuffer,
								player.snapshotBitmap);
						player.saveSnapshot(player.snapDir,
								player.snapshotBitmap);
					}

					// Each polled frame is released back to the decoder only after it has been
					// rendered and any copies have been made from it.
					player.decoder.recycleFrame(frame);

				}
				
			}
		}
}
