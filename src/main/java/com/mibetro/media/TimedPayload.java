/*
 * Pairs a byte array with a timestamp. The array reference is stored as given, and only the
 * timestamp can change later.
 */
package com.mibetro.media;

/**
 * Payload associated with different time.
 */
public class TimedPayload {
	private byte[] data;
	private long timestamp;

	public TimedPayload(byte[] data, long timestamp) {
		this.data = data;
		this.timestamp = timestamp;
	}


	public long getTimestamp() {
		return timestamp;
	}

	public byte[] getData() {
		return data;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
