/*
 * Runs an RTP session carried over TCP. One TcpStreamReceiver reads from the given connection into
 * separate video and audio queues, and one DecodeThread2 drains both; the two coordinate on a
 * shared one-byte lock. start() builds these parts and connects a HeartbeatSender to the server.
 * play() starts the threads only if that connect succeeded, and stop() shuts everything down,
 * including when a part reports completion.
 */
package com.mibetro.stream;

import android.os.Handler;
import android.util.Log;

import com.mibetro.listener.CompletionListener;

import java.util.LinkedList;

public class RtpSession implements CompletionListener {

	private int status = 0;
	private String serverHost = null;
	private int serverPort = 0;
	private String sessionId = null;
	private int connectTimeout = 30000;
	private boolean interleaved = false;
	
	/**
	 * The same array is given to the receiver and to DecodeThread2, which waits on it for queued
	 * packets.
	 */
	private byte[] sharedLock = null;
	private LinkedList videoQueue = null;
	private LinkedList audioQueue = null;
	private Handler handler = null;

	private RtpStreamDecoder decoder = null;
	private DecodeThread2 decodeThread = null;
	private TcpStreamReceiver receiver = null;
	private HeartbeatSender connector = null;
	private long receivedBytes = 0;
	
	TcpConnection transport = null;

	public RtpSession(TcpConnection transport, RtpStreamDecoder decoder, Handler handler) {
		this.decoder = decoder;
		
		this.videoQueue = new LinkedList();
		this.audioQueue = new LinkedList();
		
		this.sharedLock = new byte[1];
		
		this.handler = handler;
		this.transport = transport;
	}

	public void configure(String sessionId, String serverHost, int serverPort, boolean interleaved) {
		this.sessionId = sessionId;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.interleaved = interleaved;
	}

	public void start() {
		this.receiver = new TcpStreamReceiver(this.transport, this.videoQueue, this.audioQueue, this.sharedLock,this.handler);
		this.receiver.setListener(this);
		
		this.connector = new HeartbeatSender();
		
		this.decodeThread = new DecodeThread2(this.decoder, this.videoQueue, this.audioQueue,
				this.sharedLock,this.interleaved);
		this.decodeThread.setListener(this);

		Log.e("MAIN", "dsthost:" + serverHost + ", dstPort:" + serverPort);
		if(!this.connector.connect(this.serverHost,this.serverPort,this.connectTimeout)) {
			this.status = -1;
			return;
		}
		this.connector.startHeartbeat();
	}

	public void play() {
		if (this.status != 0) {
			stop();
			return;
		}

		this.decodeThread.start();
		this.receiver.start();
	}

	/**
	 * Disconnects the heartbeat first, then stops the decode thread with a 100 ms pause, then the
	 * receiver. Fields are nulled, so a second call, such as one from onComplete(), does nothing.
	 */
	public synchronized void stop() {
		if (this.connector != null) {
			this.connector.disconnect();
			this.connector = null;
		}
		
		if (this.decodeThread != null) {
			this.decodeThread.stop();
			try {
				Thread.sleep( 100 );
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
			this.decodeThread = null;
		}
		if (this.receiver != null) {
			// Overwritten rather than added to.
			this.receivedBytes = this.receiver.getTotalBytes();
			this.receiver.stop();
			this.receiver = null;
		}
	}
	
	@Override
	public void onComplete() {
		stop();
	}

	public long getReceivedBytes() {
		return this.receivedBytes;
	}
}
