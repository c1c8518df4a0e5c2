/*
 * Turns the counters TcpStreamReceiver updates into a rate and a loss figure each time the timer
 * fires, posts ' Nkbps,P%' to the receiver's handler once data has arrived, then resets the window
 * for the next run.
 */
package com.mibetro.stream;

import android.os.Message;

import java.util.TimerTask;

class TcpStatsTask extends TimerTask
{
  final TcpStreamReceiver receiver;

  TcpStatsTask(TcpStreamReceiver receiver)
  {
    this.receiver = receiver;
  }

  @Override
  public void run()
  {
    // Integer division, so 48000 bytes in a window gives 125.
    int bitrate = receiver.bytesInWindow / 384;
    receiver.seqDelta = (receiver.lastSeq - receiver.baseSeq) & 0xFFFF;
    int percent = 0;
    if (receiver.seqDelta != 0)
    {
      // With baseSeq 100, lastSeq 200 and 90 packets, seqDelta is 100 and percent is 10.
      percent = 100 * (receiver.seqDelta - receiver.packetCount) / receiver.seqDelta;
    }

    if (bitrate < 0) {
      bitrate = 0;
    }
    if (percent < 0)
      percent = 0;
    else if (percent > 100)
    {
      percent = 100;
    }

    StringBuffer info = new StringBuffer(" ");
    info.append(bitrate).append("kbps,").append(percent).append("%");
    String tips = info.toString();
    if ((receiver.receivedData) && (receiver.handler != null))
    {
      Message message = receiver.handler.obtainMessage(1280, tips);
      receiver.handler.sendMessage(message);
    }

    receiver.bytesInWindow = 0;
    receiver.packetCount = 0;
    receiver.baseSeq = receiver.lastSeq;
  }
}
