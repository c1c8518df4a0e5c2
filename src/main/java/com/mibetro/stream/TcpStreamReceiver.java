/*
 * Reads interleaved frames from a TCP connection on its own thread: each frame is a 4-byte header
 * ('$', channel, 16-bit length) and a body, and bodies on channels 0 and 2 are parsed as RTP and
 * inserted into a video or audio queue chosen by payload type. A TcpStatsTask, scheduled when
 * receive starts, reads and resets the counters this class updates. run always reports completion
 * to the listener, so setListener must be called before start.
 */
package com.mibetro.stream;

import android.os.Handler;
import android.util.Log;

import com.mibetro.listener.CompletionListener;
import com.mibetro.media.RtpPacket;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class TcpStreamReceiver
  implements Runnable
{
  /**
   * Checked once per frame at the top of the receive loop, so clearing it takes effect only
   * between frames.
   */
  private boolean running = true;

  private LinkedList videoQueue = null;
  private LinkedList audioQueue = null;
  private byte[] lock = null;
  private byte[] header = null;

  /**
   * These counters are package-visible because TcpStatsTask reads them and resets packetCount,
   * bytesInWindow and baseSeq on each run.
   */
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

  TcpConnection connection = null;
  protected CompletionListener listener = null;
  protected int errorCode = 0;
  
    /**
     * A packet whose type equals videoPayloadType goes to the video queue; every other type goes
     * to the audio queue.
     */
    private int audioPayloadType = 118;
    private int videoPayloadType = 96;

  public TcpStreamReceiver(TcpConnection conn, LinkedList videoQueue, LinkedList audioQueue, byte[] queueLock, Handler handler)
  {
    this.videoQueue = videoQueue;
    this.audioQueue = audioQueue;
    this.lock = queueLock;
    this.handler = handler;
    this.connection = conn;
  }

  @Override
  public void run()
  {
    try {
      receive();
    } catch (IOException e) {
      running = false;
      e.printStackTrace();
      Log.e("Media", "tcp video audio thread receive ioexcpetion");
    } finally {
      // Runs after every exit from receive, including the early returns on error, so listener must
      // not be null here.
      listener.onComplete();
    }
  }

  public void start()
  {
    if (0 != errorCode)
    {
      return;
    }
    (new Thread(this)).start();
  }

  public void receive()
    throws IOException
  {
    this.timer = new Timer();
    this.statsTask = new TcpStatsTask(this);
    // First stats run after 10 ms, then every 3000 ms; only stop cancels this timer.
    this.timer.schedule(this.statsTask, 10L, 3000L);
    while (this.running)
    {
      this.header = new byte[4];
      RtpPacket packet = null;
      int bytesLeft = 4;
      int headerOffset = 0;
      byte[] payloadData = null;
      while (bytesLeft > 0)
      {
        int receivedSize;
        try
        {
          receivedSize = this.connection.input.read(this.header, headerOffset, bytesLeft);

          if ((!this.receivedData) && (receivedSize > 0)) {
            this.receivedData = true;
          }
          if (-1 == receivedSize)
          {
            this.errorCode = 50005;
            return;
          }
          this.totalBytes += receivedSize;
          this.bytesInWindow += receivedSize;

        }
        catch (SocketTimeoutException e)
        {
          // A timeout while waiting for a header ends receive without setting errorCode, unlike a
          // timeout in the body, which sets 50004.
          this.running = false;

          e.printStackTrace();
          return;
        }
        catch (IOException e)
        {
          this.running = false;
          this.errorCode = 50002;
          e.printStackTrace();
          return;
        }
        bytesLeft -= receivedSize;
        headerOffset += receivedSize;
      }

      // interleaved frame header: '$', channel, 16-bit length
      int magicAndChannel = (this.header[0] & 255) << 8 | this.header[1] & 255;
      int frameLength = 0;
      int payloadSize = 0;
      // When the first byte is not '$', no body is read and payloadData stays null, so the frame
      // is skipped and the next 4 bytes become a new header.
      if (0x24 == (magicAndChannel >> 8)) {
        // For example, header bytes 24 00 05 DC give magicAndChannel 0x2400, channel 0, and
        // frameLength 1500.
        frameLength = (this.header[2] & 255) << 8 | this.header[3] & 255;

        // The body of every frame is read, so the next header starts right after it.
        if (frameLength > 0)
        {
          payloadData = new byte[frameLength];
          int current = frameLength;
          while (current > 0)
          {
            int receivedSize;
            try
            {
              // payloadSize is both the write offset and the count read so far.
              receivedSize = this.connection.input.read(payloadData, payloadSize, current);

              if (-1 == receivedSize)
              {
                this.errorCode = 50005;
                return;
              }
              this.bytesInWindow += receivedSize;
              this.totalBytes += receivedSize;
            }
            catch (SocketTimeoutException e)
            {
              this.running = false;
              this.errorCode = 50004;
              e.printStackTrace();
              return;
            }
            catch (IOException e)
            {
              this.running = false;
              this.errorCode = 50002;
              e.printStackTrace();
              return;
            }
            if (receivedSize == 0)
            {
              this.errorCode = 50006;
              this.running = true;
              return;
            }
            current -= receivedSize;
            payloadSize += receivedSize;
          }
        }

      }

      // Frames on channels other than 0 and 2 (RTCP on 1 and 3), and frames of 12 bytes or less,
      // which cannot hold more than an RTP header, are skipped.
      if (payloadData == null || frameLength <= 12 || ((0x2400 != magicAndChannel) && (0x2402 != magicAndChannel)))
      {
        this.header = null;
        continue;
      }

      // frameLength is greater than 12 here, so parsePacket always has a full fixed header and a
      // non-empty payload.
      packet = parsePacket(payloadData, frameLength);
      // Only frames parsed as RTP count, and TcpStatsTask compares this count with the span of
      // sequence numbers to get the loss percentage.
      this.packetCount += 1;

      this.lastSeq = ((payloadData[2] & 255) << 8 | payloadData[3] & 255);
      if (this.firstPacket)
      {
        this.baseSeq = this.lastSeq;
        this.firstPacket = false;
      }

      enqueue(packet);
      this.header = null;
    }
  }

  /**
   * Each queue is kept in descending sequence order: a packet goes in front of the first cached
   * one with a lower number, else at the tail. Numbers compare modulo 65536, so 0 follows 65535,
   * and equal numbers sit behind their duplicate.
   */
  private void enqueue(RtpPacket packet)
  {
    int sequence = packet.getSequenceNumber();
    byte payloadType = packet.getPayloadType();
    // The lock is held across both search and insertion, so no other holder of the lock sees the
    // queue in between.
    synchronized (this.lock)
    {
      int size = 0;
      if (payloadType == this.videoPayloadType)
      {
        size = this.videoQueue.size();
      }
      else
      {
        size = this.audioQueue.size();
      }

      if (size != 0)
      {
        RtpPacket cachedPacket = null;
        for (int i = 0; i < size; i++)
        {
          if (payloadType == this.videoPayloadType)
          {
            cachedPacket = (RtpPacket)this.videoQueue.get(i);
          }
          else
          {
            cachedPacket = (RtpPacket)this.audioQueue.get(i);
          }

          // The cast to short keeps the difference in -32768..32767: sequence 1 against 65535
          // gives -65534, which becomes 2, so 1 counts as newer and goes in front.
          if ((payloadType == cachedPacket.getPayloadType()) && 
            ((short) (sequence - cachedPacket.getSequenceNumber()) > 0))
          {
            if (0 == i)
            {
              if (payloadType == this.videoPayloadType)
              {
                this.videoQueue.addFirst(packet);
              }
              else
              {
                this.audioQueue.addFirst(packet);
              }

              this.lock.notifyAll();
              return;
            }
            if (payloadType == this.videoPayloadType)
              this.videoQueue.add(i, packet);
            else {
              this.audioQueue.add(i, packet);
            }
            this.lock.notifyAll();
            return;
          }
        }

        if (payloadType == this.videoPayloadType)
          this.videoQueue.addLast(packet);
        else
          this.audioQueue.addLast(packet);
      }
      else
      {
        if (payloadType == this.videoPayloadType)
          this.videoQueue.add(packet);
        else {
          this.audioQueue.add(packet);
        }
        this.lock.notifyAll();
      }
      this.lock.notifyAll();
    }
  }

  /**
   * Reads only the fixed 12-byte header: payload type and marker from byte 1, sequence from bytes
   * 2-3, timestamp from 4-7, bytes 8-11 as ntpFraction; the rest is the payload.
   */
  private RtpPacket parsePacket(byte[] message, int messageLength)
  {
    int sequenceNumber = 0;

    long timestamp = 0L;
    int headerLength = 12;
    int payloadLength = messageLength - headerLength;
    long ntpFraction = 0L;

    sequenceNumber = (message[2] & 255) << 8 | message[3] & 255;

    byte PT = (byte)(message[1] & 255 & 127);
    byte M = (byte)((message[1] & 255) >> 7 & 1);
    timestamp = ((message[4] & 255) << 24 | (message[5] & 255) << 16 | 
      (message[6] & 255) << 8 | message[7] & 255);

    // Byte 4 at 0x80 or more makes the int negative and sign-extends it into the long; the mask
    // restores the unsigned value, e.g. 80 00 00 00 gives 2147483648.
    timestamp &= 4294967295L;
    ntpFraction = ((message[8] & 255) << 24 | (message[9] & 255) << 16 | 
      (message[10] & 255) << 8 | message[11] & 255);

    ntpFraction &= 4294967295L;
    RtpPacket packet = new RtpPacket();

    packet.setNtpFraction(ntpFraction);
    packet.setPayloadType(PT);
    packet.setTimestamp(timestamp);
    packet.setSequenceNumber(sequenceNumber);
    packet.setMarkerBit(M);

    byte[] payload = new byte[payloadLength];
    System.arraycopy(message, headerLength, payload, 0, payloadLength);
    packet.setPayload(payload);
    return packet;
  }

  /**
   * Stops the loop and the stats timer and empties both queues under the lock; the connection is
   * left open.
   */
  public synchronized void stop()
  {
    this.running = false;

    if (this.timer != null)
    {
      this.timer.cancel();
      this.timer = null;
    }

    synchronized (this.lock)
    {
      if (this.audioQueue != null)
      {
        this.audioQueue.clear();
      }

      if (this.videoQueue != null)
        this.videoQueue.clear();
    }
  }

  /**
   * Counts header and body bytes of every frame read, including skipped ones.
   */
  public long getTotalBytes()
  {
    return this.totalBytes;
  }

  public void setListener(CompletionListener listener)
  {
    this.listener = listener;
  }
}
