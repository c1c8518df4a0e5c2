/*
 * Builds an RTSP URL from a server address, port, device id and channel read from a Bundle under
 * the keys valip, port, puid and channel. The constructor overwrites all of the field defaults;
 * with Bundle's usual behavior a missing int becomes 0 and a missing string appends as "null".
 */
package com.mibetro.ui;

import android.os.Bundle;

public class RtspUrlBuilder
{
	private String serverIp = "10.72.68.15:8006";
	
	private int serverPort = 8006;
	
	private String puid = "180101111000006";
	
	private int channelNo = 1;
	
	public RtspUrlBuilder(Bundle b)
	{
		serverIp = b.getString("valip");
		serverPort = b.getInt("port");
		puid = b.getString("puid");
		channelNo = b.getInt("channel");
	}

	public String buildUrl()
	{
		StringBuffer urlStr = new StringBuffer();
		urlStr.append("rtsp://");
		urlStr.append(serverIp);
		urlStr.append(":");
		urlStr.append(serverPort);
		urlStr.append("/service?PUID-ChannelNo=");
		urlStr.append(puid);
		urlStr.append("-");
		urlStr.append(channelNo);
		urlStr.append("&PlayMethod=0&StreamingType=1&A=zxvnms");
		return urlStr.toString();
	}
	
}
