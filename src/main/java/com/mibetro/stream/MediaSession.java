/*
 * Runs a UDP media session with a video stream and, when audio is present, an audio stream. Each
 * stream has a receiver that fills its queue, a decode thread that drains it, and a sender bound
 * to the RTCP port. configure() must come before start(), which builds the parts and binds the
 * sockets; play() then starts the threads, and stop() closes everything. Each receiver and decode
 * thread reports back through onComplete(), which calls stop().
 */
package com.mibetro.stream;

import android.os.Handler;

import com.mibetro.listener.CompletionListener;

import java.util.LinkedList;

public class MediaSession implements CompletionListener {

	private int status = 0;
	private int clientAudioRtpPort = 0;
	private int clientAudioRtcpPort = 0;
	private int serverAudioRtpPort = 0;
	private int serverAudioRtcpPort = 0;
	private int clientVideoRtpPort = 0;
	private int clientVideoRtcpPort = 0;
	private int serverVideoRtpPort = 0;
	private int serverVideoRtcpPort = 0;
	private String host = null;
	/**
	 * Read timeout in milliseconds, given to every bind in start().
	 */
	private int timeoutMs = 30000;
	private boolean hasAudio = false;
	
	/**
	 * One-byte arrays, one per stream, each passed to both that stream's receiver and its decode
	 * thread, so each pair works on the same object.
	 */
	private byte[] videoBuffer = null;
	private byte[] audioBuffer = null;
	private LinkedList videoQueue = null;
	private LinkedList audioQueue = null;
	private Handler handler = null;

	private RtpStreamDecoder decoder = null;
	private DecodeThread videoDecoder = null;
	private DecodeThread audioDecoder = null;
	private UdpStreamReceiver videoReceiver = null;
	private UdpStreamReceiver audioReceiver = null;
	private PacketSender videoSender = null;
	private PacketSender audioSender = null;
	/**
	 * Sum of the receivers' byte counts, added in stop(). Because stop() nulls each receiver after
	 * counting it, a repeated stop() adds nothing more.
	 */
	private long totalBytes = 0;

	public MediaSession(RtpStreamDecoder decoder, Handler handler) {
		this.decoder = decoder;
		
		this.videoQueue = new LinkedList();
		this.audioQueue = new LinkedList();
		
		this.videoBuffer = new byte[1];
		this.audioBuffer = new byte[1];
		
		this.handler = handler;
	}

	public void configure(String host, int clientVideoRtpPort,
			int clientVideoRtcpPort, int serverVideoRtpPort, int serverVideoRtcpPort,int clientAudioRtpPort,
			int clientAudioRtcpPort, int serverAudioRtpPort, int serverAudioRtcpPort, boolean hasAudio) {
		this.host = host;
		this.clientVideoRtpPort = clientVideoRtpPort;
		this.clientVideoRtcpPort = clientVideoRtcpPort;
		this.serverVideoRtcpPort = serverVideoRtcpPort;
		this.serverVideoRtpPort = serverVideoRtpPort;
		this.clientAudioRtpPort = clientAudioRtpPort;
		this.clientAudioRtcpPort = clientAudioRtcpPort;
		this.serverAudioRtcpPort = serverAudioRtcpPort;
		this.serverAudioRtpPort = serverAudioRtpPort;
		this.hasAudio = hasAudio;
		
	}

	public void start() {
		this.videoReceiver = new UdpStreamReceiver(this.videoQueue, this.videoBuffer,
				this.host, this.serverVideoRtpPort, this.handler);
		this.videoReceiver.setListener(this);
		
		
		this.videoDecoder = new DecodeThread(this.decoder, this.videoQueue,this.videoBuffer);
		this.videoDecoder.setListener(this);
		
		if(hasAudio) {
			this.audioReceiver = new UdpStreamReceiver(this.audioQueue, this.audioBuffer,
					this.host, this.serverAudioRtpPort, this.handler);
			this.audioReceiver.setListener(this);
			
			
			this.audioDecoder = new DecodeThread(this.decoder,this.audioQueue,this.audioBuffer);
			this.audioDecoder.setListener(this);
		}
		
		this.videoSender = new PacketSender(this.host,this.serverVideoRtcpPort);
		// The video receiver already exists at this point. The audio sender is created only after
		// the audio receiver has bound its socket.
		this.videoSender.setSink(this.videoReceiver);
		
		
		// Binds the local socket to clientVideoRtpPort, while the server's port goes to the
		// receiver's constructor. Any failed bind sets status -1, and play() then only calls
		// stop().
		if (!this.videoReceiver.bind(this.clientVideoRtpPort, this.timeoutMs)) {
			this.status = -1;
			return;
		}
		
		if(hasAudio) {
			if (!this.audioReceiver.bind(this.clientAudioRtpPort, this.timeoutMs)) {
				this.status = -1;
				return;
			}
			
			this.audioSender = new PacketSender(this.host,this.serverAudioRtcpPort);
			audioSender.setSink(this.audioReceiver);
		} 
		
		if (!this.videoSender.bind(this.clientVideoRtcpPort, this.timeoutMs)) {
			this.status = -1;
			return;
		}
		
		if (hasAudio && !this.audioSender.bind(this.clientAudioRtcpPort, this.timeoutMs)) {
			this.status = -1;
			return;
		}
		
		// Handshakes go out only after every socket is bound, and before the senders start.
		this.videoReceiver.sendHandshake();
		if(hasAudio && this.audioReceiver!=null) {
			this.audioReceiver.sendHandshake();
		}
		
		this.videoSender.startSending();
		if(hasAudio && this.audioSender != null) {
			this.audioSender.startSending();
		}
	}

	public void play() {
		if (this.status != 0) {
			stop();
			return;
		}

		// For each stream the decode thread starts before the receiver. The audio pair is named
		// before it starts.
		this.videoDecoder.start();
		this.videoReceiver.start();
		
		if(hasAudio) {
			this.audioReceiver.setThreadName("AudioSocketThread");
			this.audioReceiver.start();
			
			this.audioDecoder.setThreadName("AudioDecodeThread");
			this.audioDecoder.start();
		}
	}

	/**
	 * Each part is closed once and its field set to null under the lock, so calls from several
	 * onComplete() callbacks and from play() do not close anything twice. Senders close first,
	 * then receivers, then decode threads.
	 */
	public synchronized void stop() {
		if (this.videoSender != null) {
			this.videoSender.close();
			this.videoSender = null;
		}
		if(this.audioSender != null) {
			this.audioSender.close();
			this.audioSender = null;
		}
		if(this.audioReceiver != null) {
			this.totalBytes += audioReceiver.getTotalBytes();
			this.audioReceiver.close();
			this.audioReceiver = null;
		}
		if (this.videoReceiver != null) {
			this.totalBytes += videoReceiver.getTotalBytes();
			this.videoReceiver.close();
			this.videoReceiver = null;
		}
		if(this.videoDecoder != null) {
			this.videoDecoder.stop();
			
			try {
				// Pauses 100 ms after stopping the video decode thread; the audio decode thread is
				// stopped right afterwards with no pause.
				Thread.sleep( 100 );
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
			this.videoDecoder = null;
		}
		if(this.audioDecoder != null) {
			this.audioDecoder.stop();
			this.audioDecoder = null;
		}
	}
	
	@Override
	public void onComplete() {
		stop();
	}

	public long getTotalBytes() {
		return this.totalBytes;
	}
}
