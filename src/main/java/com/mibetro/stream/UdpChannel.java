/*
 * Base for UDP workers that implement Runnable: bind() opens a datagram socket on a local port
 * with a read timeout, and close() releases it.
 */
package com.mibetro.stream;

import com.mibetro.listener.CompletionListener;

import java.net.DatagramSocket;
import java.net.SocketException;

public abstract class UdpChannel implements Runnable{

	protected CompletionListener listener = null;
	protected DatagramSocket socket = null;
	protected int errorCode = 0;
	protected int bufferSize = 1500;
	
	public boolean bind(int port, int timeout) {
		boolean validity = true;
		try {
			this.socket = new DatagramSocket(port);
			this.socket.setSoTimeout(timeout);
		} catch (SocketException e) {
			validity = false;
			this.errorCode = 50001;
			e.printStackTrace();
		}
		return validity;
	}

	public void setListener(CompletionListener listener) {
		this.listener = listener;
	}
	
	public synchronized void close() {
		// Nulling the socket makes a second close() do nothing.
		if(this.socket != null) {
			this.socket.close();
			this.socket = null;
		}
	}
}
