package com.mibetro.stream;

import android.os.Message;

import java.util.TimerTask;

/**
 * UDP counterpart of TcpStatsTask, with the same 3-second window arithmetic.
 */
class UdpStatsTask extends TimerTask
{
  final UdpStreamReceiver receiver;

  UdpStatsTask(UdpStreamReceiver receiver)
  {
    this.receiver = receiver;
  }

  @Override
  public void run()
  {
    // Example: 384000 bytes in a window gives 1000 kbps.
    int bitrate = receiver.bytesInWindow / 384;
    receiver.seqDelta = (receiver.lastSeq - receiver.baseSeq) & 0xFFFF;
    int percent = 0;
    if (receiver.seqDelta != 0)
    {
      // seqDelta counts modulo 65536, so a wrap of the sequence number within the window is
      // measured too; the clamps below keep the percentage between 0 and 100.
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
    // The next window measures loss from the last sequence number seen.
    receiver.baseSeq = receiver.lastSeq;
  }
}
