/*
 * Holds one shared TCP connection to the RTSP server. connect creates it only when no instance
 * exists. Creating it opens the socket with a 15 s read timeout, hands both streams to the
 * RtspClient and starts a reader thread. run rebuilds each response from a header that ends in a
 * blank line plus a body of Content-Length bytes, and passes the text to onResponse. close shuts
 * the streams and socket and clears the instance, so the next connect opens a new socket.
 */
package com.mibetro.stream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpConnection implements Runnable {

	protected InputStream input = null;
	protected OutputStream output = null;
	private Socket socket = null;
	private RtspClient listener = null;
	private boolean running = false;
	/**
	 * Static, so later connect calls return this object and ignore their own listener, address and
	 * port until close clears it.
	 */
	private static TcpConnection instance = null; // instance of the TCP connection
	private int timeoutMillis = 1000 * 15; // 15 seconds timeout
	private boolean stopAfterMessage = false;

	/*
	 * private constructor
	 */
	private TcpConnection(RtspClient listener, String address, int port) throws IOException {
		this.socket = new Socket(address, port);
		socket.setSoTimeout(this.timeoutMillis);
		input = socket.getInputStream();
		output = socket.getOutputStream();
		this.listener = listener;
		this.listener.setInputStream(this.input);
		this.listener.setOutputStream(this.output);
		this.running = true;
		new Thread(this).start();
	}

	/*
	 * Connects to RTSP server
	 */
	public static TcpConnection connect(RtspClient listener, String address, int port) throws IOException {
		if (instance == null) 
		{
			instance = new TcpConnection(listener, address, port);
		}
		return instance;
	}

	@Override
	public void run() {		
		while (running) 
		{
			// Bytes are read one at a time, so the reader never consumes bytes of the next
			// response.
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			DataInputStream reader = new DataInputStream(input);
			try 
			{
				message.write(reader.readByte());
				// Stops at the first CRLF CRLF, which ends the header block.
				while (!endsWithHeaderEnd(message.toByteArray())) {
					message.write(reader.readByte());
				}
				
				//  content length
				int contentLength = parseContentLength(new String(message.toByteArray()));
				// A malformed length is treated like a read failure and ends the loop.
				if (contentLength < 0) {
					throw new IOException("Invalid Content-Length header");
				}
				
				for (int i = 0; i < contentLength; i++) {
					message.write(reader.readByte());
				}
				
				String response = new String(message.toByteArray());
				// Read before the reply is handed on, when the next request cannot have set it yet.
				boolean lastMessage = stopAfterMessage;
				listener.onResponse(response);
				if (lastMessage) 
				{
					break;
				}
			} 
			catch (SocketTimeoutException e) 
			{
				// The client's own wait decides when a reply is late, so reading goes on.
			}
			catch (IOException e) 
			{
				// End of stream, a closed socket or a bad header all stop the reader thread.
				running = false;
			}
		}
	}

	public void setStopAfterMessage(boolean stopAfterMessage) {
		this.stopAfterMessage = stopAfterMessage;
	}

	/*
	 * Writes a message to the server
	 */
	public boolean send(byte[] message) {
		boolean ok = true;
		try {
			output.write(message);
			output.flush();
		} catch (IOException e) {
			ok = false;
		}
		return ok;
	}

	// header end
	private boolean endsWithHeaderEnd(byte[] message) {
		int len = message.length;
		// For "OK\r\n\r\n", the last four bytes are CR LF CR LF, so this returns true; arrays
		// shorter than 4 bytes return false.
		boolean end = len >= 4 && message[len - 4] == '\r' && message[len - 3] == '\n'
				&& message[len - 2] == '\r' && message[len - 1] == '\n';
		return end;
	}

	/*
	 * close the TCP connection
	 */
	public void close() {
		running = false;
		try {
			if (output != null) 
			{
				output.close();
			}
			
			if(input !=null)
			{
				input.close();
			}
			
			if (socket != null) 
			{
				socket.close();
			}

		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			// Cleared even if closing throws, so a new connect is never handed a closed
			// connection.
			instance = null;
		}
	}
	
	/*
	 * content-length
	 */
	private int parseContentLength(String msg) {
		int len = 0;
		// The name is matched in any letter case, and the colon search then uses the same index in
		// the original text.
		int i = msg.toLowerCase().indexOf("content-length");
		if (i == -1) 
		{
			len = 0;
		} 
		else 
		{
			int colon = msg.indexOf(':', i);
			// A colon without a following CR, or no colon at all, yields -1.
			int j = (colon == -1) ? -1 : msg.indexOf('\r', colon);
			if (j == -1)
			{
				return -1;
			}
			try
			{
				// For "Content-Length: 42\r\n" the text between colon and CR is " 42", which trims
				// to 42; a missing header gives 0 body bytes.
				len = Integer.parseInt(msg.substring(colon + 1, j).trim());
			}
			catch (NumberFormatException e)
			{
				return -1;
			}
			if (len < 0)
			{
				return -1;
			}
		}
		return len;
	}


	public void setRunning(boolean running) {
		this.running = running;
	}
}
