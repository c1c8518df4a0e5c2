/*
 * Timer task that makes its sender write one heartbeat each time it fires.
 */
package com.mibetro.stream;

import java.util.TimerTask;

/**
 * 定时发送心跳
 */
class HeartbeatTask extends TimerTask {

	final HeartbeatSender sender;

	HeartbeatTask(HeartbeatSender heartbeat) 
	{
		super();
		sender = heartbeat;
	}

	@Override
	public void run() 
	{
		sender.sendHeartbeat();
	}

}
