package com.mibetro.stream;

import java.util.TimerTask;

class PacketTask extends TimerTask {

	final PacketSender sender;

	PacketTask(PacketSender timer) 
	{
		super();
		sender = timer;
	}
		

	public void run() 
	{
		sender.sendPacket(sender.port);
	}

}
