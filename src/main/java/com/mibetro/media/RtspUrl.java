package com.mibetro.media;

import android.util.Log;

/**
 * RTSP URL.
 * RSTP协议 的地址解析
 */
public class RtspUrl {
	private String url;
	private String host;
	
	public RtspUrl(String urlStr) {
		this.url = urlStr.trim();
		// Checks run on the trimmed string, so surrounding spaces are allowed.
		if (!url.startsWith("rtsp://"))
			throw new IllegalArgumentException("Not RTSP URL");
		if (url.length() < 16)
			throw new IllegalArgumentException("Malformed RTSP, RTSP must have ip and port");
		host = extractHost(url);
		if(!isValidIp(host))
			throw new IllegalArgumentException("Malformed RTSP, RTSP must contain a correct ip");
	}
	
	/**
	 * 判断是否是正确的ip地址
	 * 
	 * @param ip
	 * @return
	 */
	private boolean isValidIp(String ip) {
		if (ip.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
			String[] s = ip.split("\\.");
			// The first and last octets must be below 255; the inner ones may be 255.
			if (Integer.parseInt(s[0]) < 255 && Integer.parseInt(s[1]) <= 255
					&& Integer.parseInt(s[2]) <= 255
					&& Integer.parseInt(s[3]) < 255)
				return true;
		}
		return false;
	}
	
	/**
	 * Extracts IP from RTSP url e.g. rtsp://asdgasg.sadg:header 改功能只能提取ip
	 */
	private String extractHost(String urlStr) {
		String ip = "";
		String address = url.substring(7);
		int indexOfP = address.indexOf(':');
		if (indexOfP == -1) {//  没有:分割,那么提取的ip就是去掉rtsp字眼之后的
			// Explicit port is not specified so the default
			// port is assumed. Find where IP address ends:
			int indexOfS = address.indexOf('/');
			if (indexOfS == -1) {
				// Case: "rtsp://ip_address"
				ip = address;
			} else {
				// Case: "rtsp://ip_address/"
				ip = address.substring(0, indexOfS);
			}
		} else {
			ip = address.substring(0, indexOfP);
		}
		return ip;
	}
	
	/*
	 * 获取主机ip
	 */
	public String getHost(){
		return host;
	}
	
	/**
	 * 获取端口
	 */
	public int getPort() {
		int port = 554;
		String address = url.substring(7);
		int indexOfP = address.indexOf(':');
		if (indexOfP == -1) {
		} else {
			int indexOfS = address.indexOf('/');
			if (-1 == indexOfS) {
				indexOfS = address.length();
			}
			port = Integer.parseInt(address.substring(indexOfP + 1,
					indexOfS));
		}
		return port;
	}
	
	/**
	 * 获取A=后面的那个auth
	 */
	public String getAuthToken() {
		String auth = "";
		int indexOfP = url.indexOf("A=");
		if (-1 == indexOfP) {
			// If "sessionid" is also absent, there is no token.
			indexOfP = url.indexOf("sessionid");
			if (-1 == indexOfP) {
				return auth;
			}
			int indexOfS = url.indexOf("&", indexOfP);
			if (-1 == indexOfS) {
				return auth;
			}
			// The offset 10 skips "sessionid" plus one separator character.
			auth = url.substring(indexOfP + 10, indexOfS);
			Log.d("MAIN", "sessionid is:" + auth);
		} else {
			int indexOfS = url.indexOf("&", indexOfP);
			if (-1 == indexOfS) {
				return auth;
			}
			auth = url.substring(indexOfP + 2, indexOfS);
			Log.d("MAIN", "auth is:" + auth);
		}
		return auth;
	}
	
	/**
	 * 在url中获取到自定义参数字段:PUID-ChannelNo=1-3
	 * @return
	 */
	private String extractChannelParam(){
		String channel = "";
		int indexOfP = url.indexOf("PUID-ChannelNo=");
		if (-1 == indexOfP) {
			return channel;
		}else{
			int indexOfS = url.indexOf("&",indexOfP);
			if (-1 == indexOfS) {
				return channel;
			}else{
				channel = url.substring(indexOfP+"PUID-ChannelNo=".length(),indexOfS);
			}
		}
		return channel;
	}
	
	/**
	 * 在url中得到pu的 设备号
	 * @return
	 */
	public String getDeviceId(){
		// For "1-3" the part before the first '-' is "1"; empty when there is no '-'.
		String deviceId = "";
		String channelStr = extractChannelParam();
		if (channelStr.length() > 0) {
			int startIndex = 0;
			int indexOfS = channelStr.indexOf("-");
			if (indexOfS != -1) {
				deviceId = channelStr
						.substring(startIndex, indexOfS);
			}
		}
		return deviceId;
	}
	
	/**
	 * 在url中得到pu的码流号
	 * @return
	 */
	public int getStreamNumber(){
		int streamNumber = 1;
		String streamNumberStr = "";
		String channelStr = extractChannelParam();
		if (channelStr.length() > 0) {
			int endIndex = channelStr.length();
			int indexOfS = channelStr.indexOf("-");
			if (indexOfS != -1) {
				streamNumberStr = channelStr.substring(indexOfS+1,
						endIndex);
			}
			if (!streamNumberStr.equalsIgnoreCase("")) {
				streamNumber = Integer.parseInt(streamNumberStr);
			}
		}
		return streamNumber;
	}
}
