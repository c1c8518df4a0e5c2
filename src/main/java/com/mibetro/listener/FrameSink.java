package com.mibetro.listener;

/*
 * Marker for receivers attached to a PacketSender
 */
public interface FrameSink {
}
