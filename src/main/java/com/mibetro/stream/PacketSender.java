package com.mibetro.stream;

import com.mibetro.listener.FrameSink;
import com.mibetro.media.StreamComponents;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;

/**
 * Periodically sends a UDP packet to the server.
 */
public class PacketSender extends UdpChannel implements Runnable {
	
	private String host = null;  //server address
	
	int port = 0; 		//server port the packets are sent to
	
	private Timer timer = null;
	private int periodMillis = 3000;
	private int delayMillis = 10;
	
	private FrameSink sink = null;
	private boolean running = true;

	private StreamComponents streamComponents = null;

	/**
	 * 构造函数
	 */
	public PacketSender(String host, int port) {
		this.host = host;
		this.port = port;
		streamComponents = new StreamComponents();
	}

	
	public void startSending()
	{
		if (this.errorCode != 0) 
		{
			return;
		}
		//start a thread that starts the timer
		new Thread(this).start();
	}
	
	
	/**
	 * Sets the frame sink.
	 */
	public void setSink(FrameSink sink) {
		this.sink = sink;
	}

	/**
	 * Starts the timer.
	 */
	public void run() {
		scheduleTimer();
	}
	
	/**
	 * 使用定时器发送保活信号,启动定时器
	 * start a single timer
	 */
	private synchronized void scheduleTimer() {
		if (socket == null) {
			return; // closed before this thread ran
		}
		timer = new Timer();
		PacketTask task = new PacketTask(this);
		timer.schedule(task, delayMillis, periodMillis);
	}
	
	/**
	 * 发送UDP
	 */
	 void sendPacket(int port) 
	{
		byte[] message = new byte[] {(byte) 0x81, (byte) 0xc9, 0x00, 0x07, 
				(byte) 0x80, 0x00, 0x00, 0x29, 0x03,
				(byte) 0x90, 0x2a, (byte) 0xe0, 0x00, (byte) 0xff, (byte) 0xff, 
			    (byte) 0xff, 0x00, 0x01, 0x24, 0x52, 
			    0x00, 0x00, 0x00, 0x29, 0x01, 0x06, 0x68, 0x78 };

		//sent out the udp
		try 
		{
			InetAddress serverAddr = InetAddress.getByName(host);
			
			DatagramPacket packet = new DatagramPacket(message, message.length, serverAddr, port);
            socket.send(packet);
		}
		catch (UnknownHostException e) 
		{
			this.errorCode = 50003;
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			errorCode = 50002;
			e.printStackTrace();
		}		
	}
	
	@Override
	public synchronized void close()
	{
		super.close();
		
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
}
