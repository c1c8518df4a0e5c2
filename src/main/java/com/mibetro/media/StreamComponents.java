/*
 * Holds four private component references, each null, with no methods.
 */
package com.mibetro.media;

public class StreamComponents {
	private RtspSession rtspSession = null;
	private StreamChannel	streamChannel = null;
	private StreamTrack streamTrack = null;
	private StreamSink streamSink = null;
}
