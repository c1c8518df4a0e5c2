/*
 * Base for TCP workers that implement Runnable. connect() opens a socket to a host with a read
 * timeout and keeps its streams for subclasses; disconnect() closes those streams and the socket
 * and clears them.
 */
package com.mibetro.stream;

import com.mibetro.listener.CompletionListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class TcpChannel implements Runnable{

	protected CompletionListener listener = null;
	protected Socket socket = null;
	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;
	protected int errorCode = 0;
	
	public boolean connect(String host,int port, int timeout) {
		
		boolean validity = true;
		try {
			// The Socket constructor connects at once with no connect timeout; the timeout applies
			// only to later reads. A failure returns false with errorCode 50001.
			this.socket = new Socket(host, port);
			socket.setSoTimeout(timeout);
			this.inputStream = this.socket.getInputStream();
			this.outputStream = this.socket.getOutputStream();
		} catch( IOException e ) {
			this.errorCode = 50001;
			e.printStackTrace();
			validity = false;
		}
	
		return validity;
	}
	
	public synchronized void disconnect() {
		try {
			if(this.inputStream != null) {
				this.inputStream.close();
				this.inputStream = null;
			}
			if(this.outputStream != null) {
				this.outputStream.close();
				this.outputStream = null;
			}
			if(this.socket != null) {
				this.socket.close();
				this.socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
