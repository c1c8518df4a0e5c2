/*
 * Holds the width, height and log2MaxFrameNum set by H264SpsParser, all starting at 0. A zero
 * width or height makes parseResolution substitute 720x576.
 */
package com.mibetro.media;

public class SpsInfo {
	int width;
	int height;
	int log2MaxFrameNum;
	final H264SpsParser parser;
	public SpsInfo(H264SpsParser parser){
		this.parser = parser;
		width = 0;
		height = 0;
		log2MaxFrameNum = 0;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setLog2MaxFrameNum(int log2MaxFrameNum){
		this.log2MaxFrameNum = log2MaxFrameNum;
	}
}
