package com.mibetro.media;

/**
 * RTP packet represents received data + information about packet extracted from
 * RTP packet header.
 */
public class RtpPacket {

	private byte padding = 0;
	private byte extension = 0;
	private byte csrcCount = 0;
	private byte marker = 0;
	private byte markerBit = 0;

	private byte payloadType = 0;
	/**
	 * Kept as int so the unsigned 16-bit sequence number fits without sign problems.
	 */
	private int sequenceNumber = 0;
	/**
	 * Kept as long so the unsigned 32-bit timestamp fits.
	 */
	private long timestamp = 0L;
	private long ntpTime = 0L;
	private long ntpFraction = 0L;
	private byte[] payload;

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("RtpPacket ");
		result.append(this.sequenceNumber);
		result.append(": [");
		result.append(" payloadtype");
		result.append(this.payloadType);
		result.append(", timeStamp=");
		result.append(this.timestamp);
		result.append(", ntpTime=");
		result.append(this.ntpTime);
		result.append("]");
		return result.toString();
	}


	/**
	 * @param markerBit
	 *            the markerBit to set
	 */
	public void setMarkerBit(byte markerBit) {
		this.markerBit = markerBit;
	}

	/**
	 * @return the payloadType
	 */
	public byte getPayloadType() {
		return payloadType;
	}

	/**
	 * @param payloadType
	 *            the payloadType to set
	 */
	public void setPayloadType(byte payloadType) {
		this.payloadType = payloadType;
	}

	/**
	 * @return the sequenceNumber
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * @param sequenceNumber
	 *            the sequenceNumber to set
	 */
	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp
	 *            the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setNtpFraction(long ntpFraction) {
		this.ntpFraction = ntpFraction;
	}

	/**
	 * @return the payload
	 */
	public byte[] getPayload() {
		return payload;
	}

	/**
	 * @param payload
	 *            the payload to set
	 */
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

}
