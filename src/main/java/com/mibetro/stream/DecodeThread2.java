/*
 * Drains queued RTP packets on its own thread and hands each one to the RtpStreamDecoder. A
 * producer shares the two queues and the lock array with this thread. The thread waits on that
 * lock until a queue holds enough packets, removes one from the tail while holding the lock, and
 * dispatches it after leaving the lock, so the queue is not held during decoding. Without
 * interleaving only the video queue is read; with it, the thread alternates between video and
 * audio.
 */
package com.mibetro.stream;

import android.util.Log;

import com.mibetro.listener.CompletionListener;
import com.mibetro.media.RtpPacket;

import java.util.HashMap;
import java.util.LinkedList;

public class DecodeThread2 implements Runnable {
	private CompletionListener listener = null;
	private volatile boolean running = true;
	/**
	 * Packets that must be queued before one is taken: with the default 10, a video packet is
	 * removed only once the queue holds at least 10.
	 */
	private int videoQueueThreshold = 10;
	/**
	 * The same rule for the audio queue, which is drained as soon as it holds 2 packets.
	 */
	private int audioQueueThreshold = 2;

	private LinkedList videoQueue = null;
	private LinkedList audioQueue = null;
	private HashMap cache = null;
	private byte[] lock = null;
	private boolean interleaved = false;

	private RtpStreamDecoder decoder = null;
	private String threadName = "VideoDecodeThread";
	/**
	 * Picks the queue to check in interleaved mode. It is flipped on each loop entry and after
	 * each wake-up, so starting from true the first check is on audio.
	 */
	private boolean toggle = true;

	public DecodeThread2(RtpStreamDecoder decoder, LinkedList videoQueue,
			LinkedList audioQueue, byte[] sharedLock, boolean interleaved) {
		this.decoder = decoder;
		this.videoQueue = videoQueue;
		this.audioQueue = audioQueue;
		this.lock = sharedLock;
		this.interleaved = interleaved;
	}

	private void releaseDecoder() {
		if (this.decoder != null) {
			this.decoder.release();
		}
	}

	public void setListener(CompletionListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		decodeLoop();
	}

	public void start() {
		new Thread(this, this.threadName).start();
	}

	private void decodeLoop() {
		RtpPacket videoPacket = null;
		RtpPacket audioPacket = null;
		try {
			while (this.running) {
				if(!this.interleaved) {
					synchronized(this.lock) {
						//video
						while (this.running && this.videoQueue.size() < this.videoQueueThreshold) {
							this.lock.wait();
						}
						if (!this.running)
							break;
						videoPacket = (RtpPacket) this.videoQueue.removeLast();
					}
					if(videoPacket != null) {
						this.decoder.dispatchPacket(videoPacket.getPayload(),
								videoPacket.getSequenceNumber(),
								(int)videoPacket.getTimestamp(),videoPacket.getPayloadType());
					}
					
				} else {
					
					synchronized (this.lock) {
						toggle = !toggle;
						// alternate between the video and audio queue until one of them has enough packets
						while(this.running && (toggle ? videoQueue.size() < videoQueueThreshold
								: audioQueue.size() < audioQueueThreshold)) {
							// After each wake-up the check moves to the other queue, so a packet
							// comes from whichever side first finds its queue at or above its
							// threshold. Example: audio holds 1 and video holds 12; the audio
							// check waits, the flip after waking makes the video check pass, and a
							// video packet is removed.
							this.lock.wait();
							toggle = !toggle;
						}
						if (!this.running)
							break;
						if(toggle) {
							//video
							videoPacket = (RtpPacket) this.videoQueue.removeLast();
						} else {
							//audio
							audioPacket = (RtpPacket) audioQueue.removeLast();
						}
					}
					if(videoPacket != null) {
						decoder.dispatchPacket(videoPacket.getPayload(), videoPacket.getSequenceNumber(),
								(int)videoPacket.getTimestamp(), videoPacket.getPayloadType());
						// Cleared so that a later pass which takes only an audio packet does not
						// dispatch this video packet again, since the video branch is tested
						// first.
						videoPacket = null;
					} else if(audioPacket != null) {
						decoder.dispatchPacket(audioPacket.getPayload(), audioPacket.getSequenceNumber(),
								(int)audioPacket.getTimestamp(), audioPacket.getPayloadType());
						audioPacket = null;
					}
					
				}
			}
			Log.e("FFMPEGSample", "out decode thread------------");
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The decoder is always released and the listener told, whether the loop ended
			// normally or by an exception.
			releaseDecoder();
			this.listener.onComplete();
		}
	}

	/**
	 * running is read at the top of the loop and in each wait, which stop() ends by notifying the
	 * shared lock.
	 */
	public synchronized void stop() {
		this.running = false;
		synchronized (this.lock) {
			this.lock.notifyAll();
		}
	}
}
