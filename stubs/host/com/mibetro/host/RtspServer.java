/*
 * Stand-in for the camera platform's RTSP media server, which can't be had here. It serves one
 * camera (a PUID, by default the one RtspUrlBuilder starts with) on 127.0.0.1, streaming the
 * sample H.264 and AMR-NB files of stubs/media in a loop in real time, as RTP over UDP or
 * interleaved in the RTSP connection, until TEARDOWN or the connection closes. SETUP replies give
 * the session with its timeout ("Session: id;timeout=60"), and a request naming another session
 * gets 454. A connection that sends the player's binary heartbeat instead of RTSP is read and
 * logged.
 *
 * Run on its own: java stubs/host/com/mibetro/host/RtspServer.java PORT [PUID] [MEDIA_DIR]
 */
package com.mibetro.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class RtspServer {
	private static final int[] AMR_SIZES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };
	private static final int MAX_PAYLOAD = 1400;

	private final String puid;
	private final List<byte[][]> videoFrames = new ArrayList<>();
	private final List<byte[]> audioFrames = new ArrayList<>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private ServerSocket serverSocket;
	/** Whether DESCRIBE replies carry Content-Base; without it the request URL is the base. */
	public volatile boolean contentBase = true;
	/** How long a DESCRIBE reply is held back, as a slow platform server does. */
	public volatile long describeDelayMillis = 0;

	public RtspServer(String puid, File mediaDir) throws IOException {
		this.puid = puid;
		readVideo(Files.readAllBytes(new File(mediaDir, "sample.264").toPath()));
		readAudio(Files.readAllBytes(new File(mediaDir, "sample.amr").toPath()));
	}

	public static void main(String[] args) throws IOException {
		RtspServer server = new RtspServer(args.length > 1 ? args[1] : "180101111000006",
				new File(args.length > 2 ? args[2] : "stubs/media"));
		server.start(Integer.parseInt(args[0]));
	}

	/** Listens on 127.0.0.1 (port 0 takes a free one) and returns the port. */
	public int start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		log("listening on 127.0.0.1:" + serverSocket.getLocalPort() + " for " + puid);
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = serverSocket.accept();
					new Thread(() -> serve(socket), "rtsp-connection").start();
				}
			} catch (IOException e) {
				log("stopped");
			}
		}, "rtsp-accept");
		accept.start();
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	/** The method of every RTSP request received so far, and HEARTBEAT for each heartbeat. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** The RTP payloads of video frame n of the loop: single NAL units, or FU-A fragments. */
	public List<byte[]> videoPayloads(long n) {
		List<byte[]> payloads = new ArrayList<>();
		for (byte[] nal : videoFrames.get((int) (n % videoFrames.size()))) {
			if (nal.length <= MAX_PAYLOAD) {
				payloads.add(nal);
				continue;
			}
			for (int offset = 1; offset < nal.length; offset += MAX_PAYLOAD - 2) {
				int length = Math.min(MAX_PAYLOAD - 2, nal.length - offset);
				byte[] payload = new byte[length + 2];
				payload[0] = (byte) ((nal[0] & 0xe0) | 28);
				payload[1] = (byte) ((nal[0] & 0x1f) | (offset == 1 ? 0x80 : 0)
						| (offset + length == nal.length ? 0x40 : 0));
				System.arraycopy(nal, offset, payload, 2, length);
				payloads.add(payload);
			}
		}
		return payloads;
	}

	/** The RTP payload of AMR frame n of the loop, octet-aligned: CMR, TOC entry, speech bytes. */
	public byte[] audioPayload(long n) {
		byte[] frame = audioFrames.get((int) (n % audioFrames.size()));
		byte[] payload = new byte[frame.length + 1];
		payload[0] = (byte) 0xf0;
		System.arraycopy(frame, 0, payload, 1, frame.length);
		return payload;
	}

	private static void log(String text) {
		System.out.println("[rtsp-server] " + text);
	}

	// Splits the Annex-B file into frames: each slice with the parameter sets and SEI before it.
	private void readVideo(byte[] data) {
		List<byte[]> pending = new ArrayList<>();
		int start = -1;
		for (int i = 0; i + 3 <= data.length; i++) {
			boolean end = i + 3 == data.length;
			if (end || (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1)) {
				if (start >= 0) {
					int stop = end ? data.length : (i > 0 && data[i - 1] == 0 ? i - 1 : i);
					byte[] nal = java.util.Arrays.copyOfRange(data, start, stop);
					pending.add(nal);
					int type = nal[0] & 0x1f;
					if (type == 1 || type == 5) {
						videoFrames.add(pending.toArray(new byte[0][]));
						pending.clear();
					}
				}
				start = i + 3;
			}
		}
	}

	private void readAudio(byte[] data) {
		for (int i = 6; i < data.length;) {
			int size = AMR_SIZES[(data[i] >> 3) & 0x0f] + 1;
			if (i + size > data.length)
				break;
			audioFrames.add(java.util.Arrays.copyOfRange(data, i, i + size));
			i += size;
		}
	}

	private void serve(Socket socket) {
		Session session = new Session(socket);
		try {
			InputStream in = socket.getInputStream();
			int first = in.read();
			if (first == 0x81) {
				log("heartbeat received");
				while (in.read(new byte[28]) > 0) {
					requests.add("HEARTBEAT");
				}
				log("heartbeat connection closed");
				return;
			}
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			request.write(first);
			int b;
			while ((b = in.read()) >= 0) {
				request.write(b);
				String text = request.toString("ISO-8859-1");
				if (text.endsWith("\r\n\r\n")) {
					answer(session, text);
					request.reset();
				}
			}
		} catch (IOException e) {
			log("connection: " + e.getMessage());
		} finally {
			session.stopStreaming();
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static String header(String request, String name) {
		for (String line : request.split("\r\n")) {
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
				return line.substring(name.length() + 1).trim();
		}
		return "";
	}

	private void answer(Session session, String request) throws IOException {
		String[] line = request.split("\r\n")[0].split(" ");
		String method = line[0];
		String url = line.length > 1 ? line[1] : "";
		requests.add(method);
		log(method + " " + url);
		String reply = "CSeq: " + header(request, "CSeq") + "\r\n";
		String body = "";
		String status = "200 OK";
		String sessionId = header(request, "Session");
		if (method.equals("OPTIONS")) {
			reply += "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n";
		} else if (!sessionId.isEmpty() && !sessionId.equals(session.id)) {
			status = "454 Session Not Found";
		} else if (method.equals("DESCRIBE")) {
			try {
				Thread.sleep(describeDelayMillis);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			if (!url.contains("PUID-ChannelNo=" + puid + "-")) {
				status = "404 Not Found";
			} else {
				body = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=camera\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
						+ "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:trackID=0\r\n"
						+ "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 AMR/8000/1\r\na=fmtp:97 octet-align=1\r\n"
						+ "a=control:trackID=1\r\n";
				reply += (contentBase ? "Content-Base: " + url + "\r\n" : "") + "Content-Type: application/sdp\r\n"
						+ "Content-Length: " + body.length() + "\r\n";
			}
		} else if (method.equals("SETUP")) {
			int track = url.endsWith("trackID=1") ? 1 : 0;
			String transport = header(request, "Transport");
			reply += "Transport: " + session.setup(track, transport) + "\r\nSession: " + session.id + ";timeout=60\r\n";
		} else if (method.equals("PLAY")) {
			reply += "Session: " + session.id + "\r\nRange: npt=0.000-\r\n";
		} else if (method.equals("TEARDOWN")) {
			session.stopStreaming();
		} else {
			status = "405 Method Not Allowed";
		}
		session.write(("RTSP/1.0 " + status + "\r\n" + reply + "\r\n" + body).getBytes("ISO-8859-1"));
		log("  -> " + status);
		if (method.equals("PLAY") && status.startsWith("200"))
			session.startStreaming();
	}

	/** One RTSP connection: its transport per track and the thread that streams to it. */
	private class Session {
		final String id = Long.toString(new Random().nextInt(Integer.MAX_VALUE));
		final Socket socket;
		final OutputStream out;
		final int[] clientPorts = new int[2];
		final DatagramSocket[] rtpSockets = new DatagramSocket[2];
		final DatagramSocket[] rtcpSockets = new DatagramSocket[2];
		final int[] sequence = new int[2];
		boolean interleaved = false;
		volatile boolean streaming = false;

		Session(Socket socket) {
			this.socket = socket;
			OutputStream stream = null;
			try {
				stream = socket.getOutputStream();
			} catch (IOException e) {
				log("no output: " + e.getMessage());
			}
			out = stream;
		}

		synchronized void write(byte[] data) throws IOException {
			out.write(data);
			out.flush();
		}

		String setup(int track, String transport) throws IOException {
			if (transport.contains("RTP/AVP/TCP")) {
				interleaved = true;
				return "RTP/AVP/TCP;unicast;interleaved=" + (2 * track) + "-" + (2 * track + 1);
			}
			String ports = transport.substring(transport.indexOf("client_port=") + 12).split(";")[0];
			clientPorts[track] = Integer.parseInt(ports.split("-")[0]);
			rtpSockets[track] = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			rtcpSockets[track] = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			read(rtpSockets[track], "handshake");
			read(rtcpSockets[track], "rtcp");
			return "RTP/AVP;unicast;client_port=" + ports + ";server_port="
					+ rtpSockets[track].getLocalPort() + "-" + rtcpSockets[track].getLocalPort();
		}

		// Reads what the player sends to a server port, logging the first datagram.
		void read(DatagramSocket socket, String what) {
			new Thread(() -> {
				byte[] buffer = new byte[1500];
				int count = 0;
				try {
					while (true) {
						socket.receive(new DatagramPacket(buffer, buffer.length));
						if (count++ == 0)
							log(what + " received on port " + socket.getLocalPort());
					}
				} catch (IOException e) {
					// socket closed with the session
				}
			}, "rtsp-udp-" + what).start();
		}

		void startStreaming() {
			streaming = true;
			log("streaming " + (interleaved ? "interleaved over TCP" : "over UDP to ports "
					+ clientPorts[0] + ", " + clientPorts[1]));
			new Thread(this::stream, "rtsp-stream").start();
		}

		void stopStreaming() {
			streaming = false;
			for (int i = 0; i < 2; i++) {
				if (rtpSockets[i] != null)
					rtpSockets[i].close();
				if (rtcpSockets[i] != null)
					rtcpSockets[i].close();
			}
		}

		// Sends frame n of the video at n * 40 ms and AMR frame m at m * 20 ms, looping the files.
		void stream() {
			long begin = System.currentTimeMillis();
			long videoCount = 0;
			long audioCount = 0;
			try {
				while (streaming) {
					long now = System.currentTimeMillis() - begin;
					while (videoCount * 40 <= now) {
						List<byte[]> payloads = videoPayloads(videoCount);
						for (int i = 0; i < payloads.size(); i++)
							send(0, payloads.get(i), (int) (videoCount * 3600), i == payloads.size() - 1);
						videoCount++;
					}
					while (audioCount * 20 <= now) {
						send(1, audioPayload(audioCount), (int) (audioCount * 160), true);
						audioCount++;
					}
					Thread.sleep(10);
				}
			} catch (IOException | InterruptedException e) {
				log("stream ended: " + e.getMessage());
			}
		}

		void send(int track, byte[] payload, int timestamp, boolean marker) throws IOException {
			if (!interleaved && rtpSockets[track] == null)
				return;
			byte[] packet = new byte[12 + payload.length];
			packet[0] = (byte) 0x80;
			packet[1] = (byte) ((marker ? 0x80 : 0) | (track == 0 ? 96 : 97));
			packet[2] = (byte) (sequence[track] >> 8);
			packet[3] = (byte) sequence[track];
			sequence[track]++;
			for (int i = 0; i < 4; i++)
				packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
			packet[8] = (byte) (track + 1);
			System.arraycopy(payload, 0, packet, 12, payload.length);
			if (interleaved) {
				byte[] framed = new byte[4 + packet.length];
				framed[0] = '$';
				framed[1] = (byte) (2 * track);
				framed[2] = (byte) (packet.length >> 8);
				framed[3] = (byte) packet.length;
				System.arraycopy(packet, 0, framed, 4, packet.length);
				write(framed);
			} else {
				rtpSockets[track].send(new DatagramPacket(packet, packet.length, socket.getInetAddress(),
						clientPorts[track]));
			}
		}
	}
}
