/*
 * Drives one stream session in order. open creates and starts an RtspClient for the url and mode,
 * passes the video payload type to the decoder, and enables audio only when the audio codec is
 * AMR. startAudio adds an AudioPlayer. startPlayback creates a MediaSession in primary mode, or an
 * RtpSession over the client's stream connection in secondary mode. Both read mediaSource, so they
 * must follow a successful open. stop tears everything down and adds the received byte count to a
 * total kept in SharedPreferences.
 */
package com.mibetro.stream;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.util.Log;

import com.mibetro.audio.AudioPlayer;

public class StreamSession {
	private boolean failed = false;
	private String url = null;
	private RtpStreamDecoder decoder = null;

	private Handler handler = null;
	private Context context = null;
	private AudioPlayer audioPlayer = null; // 音频

	private MediaSession primaryPlayer = null;// 媒体，主码流
	private RtpSession secondaryPlayer = null;// 媒体，子码流

	private RtspClient mediaSource = null;// 框架，RTSP协议，控制码流传输

	private boolean audioEnabled = false;

	// 模式
	private final int MODE_PRIMARY = 0;// 主码流
	private final int MODE_SECONDARY = 1;// 子码流

	private int mode = MODE_PRIMARY; 

	private long totalRxBytes = 0;

	/**
	 * 构造函数
	 */
	public StreamSession(int mode, String url, RtpStreamDecoder decoder,
			Handler handler, Context context) 
	{
		this.mode = mode;
		this.url = url;
		this.decoder = decoder;
		this.handler = handler;
		this.context = context;
	}

	// 连接客户端，建立传输通道
	public void open() 
	{
		try 
		{
			// An IllegalArgumentException from the client constructor marks the session as failed;
			// failed is never reset, so a later startAudio or startPlayback does nothing.
			mediaSource = new RtspClient(url, mode, handler);

		} 
		catch (IllegalArgumentException e) 
		{
			failed = true;
			return;
		}
		
		if (!mediaSource.start())
		{
			failed = true;
			return;
		}
		
		decoder.setVideoPayloadType(mediaSource.getVideoPayloadType());

		Log.d("MAIN", "+++++++++++video payloadType:" + mediaSource.getVideoPayloadType());

		// Any other codec, or a null one, leaves audio disabled.
		if ("AMR".equals(mediaSource.getAudioCodec())) 
		{
			audioEnabled = true;
		}
	}

	// 创建数字音频player
	public void startAudio() 
	{
		if (audioEnabled && !failed) 
		{
			audioPlayer = new AudioPlayer();
			// The boolean result of start is not checked, so a player whose track failed to start
			// still stays attached.
			audioPlayer.start(mediaSource.getAudioChannels(),
					mediaSource.getAudioSampleRate());
			decoder.setAudioPayloadType(mediaSource.getAudioPayloadType());
		}
	}

	
	/**
	 * Starts the media session for the current mode.
	 */
	public void startPlayback() 
	{
		if (failed)
			return;

		// Any mode other than 0 or 1 creates no player.
		switch (mode)
		{
		case MODE_PRIMARY:
			primaryPlayer = new MediaSession(decoder, handler);
			primaryPlayer.configure(mediaSource.getServerHost(),
					mediaSource.getClientVideoRtpPort(),
					mediaSource.getClientVideoRtcpPort(),
					mediaSource.getServerVideoRtpPort(),
					mediaSource.getServerVideoRtcpPort(),
					mediaSource.getClientAudioRtpPort(),
					mediaSource.getClientAudioRtcpPort(),
					mediaSource.getServerAudioRtpPort(),
					mediaSource.getServerAudioRtcpPort(), audioEnabled);
			primaryPlayer.start();
			primaryPlayer.play();
			break;

		case MODE_SECONDARY:
			secondaryPlayer = new RtpSession(mediaSource.streamConnection, decoder, handler);
			secondaryPlayer.configure(mediaSource.getSessionId(),
					mediaSource.getServerHost(), mediaSource.getServerPort(),
					audioEnabled);
			secondaryPlayer.start();
			secondaryPlayer.play();

			break;
		}

	}

	// Stops the streaming and the playback
	public void stop() 
	{
		if (mediaSource != null) 
		{
			mediaSource.stop();
			mediaSource = null;
		}

		if (primaryPlayer != null) 
		{
			primaryPlayer.stop();
			// The byte count is read after stop, so it covers the whole session.
			totalRxBytes = primaryPlayer.getTotalBytes();
			primaryPlayer = null;
		}

		if (secondaryPlayer != null) 
		{
			secondaryPlayer.stop();
			totalRxBytes = secondaryPlayer.getReceivedBytes();
			secondaryPlayer = null;
		}

		if (audioPlayer != null) 
		{
			audioPlayer.stop();
			audioPlayer = null;
		}
		
		// Runs even when nothing was opened; it then adds 0 and the stored total stays unchanged.
		saveTrafficStats(totalRxBytes);
		totalRxBytes = 0;
	}
	
	private void saveTrafficStats(long traffic)
	{
		SharedPreferences prefs = context.getSharedPreferences("uiState", Context.MODE_PRIVATE);
		long preRx = prefs.getLong("uidRxBytes", 0);
		Editor editor = prefs.edit();
		// For example, a stored 1000 plus 500 bytes from this session stores 1500.
		long totalTraffic = preRx + traffic;
        editor.putLong("uidRxBytes", totalTraffic);
        Log.i("MAIN", "preRx:"+preRx+"traficSts:"+traffic);
        editor.commit();
	}

	public AudioPlayer getAudioPlayer() 
	{
		return this.audioPlayer;
	}

}
