/*
 * Receives RTP datagrams on the inherited socket in a loop on its own thread, parses each of at
 * least 12 bytes, and inserts it into one shared queue kept in descending sequence order under the
 * shared lock, waking waiters on every insertion. A UdpStatsTask reads and resets the counters,
 * but only when the thread name is still the default, so setThreadName must come before start.
 * sendHandshake sends fixed datagrams to host and port, and close stops the loop, the timer and
 * the queue.
 */
package com.mibetro.stream;

import android.os.Handler;
import android.util.Log;

import com.mibetro.listener.FrameSink;
import com.mibetro.media.RtpPacket;
import com.mibetro.media.RtspSession;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class UdpStreamReceiver extends UdpChannel
  implements FrameSink, Runnable
{
  private String host = null;
  private int port = 0;
  private boolean running = true;
  private LinkedList queue = null;
  private byte[] lock = null;
  /**
   * Besides naming the thread, this value decides in receive whether the stats timer is started.
   */
  private String threadName = "VideoUDPSocket";
  private RtspSession session = null;

  boolean receivedData = false;
  int packetCount = 0;
  int seqDelta = 0;
  int bytesInWindow = 0;
  int baseSeq = 0;
  int lastSeq = 0;
  private boolean firstPacket = true;
  Handler handler = null;

  private Timer timer = null;
  private TimerTask statsTask = null;
  private long totalBytes = 0L;

  public UdpStreamReceiver(LinkedList queue, byte[] lock, String host, int port, Handler handler)
  {
    this.queue = queue;
    this.lock = lock;
    this.host = host;
    this.port = port;
    this.handler = handler;
  }

  @Override
  public void run()
  {
    try
    {
      receive();
    }
    catch (IOException e) {
      Log.e("Media", this.threadName + " receive ioexcpetion");
      this.running = false;
      e.printStackTrace();
    } finally {
      this.listener.onComplete();
    }
  }

  public void start()
  {
    if (0 != this.errorCode)
      return;
    new Thread(this, this.threadName).start();
  }

  public void receive()
    throws IOException
  {
    // One buffer is reused for every datagram; parsePacket copies the payload out, so the next
    // receive can overwrite it.
    byte[] message = new byte[this.bufferSize];
    DatagramPacket packet = new DatagramPacket(message, message.length);
    int messageLength = 0;

    if ("VideoUDPSocket".equals(this.threadName))
    {
      this.timer = new Timer();
      this.statsTask = new UdpStatsTask(this);
      this.timer.schedule(this.statsTask, 10L, 3000L);
    }
    while (this.running)
    {
      // setData resets the packet length to the whole buffer, since each receive shrinks it to the
      // last datagram's size.
      packet.setData(message);
      // Blocks until a datagram arrives; an IOException leaves receive and reaches run.
      this.socket.receive(packet);
      messageLength = packet.getLength();

      if ((!this.receivedData) && (messageLength > 0))
      {
        this.receivedData = true;
      }

      this.totalBytes += messageLength;
      this.bytesInWindow += messageLength;

      // Datagrams shorter than a fixed RTP header still count toward the byte totals but not
      // toward packetCount.
      if (messageLength < 12)
      {
        continue;
      }
      this.packetCount += 1;

      this.lastSeq = ((message[2] & 255) << 8 | message[3] & 255);
      if (this.firstPacket)
      {
        this.baseSeq = this.lastSeq;
        this.firstPacket = false;
      }

      // A null result, from a padding count larger than the datagram, is not queued, yet its
      // sequence number and count were already recorded.
      RtpPacket rtpPacket = parsePacket(message, messageLength);
      if (rtpPacket != null)
      {
        enqueue(rtpPacket);
      }
    }
  }

  /**
   * Sends the same 12-byte RTP header three times to host and port. One exception ends all
   * attempts, and the result is then false.
   */
  protected boolean sendHandshake()
  {
    int shakeError = 0;
    int shakeTry = 3;
    // 12-byte RTP header sent as the handshake datagram
    byte[] head = { Byte.MIN_VALUE, 96, 35, -57, -53, -77, -55, -104, 3, -112, 42, -32 };

    try
    {
      InetAddress address = InetAddress.getByName(this.host);
      DatagramPacket packet = new DatagramPacket(head, head.length, address, this.port);
      for (int i = 0; i < shakeTry; i++)
      {
        this.socket.send(packet);
      }
    }
    catch (UnknownHostException e)
    {
      e.printStackTrace();
      shakeError++;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      shakeError++;
    }
    return shakeError == 0;
  }

  /**
   * Same descending-order insertion as the TCP receiver, but into a single queue with no
   * payload-type check; e.g. 10 into [12, 9] fails against 12 and lands before 9, giving [12, 10,
   * 9].
   */
  private void enqueue(RtpPacket packet)
  {
    int sequence = packet.getSequenceNumber();
    synchronized (this.lock)
    {
      int size = this.queue.size();
      if (size != 0)
      {
        RtpPacket cachedPacket = null;
        for (int i = 0; i < size; i++)
        {
          cachedPacket = (RtpPacket)this.queue.get(i);
          if ((short) (sequence - cachedPacket.getSequenceNumber()) > 0)
          {
            if (0 == i)
            {
              this.queue.addFirst(packet);
              this.lock.notifyAll();
              return;
            }

            this.queue.add(i, packet);
            this.lock.notifyAll();
            return;
          }

        }

        this.queue.addLast(packet);
      }
      else
      {
        this.queue.add(packet);
      }

      this.lock.notifyAll();
    }
  }

  private RtpPacket parsePacket(byte[] message, int messageLength)
  {
    long ntpFraction = 0L;
    int sequenceNumber = 0;
    long timeStamp = 0L;
    int headerLength = 12;
    int payloadLength = 0;
    int paddingLength = 0;
    // The padding bit is bit 5 of byte 0; when set, the last byte of the datagram gives the
    // padding length to strip, e.g. 200 bytes with padding 4 leave a 184-byte payload.
    byte paddingBit = (byte)((message[0] & 255) >> 5 & 1);

    sequenceNumber = (message[2] & 255) << 8 | message[3] & 255;

    byte PT = (byte)(message[1] & 255 & 127);
    byte M = (byte)((message[1] & 255) >> 7 & 1);
    timeStamp = ((message[4] & 255) << 24 | (message[5] & 255) << 16 | 
      (message[6] & 255) << 8 | message[7] & 255);

    timeStamp &= 4294967295L;
    ntpFraction = ((message[8] & 255) << 24 | (message[9] & 255) << 16 | 
      (message[10] & 255) << 8 | message[11] & 255);

    ntpFraction &= 4294967295L;

    RtpPacket packet = new RtpPacket();

    packet.setNtpFraction(ntpFraction);
    packet.setPayloadType(PT);
    packet.setTimestamp(timeStamp);
    packet.setSequenceNumber(sequenceNumber);
    packet.setMarkerBit(M);

    if (paddingBit > 0)
    {
      paddingLength = message[(messageLength - 1)];
      paddingLength &= 255;
    }

    payloadLength = messageLength - headerLength - paddingLength;
    if (payloadLength < 0)
    {
      return null;
    }

    byte[] payload = new byte[payloadLength];
    System.arraycopy(message, headerLength, payload, 0, payloadLength);

    packet.setPayload(payload);
    return packet;
  }

  /**
   * Stops the loop, closes the channel through the superclass, cancels the stats timer and empties
   * the queue under the lock.
   */
  @Override
  public synchronized void close()
  {
    this.running = false;
    super.close();

    if (this.timer != null)
    {
      this.timer.cancel();
      this.timer = null;
    }

    synchronized (this.lock)
    {
      if (this.queue != null)
        this.queue.clear();
    }
  }

  public void setThreadName(String threadName)
  {
    this.threadName = threadName;
  }

  /**
   * Includes datagrams too short to parse.
   */
  public long getTotalBytes()
  {
    return this.totalBytes;
  }
}
