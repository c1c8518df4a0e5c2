/*
 * Runs a consumer thread for decoding. It waits on a shared lock until the shared list holds at
 * least minQueued packets, removes one from the list's tail while holding the lock, and hands its
 * payload, sequence number, timestamp and payload type to the RtpStreamDecoder outside the lock.
 * Whoever adds packets must notify on the same lock object, or the wait never returns. However the
 * loop ends (stop, interruption or another exception), the finally block releases the decoder and
 * then calls the completion listener.
 */
package com.mibetro.stream;

import android.util.Log;

import com.mibetro.listener.CompletionListener;
import com.mibetro.media.RtpPacket;

import java.util.LinkedList;

public class DecodeThread implements Runnable {
	private CompletionListener listener = null;
	
	/**
	 * Volatile so that a stop() from another thread is seen by the loop without taking the lock.
	 */
	private volatile boolean running = true;
	// number of packets that must be queued before one is taken
	private int minQueued = 10;
	
	private int pollTimeout = 300; // wait time
	
	private LinkedList frameQueue = null; // queued packets, guarded by lock
	private byte[] lock = null;
	private RtpStreamDecoder decoder = null;
	
	private String threadName = "VideoDecodeThread";
	
	/**
	 * Constructor
	 */
	public DecodeThread(RtpStreamDecoder decoder,LinkedList frameQueue,byte[] lock) 
	{
		this.decoder = decoder;
		this.frameQueue = frameQueue;
		this.lock = lock;
	}
	
	private void releaseDecoder() 
	{
		if (decoder != null)
		{
			decoder.release();
		}
	}
	/**
	 * Sets a decoding completion listener.
	 */
	public void setListener(CompletionListener listener) {
		this.listener = listener;
	}
	

	public void run() 
	{
		decodeLoop();
	}
	
	public void start()
	{	
		new Thread(this, threadName).start();
	}
	
	
	/**
	 * Decode
	 */
	private void decodeLoop() {
		
		try 
		{
			while (running) 
			{
				RtpPacket packet = null; 
    			synchronized(lock)
    			{
    				// With the threshold at 10, taking one packet from 10 leaves 9, so the next
    				// pass waits for one more; the loop keeps a backlog of at least 9 packets.
    				while(running && frameQueue.size() < minQueued)
    				{
    					lock.wait();
    				}
    				if (!running)
    					break;
    				
    				packet = (RtpPacket) frameQueue.removeLast();
    			} 			
    			if (packet != null)
    			{	    				
    				// The long timestamp is cast to int, so only its low 32 bits reach the
    				// decoder.
    				decoder.dispatchPacket(packet.getPayload(), packet.getSequenceNumber(), (int)(packet.getTimestamp()), packet.getPayloadType());    				
    			}
				
			}
			Log.e("FFMPEGSample","out while--------------");
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
			Log.e("Media",threadName +" decode InterruptedException");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		finally
		{
			Log.e("FFMPEGSample","---releaseDecoder");
			// Runs after every exit from the loop, so the decoder is released exactly once per
			// run.
			releaseDecoder();
			Log.e("FFMPEGSample","++releaseDecoder");
			listener.onComplete();
		}
		
	}

	/**
	 * Stops the decode loop, waking it if it waits for packets
	 */
	public synchronized void stop() {
		// notifyAll wakes the loop if it is blocked in wait; it then sees running as false and
		// breaks out.
		running = false;
		synchronized(lock)
		{
			lock.notifyAll();
		}
	}
	
	/**
	 * Must be called before start(), which reads the name when it creates the thread.
	 */
	public void setThreadName(String name)
	{
		threadName = name;
	}

}
