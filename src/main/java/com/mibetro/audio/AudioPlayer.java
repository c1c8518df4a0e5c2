/*
 * Plays raw 16-bit PCM through a streaming AudioTrack: start builds and starts a track for a
 * channel count and sample rate, write feeds it bytes, and stop stops and releases it. The started
 * flag gates write and stop, so both do nothing until a start succeeds.
 */
package com.mibetro.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioPlayer {
	
	
	protected int bufferSize; 
	
	protected AudioTrack track;
	
	boolean started = false;
	
	
	//播放声音,创建AudioTrack对象，根据音频格式等等进行播放，16bit pcm格式
	//需要提供声道数 channels 和采样率 frequency
	public boolean start(int channels,int frequency) {
		// Releases any track left by an earlier start, so only one track is held at a time.
		stop();
		int channelConfig,encoding = AudioFormat.ENCODING_PCM_16BIT;
		if (channels == 1) 
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		else if (channels == 2)
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		else
		{
			Log.e("MAIN", "channel number not support");
			return false;
		}
		// Asks for the smallest buffer the platform allows for this rate and layout; an
		// unsupported combination makes the constructor below throw IllegalArgumentException, and
		// start then returns false.
		bufferSize = AudioTrack.getMinBufferSize(frequency,channelConfig, encoding);	
		
		try {
			track = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfig, encoding,bufferSize, AudioTrack.MODE_STREAM);
			float maxVolume = AudioTrack.getMaxVolume();		
			track.setStereoVolume(maxVolume, maxVolume);
			track.play();
		} catch (IllegalArgumentException e) 
		{			
			Log.e("MAIN", e.getMessage());			
			return false;
		}
		started = true;
		return true;
	}
	
	
	public void stop() {
		if (!started ) 
			return;
		
		track.stop();
		track.release();
		started = false;
	}
	
	/**
	 * Calls before start or after stop are dropped.
	 */
	public void write(byte[] audioBuffer) {
		if (!started)
			return;
		track.write(audioBuffer,0,audioBuffer.length);			
	}
	
	
}
