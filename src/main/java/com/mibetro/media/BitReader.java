/*
 * Cursor state for H264SpsParser's static readers over its shared buffer.
 */
package com.mibetro.media;

class BitReader {
	int bytePos;
	int bitPos;
	int endPos;
	int base;
	final H264SpsParser parser;
	BitReader(H264SpsParser parser){
		this.parser = parser;
	}
}
