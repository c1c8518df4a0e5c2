/*
 * Drives TcpStreamReceiver and UdpStreamReceiver with hand-built RTP packets and checks what lands
 * in the shared video queue. The TCP test answers the RtspClient's request over a loopback socket,
 * then sends an RTCP sender report on channel 1, a 12-byte RTP packet and four 16-byte packets
 * whose sequence numbers cross 65535; the UDP test sends the same four as datagrams. Both expect
 * exactly four packets, taken from the tail as 65534, 65535, 0, 1, so the receivers must order
 * wrapped numbers and keep the report and the 12-byte packet out.
 */
package com.mibetro.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mibetro.media.RtpPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

/** The receivers' framing and ordering rules, fed by a camera socket that the test plays. */
@RunWith(RobolectricTestRunner.class)
public class StreamReceiverTest {
	/**
	 * Shared with the receiver under lock; packets are read from the tail, so the tail must hold
	 * the lowest sequence number.
	 */
	private final LinkedList videoQueue = new LinkedList();
	/**
	 * Passed to the receivers and held here while the queue is read.
	 */
	private final byte[] lock = new byte[1];

	/** An RTP timestamp, 603980800, that reads as an interleaved header where a frame is misread. */
	private static final byte[] TIMESTAMP = { '$', 0, 4, 0 };

	/**
	 * Builds an RTP packet of the given length: 0x80 for version 2, payload type 96, the sequence
	 * number big-endian in bytes 2 and 3, and TIMESTAMP in bytes 4 to 7; a length of 12 is the
	 * header alone.
	 */
	private static byte[] rtp(int seq, int length) {
		byte[] packet = new byte[length];
		packet[0] = (byte) 0x80;
		packet[1] = 96;
		packet[2] = (byte) (seq >> 8);
		packet[3] = (byte) seq;
		System.arraycopy(TIMESTAMP, 0, packet, 4, 4);
		return packet;
	}

	/**
	 * Wraps a body in an RTSP interleaved frame: '$', the channel, then the body length as two
	 * big-endian bytes, so a 16-byte body on channel 0 starts '$', 0, 0, 16.
	 */
	private static byte[] interleaved(int channel, byte[] body) {
		byte[] frame = new byte[4 + body.length];
		frame[0] = '$';
		frame[1] = (byte) channel;
		frame[2] = (byte) (body.length >> 8);
		frame[3] = (byte) body.length;
		System.arraycopy(body, 0, frame, 4, body.length);
		return frame;
	}

	/** Waits for count packets, then takes them as the decoder does, from the tail. */
	private void assertTakenInOrder(int... seqs) throws InterruptedException {
		// Polls up to 100 times at 20 ms, about 2 seconds, before asserting the count.
		for (int i = 0; i < 100 && videoQueue.size() < seqs.length; i++)
			Thread.sleep(20);
		synchronized (lock) {
			assertEquals(seqs.length, videoQueue.size());
			for (int seq : seqs)
				assertEquals(seq, ((RtpPacket) videoQueue.removeLast()).getSequenceNumber());
		}
	}

	@Test
	public void tcpReceiverSkipsRtcpAndShortFramesAndOrdersAcrossTheWrap() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			RtspClient client = new RtspClient("rtsp://127.0.0.1:" + server.getLocalPort() + "/live", 1, null);
			client.connect();
			Thread player = new Thread(client::play);
			player.start();
			try (Socket camera = server.accept()) {
				InputStream in = camera.getInputStream();
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				// Reads byte by byte until the blank line that ends the client's request.
				while (!request.toString().endsWith("\r\n\r\n"))
					request.write(in.read());
				OutputStream out = camera.getOutputStream();
				out.write("RTSP/1.0 200 OK\r\nSession: 1\r\n\r\n".getBytes());
				player.join(5000);

				TcpStreamReceiver receiver = new TcpStreamReceiver(client.streamConnection, videoQueue,
						new LinkedList(), lock, null);
				receiver.setListener(() -> { });
				receiver.start();
				byte[] senderReport = new byte[28];
				senderReport[0] = (byte) 0x80;
				senderReport[1] = (byte) 200;
				// Byte 1 is packet type 200, and byte 3 is 6, the length in 32-bit words minus
				// one: 7 words, or 28 bytes.
				senderReport[3] = 6;
				// Bytes 16 to 19 are the RTP timestamp field of a sender report.
				System.arraycopy(TIMESTAMP, 0, senderReport, 16, 4);
				out.write(interleaved(1, senderReport));
				// A header-only packet, which the expected queue leaves out.
				out.write(interleaved(0, rtp(65533, 12)));
				// Sent out of order across the wrap: 0 arrives before 65535.
				for (int seq : new int[] { 65534, 0, 65535, 1 })
					out.write(interleaved(0, rtp(seq, 16)));
				assertTakenInOrder(65534, 65535, 0, 1);
				receiver.stop();
			} finally {
				client.disconnect();
			}
		}
	}

	@Test
	public void udpReceiverOrdersAcrossTheWrap() throws Exception {
		UdpStreamReceiver receiver = new UdpStreamReceiver(videoQueue, lock, "127.0.0.1", 9, null);
		receiver.setListener(() -> { });
		// Port 0 lets the system pick a free port, read back on the next line.
		assertTrue(receiver.bind(0, 5000));
		int port = receiver.socket.getLocalPort();
		receiver.start();
		try (DatagramSocket camera = new DatagramSocket()) {
			for (int seq : new int[] { 65534, 0, 65535, 1 })
				camera.send(new DatagramPacket(rtp(seq, 16), 16, InetAddress.getLoopbackAddress(), port));
			assertTakenInOrder(65534, 65535, 0, 1);
		} finally {
			receiver.close();
		}
	}
}
