/*
 * Drives an RTSP exchange over a TcpConnection. start() connects, then sends OPTIONS, DESCRIBE,
 * SETUP and PLAY in that order, stopping and disconnecting at the first failure. Each request is
 * written by sendRequest(), and the calling thread then blocks in waitForResponse() until
 * onResponse() supplies the reply or the timeout expires. DESCRIBE's SDP supplies the codecs,
 * payload types, media URL and track ids. SETUP replies supply the session id and, for UDP, the
 * server ports read through the getters. Progress and failure codes are posted to the Handler.
 */
package com.mibetro.stream;

import android.os.Handler;
import android.util.Log;

import com.mibetro.media.RtspUrl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

public class RtspClient {

	private String logTag = "rtsp";
	private String url = null;
	/**
	 * Static, so the sequence number is shared by every client in the process and keeps rising
	 * across sessions. Each request takes the current value and increments it.
	 */
	private static int cseq = 1;
	private String sessionId = "";
	private boolean connected = false;
	private boolean verbose = true;
	private String mediaUrl = "";
	/**
	 * Track ids in the order they appear in the SDP. The first is set up as video and every later
	 * one as audio.
	 */
	private Vector trackIds = new Vector(2);
	private long startTime = 0;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private String transportHeader = "Transport: RTP/AVP;unicast";
	/**
	 * True once onResponse() has stored a reply for the request now pending.
	 */
	private boolean responseReceived = false;
	private Object responseLock = new Object();
	/**
	 * Milliseconds each request waits for its reply.
	 */
	private final int responseTimeout = 30000;
	private final int shortTimeout = 2000;
	private String response = "";

	TcpConnection streamConnection = null;
	private RtspUrl rtspUrl = null;
	/**
	 * Set by the step that failed, and posted to the Handler by start(). It is never cleared, so
	 * it holds the last value set.
	 */
	private int errorCode = 0;

	/**
	 * Values accepted for the constructor's mode argument.
	 */
	private static int TRANSPORT_UDP = 0;
	private static int TRANSPORT_TCP = 1;
	private int transportMode = TRANSPORT_UDP;
	private String videoCodec = "H264";
	private String serverHost = null;
	private int serverPort = 0;

	/**
	 * Base for the client RTP port. setup() adds a random offset below portRandomRange and derives
	 * the other three client ports from the result.
	 */
	private int clientVideoRtpPort = 10000;
	private int clientVideoRtcpPort = 0;
	private int clientAudioRtpPort = 10002;
	private int clientAudioRtcpPort = 0;
	private int serverAudioRtpPort = 0;
	private int serverAudioRtcpPort = 0;
	private int serverVideoRtpPort = 0;
	private int serverVideoRtcpPort = 0;
	private int portRandomRange = 1000;
	
	private Handler handler = null;
	
	/**
	 * Defaults that stay in place until DESCRIBE's rtpmap lines are parsed.
	 */
	int videoPayloadType = 96;
	int audioPayloadType = 97;
	int audioSampleRate = 8000;
	int audioChannels = 1;
	String audioCodec = null;
	

	public RtspClient(String url, int mode, Handler handler) {
		this.url = url;
		this.transportMode = mode;
		this.handler = handler;
		// The UDP header ends in "client_port=" and the TCP header in "unicast;", because setup()
		// appends the port pair or the interleaved channel pair directly after it.
		if(mode == TRANSPORT_UDP) {
			transportHeader = "Transport: RTP/AVP;unicast;client_port=";
		} else if(mode == TRANSPORT_TCP) {
			transportHeader = "Transport: RTP/AVP/TCP;unicast;";
		}
		rtspUrl = new RtspUrl(this.url);
	}
	
	public boolean connect () throws IOException {
		
		this.serverHost = rtspUrl.getHost();
		this.serverPort = rtspUrl.getPort();
		// Returns true whenever TcpConnection.connect returns. An IOException from it reaches
		// start(), which returns false without posting an error code or disconnecting.
		this.streamConnection = TcpConnection.connect(this,serverHost, serverPort);

		return true;
	}

	public void disconnect() {
		if (this.streamConnection != null) {
			streamConnection.close();
			streamConnection = null;
		}
	}

	public boolean sendOptions() {
		String request = "OPTIONS " + url + " " + "RTSP/1.0" + "\r\n"
				+ "CSeq: " + (cseq++) + "\r\n" + "User-Agent: Google Android 2.1"  + "\r\n"

				+ "\r\n";
		Log.d(logTag, request);

		try {
			sendRequest(request);
		} catch (IOException e) {
			this.errorCode = 529;
			return false;
		}
		// waitForResponse() returns true on a timeout, so this branch is the failure path: 769
		// when no reply arrives, 773 when the reply is not 200 OK.
		if(waitForResponse(this.responseTimeout)) {
			this.errorCode = 769;
			return false;
		}
		Log.d(logTag, "response:" + this.response);
		if(!this.response.startsWith("RTSP/1.0 200 OK")) {
			this.errorCode = 773;
			Log.e(logTag,"optons failed!!!"+this.errorCode);
			return false;
		}
		return true;
	}

	public boolean describe() {
		String request = "DESCRIBE " + url + " " + "RTSP/1.0" + "\r\n"
				+ "CSeq: " + (cseq++) + "\r\n"
				+ "User-Agent: Google Android 2.1" + "\r\n" + "\r\n";
		Log.d(logTag, request);

		try {
			sendRequest(request);
		} catch (IOException e) {
			this.errorCode = 529;
			Log.d(logTag,"describe IOException");
			return false;
		}

		// Here the wait result is kept and the reply is logged before the result is checked. On a
		// timeout, response still holds the previous step's reply.
		boolean timedOut = waitForResponse(this.responseTimeout);
		Log.d(logTag, "response:" + this.response);

		if(timedOut) {
			this.errorCode = 769;
			return false;
		}
		if (!this.response.startsWith("RTSP/1.0 200 OK")) {
			this.errorCode = 773;
			Log.e(logTag, this.response);
			return false;
		}
		
		String videoCodec;
		try {
			videoCodec = parseVideoCodec(this.response);
		} catch (IndexOutOfBoundsException e) {
			this.errorCode = 773;
			return false;
		} catch (NumberFormatException e) {
			this.errorCode = 773;
			return false;
		}
		// Only H264 video is accepted. Any other name in the first rtpmap after m=video fails with
		// 520.
		if(!videoCodec.equals("H264")) {
			this.errorCode = 520;
			return false;
		}
		
		String audioCodec;
		try {
			audioCodec = parseAudioCodec(this.response);
		} catch (IndexOutOfBoundsException e) {
			this.errorCode = 773;
			return false;
		} catch (NumberFormatException e) {
			this.errorCode = 773;
			return false;
		}
		// An audio codec other than AMR sets 533, but DESCRIBE still succeeds. No m=audio line
		// gives "" and leaves errorCode untouched. For example, "AMR-WB/16000" yields "AMR-WB",
		// which does not equal "AMR".
		if(!audioCodec.equals("") && (!audioCodec.equals("AMR"))) {
			this.errorCode = 533;
		}
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;


		Log.d(logTag, this.response.trim());
		// Parsed only after the codec checks pass, so a failed DESCRIBE leaves mediaUrl and
		// trackIds unchanged.
		this.mediaUrl = parseMediaUrl(this.response);
		parseTrackIds(this.response);

		return true;
	}

	public boolean setup() {
		
		// With no a=control:trackID line there is nothing to set up, so a successful DESCRIBE must
		// come first.
		if (this.trackIds.isEmpty()) {
			this.errorCode = 775;
			return false;
		}
		// Example: on the first call, an offset of 437 gives video ports 10437 and 10438 and audio
		// ports 10439 and 10440. With portRandomRange at 1000, that first video RTP port lies
		// between 10000 and 10999.
		clientVideoRtpPort += new Random().nextInt(portRandomRange);
		clientVideoRtcpPort = clientVideoRtpPort+1;
		
		clientAudioRtpPort = clientVideoRtpPort+2;
		clientAudioRtcpPort = clientAudioRtpPort+1;
		String request = null;
		if (transportMode == TRANSPORT_UDP) {
			request = "SETUP "
					+ mediaUrl
					+ "/trackID="
					+ this.trackIds.elementAt(0)
					+ " "
					+ "RTSP/1.0"
					+ "\r\n"
					+ "CSeq: "
					+ (cseq++)
					+ "\r\n"
					+ this.transportHeader
					+ clientVideoRtpPort + "-" + clientVideoRtcpPort
					+ "\r\n"
					+ "User-Agent: Google Android 2.1" +"\r\n"

					+ "\r\n";
		} else if (transportMode == TRANSPORT_TCP) {
			// TCP asks for interleaved channels 0-1 for the first track and 2-3 for later ones,
			// while UDP names the client port pairs.
			request = "SETUP " + mediaUrl + "/trackID="
					+ this.trackIds.elementAt(0) + " " + "RTSP/1.0" + "\r\n"
					+ "CSeq: " + (cseq++) + "\r\n" + this.transportHeader
					+ "interleaved=0-1" + "\r\n"
					+ "User-Agent: Google Android 2.1" +"\r\n"

					+ "\r\n";
		}

		Log.d(logTag, request + "\r\n");

		try {
			sendRequest(request);
		} catch (IOException e) {
			this.errorCode = 529;
			return false;
		}
		if(waitForResponse(this.responseTimeout)) {
			this.errorCode = 770;
			return false;
		}
		Log.d(logTag, "response:" + this.response);
		if(!this.response.startsWith("RTSP/1.0 200 OK")) {
			this.errorCode = 775;
			return false;
		}

		Log.d(logTag, this.response.trim());
		try {
			// A reply with no Session header leaves sessionId as "", which fails below with 776.
			// The catch treats a substring failure the same way.
			parseSessionId(this.response);
		} catch (IndexOutOfBoundsException e) {
			this.sessionId = "";
		}
		if(this.sessionId == null || "".equals(this.sessionId)) {
			this.errorCode = 776;
			return false;
		}
		// Server ports are read only from UDP replies; TCP replies are checked for status and
		// session only.
		if(this.transportMode == TRANSPORT_UDP) {
			try {
				parseVideoServerPorts(this.response);
			} catch (IndexOutOfBoundsException e) {
				this.errorCode = 775;
				return false;
			} catch (NumberFormatException e) {
				this.errorCode = 775;
				return false;
			}
		}

		int size = this.trackIds.size();
		// Starts at index 1 because track 0 was set up above. Every later SETUP carries the
		// session id and the audio client ports, so with more than two tracks each reply
		// overwrites the audio server ports.
		for (int index = 1; index < size; ++index) {
			if (transportMode == TRANSPORT_UDP) {
				request = "SETUP " + mediaUrl + "/trackID="
						+ trackIds.elementAt(index) + " " + "RTSP/1.0"
						+ "\r\n" + "CSeq: " + (cseq++) + "\r\n"
						+ "User-Agent: Google Android 2.1" +"\r\n"
						+ "Session: " + sessionId + "\r\n"
						+ this.transportHeader 
						+ clientAudioRtpPort + "-" + clientAudioRtcpPort + "\r\n"
						+ "User-Agent: Google Android 2.1" +"\r\n"

						+ "\r\n";
			} else if (transportMode == TRANSPORT_TCP) {
				request = "SETUP " + mediaUrl + "/trackID="
						+ trackIds.elementAt(index) + " " + "RTSP/1.0"
						+ "\r\n" + "CSeq: " + (cseq++) + "\r\n"
						+ "User-Agent: Google Android 2.1" +"\r\n"
						+ "Session: " + sessionId + "\r\n" + this.transportHeader
						+ "interleaved=2-3" + "\r\n"  + "User-Agent: Google Android 2.1" +"\r\n"

						+ "\r\n";
			}

			Log.d(logTag, request + "\r\n");

			try {
				sendRequest(request);
			} catch (IOException e) {
				this.errorCode = 529;
				return false;
			}
			if(waitForResponse(this.responseTimeout)) {
				this.errorCode = 770;
				return false;
			}
			Log.d(logTag, "response:" + this.response);
			Log.d(logTag, this.response.trim());
			if (!this.response.startsWith("RTSP/1.0 200 OK")) {
				this.errorCode = 775;
				return false;
			}
			if(this.transportMode == TRANSPORT_UDP) {
				try {
					parseAudioServerPorts(this.response);
				} catch (IndexOutOfBoundsException e) {
					this.errorCode = 775;
					return false;
				} catch (NumberFormatException e) {
					this.errorCode = 775;
					return false;
				}
			}
		}

		return true;
	}

	public boolean play() {
		String request = "PLAY " + this.mediaUrl + " " + "RTSP/1.0" + "\r\n"
				+ "CSeq: " + (cseq++) + "\r\n" + "Session:"
				+ this.sessionId	+ "\r\n"
				+ "Range: npt=0.000-" + "\r\n"
				+ "User-Agent: Google Android 2.1" +"\r\n"

				+ "\r\n";
		Log.d(logTag, request + "\r\n");

		try {
			// Set before the PLAY request is written, so the connection stops after delivering the
			// next message, which is the PLAY reply.
			streamConnection.setStopAfterMessage(true);
			sendRequest(request);
		} catch (IOException e) {
			this.errorCode = 529;
			return false;
		}
		if(waitForResponse(this.responseTimeout)) {
			this.errorCode = 771;
			return false;
		}
		if (!this.response.startsWith("RTSP/1.0 200 OK")) {
			this.errorCode = 774;
			return false;
		}

		Log.d(logTag, this.response.trim() + ",CSeq=" + (cseq++));
		// Reached only after a 200 OK reply to PLAY; teardown() clears the same running flag.
		if(this.streamConnection!= null) {
			this.streamConnection.setRunning(false);
		}
		return true;
	}

	public boolean teardown() {
		// Sends TEARDOWN without waiting for a reply and returns true in every case. The
		// connection's running flag is cleared whether or not a request was sent.
		if (this.sessionId == null) {
		} else {
			String request = "TEARDOWN " + mediaUrl + " " + "RTSP/1.0"
					+ "\r\n" + "CSeq: " + (cseq++) + "\r\n" + "Session: "
					+ sessionId + "\r\n"
					+ "User-Agent: Google Android 2.1" +"\r\n"

					+ "\r\n";
			Log.d(logTag, request);

			sendTeardown(request);
		}
		if(this.streamConnection!= null) {
			this.streamConnection.setRunning(false);
		}
		return true;
	}

	public boolean start() {
		
		// Codes are posted in order: 521 before connecting, 261 after DESCRIBE and 263 after PLAY.
		// A failing OPTIONS, DESCRIBE, SETUP or PLAY posts its errorCode instead and disconnects.
		notifyHandler(521);
		try {
			connect();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(logTag, "rtsp connect failed");
			return false;
		}

		if (!sendOptions()) {
			notifyHandler(getErrorCode());
			disconnect();
			return false;
		}

		if(!describe()) {
			notifyHandler(getErrorCode());
			disconnect();
			return false;
		}
		notifyHandler(261);
		
		if(!setup()) {
			notifyHandler(getErrorCode());
			disconnect();
			return false;
		}
		
		clientVideoRtpPort = getClientVideoRtpPort();
		clientVideoRtcpPort = getClientVideoRtcpPort();
		clientAudioRtpPort = getClientAudioRtpPort();
		clientAudioRtcpPort = getClientAudioRtcpPort();
		serverVideoRtpPort = getServerVideoRtpPort();
		serverVideoRtcpPort = getServerVideoRtcpPort();
		serverAudioRtpPort = getServerAudioRtpPort();
		serverAudioRtcpPort = getServerAudioRtcpPort();
		
		if(!play()) {
			notifyHandler(getErrorCode());
			disconnect();
			return false;
		}
		notifyHandler(263);
		return true;
	}
	
	public void stop() {
		// TEARDOWN is sent before the connection is closed, and 264 is posted in between.
		teardown();
		notifyHandler(264);
		disconnect();
	}

	/**
	 * Collects every a=control:trackID= value, each running to the next CRLF or to the end of the
	 * text, and appends it to trackIds without clearing earlier ids. Example:
	 * "a=control:trackID=1\r\n...a=control:trackID=2" adds "1" and then "2".
	 */
	private void parseTrackIds(String sdpDescription) {

		String trackPrefix = "a=control:trackID=";
		String remaining			= sdpDescription;
		String trackId			= "";
		int indexOfPrefix		= 0;
		int indexOfNewLine		= 0;

		while (true) {
			indexOfPrefix	= remaining.indexOf(trackPrefix);

			if (-1 == indexOfPrefix) {
				break; // prefix not found
			} else {
				remaining	= remaining.substring(indexOfPrefix + trackPrefix.length());
				indexOfNewLine = remaining.indexOf("\r\n");
				if (-1 == indexOfNewLine) {
					indexOfNewLine = remaining.length();
				}
				trackId		= remaining.substring(0, indexOfNewLine);
				this.trackIds.addElement(trackId);
			}
		}
	}

	/**
	 * Takes the text after "Session: " up to the end of its line and before any parameter such as
	 * ";timeout=60", trimmed.
	 */
	private void parseSessionId(String reply) {

		String sessionPrefix = "Session: ";
		String remaining			= reply;
		String sessionId		= "";
		int indexOfSessionPrefix	= 0;
		int sessionEndIndex = 0;

		indexOfSessionPrefix = remaining.indexOf(sessionPrefix);
		// If the prefix is missing, indexOf is started from -1, which Java treats as 0; the check
		// below then leaves sessionId as "". Example: "Session: A1B2;timeout=30\r\n" yields
		// "A1B2".
		sessionEndIndex = remaining.indexOf("\r\n", indexOfSessionPrefix);

		if ( (-1 != indexOfSessionPrefix) && (-1 != sessionEndIndex) ) {
			remaining	= remaining.substring(indexOfSessionPrefix + sessionPrefix.length(),sessionEndIndex);
			sessionId = remaining.split(";")[0].trim();
		}
		this.sessionId = sessionId;
	}
	
	private void parseVideoServerPorts(String reply) {
		String serverPorts = findServerPorts(reply);
		// Example: "6970-6971" gives RTP port 6970 and RTCP port 6971. With no '-', or with ""
		// from findServerPorts(), substring(0, -1) throws an IndexOutOfBoundsException, which
		// setup() maps to 775.
		int mark = serverPorts.indexOf("-");
		this.serverVideoRtpPort = Integer.parseInt(serverPorts.substring(0,mark));
		this.serverVideoRtcpPort = Integer.parseInt(serverPorts.substring(mark+1));
		Log.d(logTag, "parse rtp port:" + this.serverVideoRtpPort + ", rtcpport:" + this.serverVideoRtcpPort);
	}
	
	private void parseAudioServerPorts(String reply) {
		String serverPorts = findServerPorts(reply);
		int mark = serverPorts.indexOf("-");
		// Same split and failure behaviour as parseVideoServerPorts().
		this.serverAudioRtpPort = Integer.parseInt(serverPorts.substring(0,mark));
		this.serverAudioRtcpPort = Integer.parseInt(serverPorts.substring(mark+1));
		Log.d(logTag, "parse rtp audio port:" + this.serverAudioRtpPort + ", audio rtcpport:" + this.serverAudioRtcpPort);
	}

	/**
	 * The text after "server_port=" up to a ';' or the end of its line, trimmed; "" when either is
	 * missing.
	 */
	private String findServerPorts(String reply) {
		String serverPortPrefix = "server_port=";
		int serverBeginIndex = reply.indexOf(serverPortPrefix);
		int serverEndIndex = reply.indexOf(";", serverBeginIndex);
		int lineEndIndex = reply.indexOf("\n", serverBeginIndex);
		// Falls back to the line end when no ';' follows or the first ';' lies on a later line.
		// Example: in "server_port=6970-6971\r\nSession: x;...", the ';' is on the next line, so
		// the end becomes the CRLF and the result is "6970-6971".
		if(serverEndIndex < 0 || (lineEndIndex >= 0 && lineEndIndex < serverEndIndex)) {
			serverEndIndex = reply.indexOf("\r\n", serverBeginIndex);
			if(serverEndIndex < 0) {
				serverEndIndex = reply.indexOf("\n", serverBeginIndex);
			}
		}
		String serverPorts = "";
		if((-1 != serverBeginIndex) && (-1 != serverEndIndex)) {
			serverPorts = reply.substring(serverBeginIndex + serverPortPrefix.length(), serverEndIndex).trim();
		}
		return serverPorts;
	}

	private String parseMediaUrl(String sdpDescription) {

		String urlPrefix	= "rtsp://";
		String remaining			= sdpDescription;
		String resultUrl			= url;
		int indexOfPrefix			= 0;
		int indexOfNewLine			= 0;
		indexOfPrefix	= remaining.indexOf(urlPrefix);
		// The lower-case prefix is tried first; the upper-case one is searched only when the
		// lower-case one is absent.
		if(indexOfPrefix < 0) {
			urlPrefix = "RTSP://";
			indexOfPrefix	= remaining.indexOf(urlPrefix);
		}
		// If neither prefix is found, indexOfPrefix is -1 and the request URL is kept.
		indexOfNewLine = remaining.indexOf("\r\n", indexOfPrefix);

		if ( (-1 != indexOfPrefix) && (-1 != indexOfNewLine) ) {
			remaining	= remaining.substring(indexOfPrefix, indexOfNewLine);
			resultUrl = remaining;
		}

		return resultUrl;	// note: only works with first media url
	}
	
	public String parseVideoCodec(String sdpDescription) {
		String mediaPrefix = "m=video";
		String rtpmapPrefix = "a=rtpmap:";
		int mediaIndex = sdpDescription.indexOf(mediaPrefix);
		int rtpmapIndex = sdpDescription.indexOf(rtpmapPrefix, mediaIndex);
		// The payload type lies between the first ':' and the first space after the rtpmap, so
		// "a=rtpmap:96 H264/90000" gives 96 and codec "H264". Without m=video, indexOf starts from
		// -1, which searches from 0, so the first rtpmap in the whole text is used.
		videoPayloadType = Integer.parseInt(sdpDescription.substring(sdpDescription.indexOf(":", rtpmapIndex)+1, sdpDescription.indexOf(" ", rtpmapIndex)));
		Log.d(logTag, "parse video payload type :" + videoPayloadType);
		
		String videoInfo = sdpDescription.substring(rtpmapIndex, sdpDescription.indexOf("\r\n", rtpmapIndex));//a=rtpmap:97 H264/90000
		int firstSpaceIndex = videoInfo.indexOf(" ", 0);
		int firstSlashIndex = videoInfo.indexOf("/");
		String codec = "";
		// With no '/', the codec runs to the end of the line; for example, "a=rtpmap:96 H264"
		// gives "H264".
		if(-1 == firstSlashIndex) {
			codec = videoInfo.substring(firstSpaceIndex+1);
		} else {
			codec = videoInfo.substring(firstSpaceIndex+1, firstSlashIndex);
			Log.d(logTag, "video type is " + codec);
		}
		return codec;
	}
	
	public String parseAudioCodec(String sdpDescription) {
		String mediaPrefix = "m=audio";
		String audioInfoPrefix = "a=rtpmap:";
		int mediaIndex = sdpDescription.indexOf(mediaPrefix);
		if(mediaIndex < 0 ) {
			return "";
		}
		int rtpmapIndex = sdpDescription.indexOf(audioInfoPrefix, mediaIndex);
		// Same layout as the video line. An rtpmap with no space or CRLF after it, or a
		// non-numeric type, throws an IndexOutOfBoundsException or NumberFormatException, which
		// describe() maps to 773.
		String audioPayloadTypeInfo = sdpDescription.substring(sdpDescription.indexOf(":", rtpmapIndex)+1, sdpDescription.indexOf(" ", rtpmapIndex));
		Log.d(logTag,"audio payload type is:"+audioPayloadTypeInfo);
		audioPayloadType = Integer.parseInt(audioPayloadTypeInfo);
		Log.d(logTag, "parse audio payload type :" + audioPayloadType);
		
		String audioInfo = sdpDescription.substring(rtpmapIndex, sdpDescription.indexOf("\r\n", rtpmapIndex));
		int firstSpaceIndex = audioInfo.indexOf(" ", 0);
		int firstSlashIndex = audioInfo.indexOf("/");
		String codec = "";
		if(-1 == firstSlashIndex) {
			codec = audioInfo.substring(firstSpaceIndex+1);
		} else {
			codec = audioInfo.substring(firstSpaceIndex+1, firstSlashIndex);
			Log.d(logTag, "audio type is " + codec);
			// "AMR/8000/1" sets the sample rate to 8000 and the channels to 1. With a single
			// slash, as in "AMR/8000", both keep their previous values.
			int secondSlashIndex = audioInfo.indexOf("/",firstSlashIndex+1);
			if(secondSlashIndex >= 0) {
				this.audioSampleRate = Integer.parseInt(audioInfo.substring(firstSlashIndex+1, secondSlashIndex));
				Log.d(logTag, "audio sampleRate is:"+audioSampleRate);
				this.audioChannels = Integer.parseInt(audioInfo.substring(secondSlashIndex+1, audioInfo.length()));
				Log.d(logTag, "audio channel is:"+this.audioChannels);
			}
		}
		return codec;
	}
	
	public String getSessionId() {
		return this.sessionId;
	}
	
	public int getVideoPayloadType() {
		return this.videoPayloadType;
	} 
	public int getAudioPayloadType() {
		return this.audioPayloadType;
	}
	
	public int getAudioSampleRate() {
		return this.audioSampleRate;
	}
	public int getAudioChannels() {
		return this.audioChannels;
	}

	public int getErrorCode() {
		return this.errorCode;
	}
	
	public void sendRequest(String request) throws IOException {
		// Cleared before the write, so a reply to an earlier request cannot satisfy the coming
		// wait.
		responseReceived = false;
		streamConnection.send(request.getBytes());
		Log.d(logTag,"after send data------");
	}

	/**
	 * Neither waits for nor checks a reply, and does nothing once the connection has been closed.
	 */
	public void sendTeardown(String request) {
		responseReceived = false;
		if(this.streamConnection != null)
			this.streamConnection.send(request.getBytes());
	}

	/**
	 * responseReceived is set before notify, so a waiter that wakes up sees it. A response that
	 * arrives before wait() starts is seen by the flag check, so no wait begins.
	 */
	public void onResponse(String response) {
		synchronized (responseLock) {
			this.response = response;
			this.responseReceived = true;
			responseLock.notify();
		}
	}

	/**
	 * Returns true when no reply arrived, so callers treat true as failure. It waits only once, so
	 * an interrupt or a wake-up without a reply also yields true.
	 */
	private boolean waitForResponse(int timeout) {
		boolean timedOut = false;

		 synchronized(responseLock) {
			try {
				if (!responseReceived)
					responseLock.wait(timeout);
			} catch (InterruptedException e) {
				timedOut = true;
			}
			if (responseReceived)
				timedOut = false;
			else 
				timedOut = true;
		}
		 return timedOut;
	}
	
	protected void notifyHandler(int what) {
		// The message is queued on the Handler's thread rather than handled here.
		handler.sendMessage(handler.obtainMessage(what));
	}

	public int getClientVideoRtpPort() {
		return clientVideoRtpPort;
	}

	public int getClientVideoRtcpPort() {
		return clientVideoRtcpPort;
	}
	
	public int getClientAudioRtpPort() {
		return clientAudioRtpPort;
	}

	public int getClientAudioRtcpPort() {
		return clientAudioRtcpPort;
	}

	public int getServerVideoRtpPort() {
		return serverVideoRtpPort;
	}

	public int getServerVideoRtcpPort() {
		return serverVideoRtcpPort;
	}

	public int getServerAudioRtpPort() {
		return serverAudioRtpPort;
	}

	public int getServerAudioRtcpPort() {
		return serverAudioRtcpPort;
	}
	
	public String getAudioCodec() {
		return audioCodec;
	}
	
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public String getServerHost() {
		return this.serverHost;
	}
	
	public int getServerPort() {
		return this.serverPort;
	}
	
}
