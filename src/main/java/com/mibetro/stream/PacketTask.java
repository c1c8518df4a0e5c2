/*
 * Timer task that sends one UDP packet to the sender's port each time it fires.
 */
package com.mibetro.stream;

import java.util.TimerTask;

class PacketTask extends TimerTask {

	final PacketSender sender;

	PacketTask(PacketSender sender) 
	{
		super();
		this.sender = sender;
	}
		

	public void run() 
	{
		sender.sendPacket(sender.port);
	}

}
