/*
 * Keeps a TCP channel alive by writing a fixed byte message on a Timer. startHeartbeat spawns a
 * thread that schedules the task, unless the inherited errorCode is already set. The task calls
 * sendHeartbeat 10 ms after scheduling and then every 3000 ms. disconnect closes the channel and
 * cancels the timer.
 */
package com.mibetro.stream;

import java.io.IOException;
import java.util.Timer;

// Periodically writes a heartbeat packet to the TCP channel.
public class HeartbeatSender extends TcpChannel implements Runnable {
	private Timer timer = null;// 心跳定时器
	private int periodMillis = 3000;// 发送间隔时间 3000ms
		
	private int delayMillis = 10;
	
	/**
	 * 启动心跳线程
	 */
	public void startHeartbeat()
	{
		if (this.errorCode != 0)
		{
			return;
		}	
		new Thread(this).start();
	}
	
	public void run() 
	{
		scheduleHeartbeat();
	}
	
	/**
	 * 使用定时器发送心跳包
	 */
	private synchronized void scheduleHeartbeat() 
	{
		if (socket == null)
		{
			return; // disconnected before this thread ran
		}
		// Because this method and disconnect share the same monitor, the socket check and timer
		// creation cannot interleave with a disconnect.
		timer = new Timer();
		HeartbeatTask heartbeatTask = new HeartbeatTask(this);
		timer.schedule(heartbeatTask, delayMillis, periodMillis);
	}

	/**
	 * 发送心跳包
	 */
	final void sendHeartbeat() 
	{
		byte[] message = new byte[] {(byte) 0x81, (byte) 0xc9, 0x00, 0x07, 
				(byte) 0x80, 0x00, 0x00, 0x29, 0x03,
				(byte) 0x90, 0x2a, (byte) 0xe0, 0x00, (byte) 0xff, 
				(byte) 0xff, (byte) 0xff, 0x00, 0x01, 
				0x24, 0x52, 0x00, 0x00, 0x00, 0x29, 0x01, 0x06, 0x68, 0x78 };

		try 
		{
			if (outputStream != null) 
			{
				outputStream.write(message);
                outputStream.flush();
			}
		}
		catch (IOException e) 
		{
			// A failed write only records 50002 in errorCode; the timer keeps firing and later
			// writes are still attempted.
			errorCode = 50002;
			e.printStackTrace();
		}
	}

	/**
	 *  断开连接
	 */
	@Override
	public synchronized void disconnect() {
		super.disconnect();
		
		if (timer != null) 
		{
			timer.cancel();
			// Clearing the field lets a repeated disconnect skip the cancel.
			timer = null;
		}
	}
}
