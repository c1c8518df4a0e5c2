/*
 * Reads picture width, height and log2_max_frame_num_minus4 from an H.264 sequence parameter set.
 * parseResolution calls parseSps, which copies the bytes into the static buffer via initReader.
 * parseSps then walks the SPS fields in order with the static bit and Exp-Golomb readers, all
 * advancing one BitReader cursor. Fields unrelated to size are read and discarded only to move the
 * cursor forward. A thrown exception, a non-positive size or a size missing from sizeTable all end
 * in the 720x576 fallback.
 */
package com.mibetro.media;

import android.util.Log;

public class H264SpsParser {
	/**
	 * Static, so every parser and reader shares it, and initReader overwrites it from index 0.
	 * Input over 300 bytes makes arraycopy throw, which parseResolution turns into the fallback
	 * size.
	 */
	private static byte[] buffer = new byte[300];
	private int maxWidth = 720;
	private int maxHeight = 576;
	//支持的分辨率
	private int[][] sizeTable = { 
			{528, 384}, {352, 288}, { 176, 144 },
			{704, 288}, {704, 576}, { 320, 240 },
			{720, 576}, {1280, 720},{1920, 1080},
			{1280, 960},{704, 288}, {640, 480},
			{800, 600}, {1024, 768},{2048,1536},
			{2560,2048},{1280,1024},{1600,1200},
			{1920,1200},{2560,1600},{2560,1920},
			{1280, 960},{960, 576}};
	/**
	 * Entry n has the low n bits set. readBits only uses entries up to 8, since one pass never
	 * takes more than the current byte's remaining bits.
	 */
	static int[] bitMasks = new int[] { 0, 0x00000001, 0x00000003, 0x00000007,
			0x0000000f, 0x0000001f, 0x0000003f, 0x0000007f, 0x000000ff,
			0x000001ff, 0x000003ff, 0x000007ff, 0x00000fff, 0x00001fff,
			0x00003fff, 0x00007fff, 0x0000ffff, 0x0001ffff, 0x0003ffff,
			0x0007ffff, 0x000fffff, 0x001fffff, 0x003fffff, 0x007fffff,
			0x00ffffff, 0x01ffffff, 0x03ffffff, 0x07ffffff, 0x0fffffff,
			0x1fffffff, 0x3fffffff, 0x7fffffff, 0xffffffff, };

	static int readBit(BitReader bitReader) {
		if (bitReader.bytePos < bitReader.endPos) {
			int i = (buffer[bitReader.bytePos] >> (--bitReader.bitPos)) & 0x1;

			if (bitReader.bitPos == 0) {
				++bitReader.bytePos;
				bitReader.bitPos = 8;
			}

			return i;
		} else {
			return 0;
		}
	}

	/**
	 * Reads numBits bits, most significant first, as an unsigned value, crossing bytes as needed.
	 * Reaching endPos returns early with the unread low bits left as zero.
	 */
	static int readBits(BitReader bitReader, int numBits) {
		int bitsLeft = numBits;
		int result = 0;
		int toRead = 0;
		int shiftBy = 0;
		while (bitsLeft > 0 && bitReader.bytePos < bitReader.endPos) {
			// Example: bitPos 3 with numBits 5 first takes the else branch, shifting the byte's
			// low 3 bits left by 2. The next byte then supplies its top 2 bits here, with shiftBy
			// 6.
			if ((bitReader.bitPos - bitsLeft) >= 0) {
				toRead = bitsLeft;
				shiftBy = bitReader.bitPos - toRead;

				result |= ((buffer[bitReader.bytePos] >> shiftBy) & bitMasks[toRead]);

				bitReader.bitPos -= toRead;

				if (bitReader.bitPos == 0)// right most bit of Current index is
											// reached..
				{
					++bitReader.bytePos;
					bitReader.bitPos = 8;
				}

				return result;
			} else {
				shiftBy = bitReader.bitPos - bitsLeft;
				toRead = bitReader.bitPos;

				result |= ((buffer[bitReader.bytePos] & bitMasks[toRead]) << -shiftBy);
				bitsLeft -= toRead;
				++bitReader.bytePos;
				bitReader.bitPos = 8;
			}
		}

		return result;
	}

	/**
	 * Counts leading zeros, consumes the terminating 1, then reads that many bits. Example: 00111
	 * gives i = 2 and bits 11, so (1 << 2) - 1 + 3 = 6, and a lone 1 gives 0.
	 */
	static int readUnsignedExpGolomb(BitReader bitReader) {
		int i = 0;
		while (readBit(bitReader) == 0 && bitReader.bytePos < bitReader.endPos
				&& i < 32) {
			++i;
		}

		return ((1 << i) - 1 + readBits(bitReader, i));
	}

	static void initReader(BitReader bitReader, byte[] inputBuffer,
			int inputOffset, int inputLength) {
		System.arraycopy(inputBuffer, inputOffset, buffer, 0, inputLength);

		bitReader.base = 0;
		bitReader.bytePos = 0;
		bitReader.endPos = inputLength;
		bitReader.bitPos = 8;
	}

	/**
	 * Moves the cursor without reading or checking endPos. Example: bitPos 8 skipping 8 gives 0,
	 * so bytes = (0 + 8) / 8 = 1 and the cursor lands on the next byte at bitPos 8.
	 */
	static void skipBits(BitReader bitReader, int numBits) {
		bitReader.bitPos -= numBits;

		if (bitReader.bitPos <= 0) {
			int bytes = (-bitReader.bitPos + 8) / 8;

			bitReader.bytePos += bytes;
			bitReader.bitPos += 8 * bytes;
		}
	}

	/**
	 * Odd codes map to positive values and even codes to negative ones: 1 to 1, 2 to -1, 3 to 2, 0
	 * to 0.
	 */
	static int readSignedExpGolomb(BitReader bitReader) {
		int input = readUnsignedExpGolomb(bitReader);

		if (1 == (input & 1)) {
			return (input + 1) / 2;
		} else {
			return -(input / 2);
		}
	}

	/**
	 * Catches any Exception from parseSps. In that case this zero-size SpsInfo is kept, so the
	 * check below applies the fallback and log2MaxFrameNum stays 0.
	 */
	public SpsInfo parseResolution(byte[] inputBytes, int nalOffset,
			int nalLength) {
		SpsInfo spsInfo = new SpsInfo(this);
		try {
			spsInfo = parseSps(inputBytes, nalOffset, nalLength);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception happend set widht and height to max");
		} 
		if (spsInfo.getWidth() <= 0 || spsInfo.getHeight() <= 0){
			spsInfo.setWidth(maxWidth);
			spsInfo.setHeight(maxHeight);
			System.out.println("getWidth or getHeight is less than 0 set to max value");
		}
		return spsInfo;
	}

	private SpsInfo parseSps(byte[] inputBytes, int nalOffset, int nalLength) {
		int log2_max_frame_num_minus4 = 0;
		int numRefFramesInPicOrderCntCycle = 0;
		BitReader bitReader = new BitReader(this);
		SpsInfo spsInfo = new SpsInfo(this);
		// The first copied byte is read as profile_idc, so nalOffset must point at that byte.
		initReader(bitReader, inputBytes, nalOffset, nalLength);

		int frameWidth = 0;
		int frameHeight = 0;

		int profileIDC = readBits(bitReader, 8);

		skipBits(bitReader, 8);// constraint flags
		skipBits(bitReader, 8);// level_idc

		int seqParameterSetID = readUnsignedExpGolomb(bitReader);
		int chromaFormatIDC = 1;

		// SPS ids run from 0 to 31. A larger value returns a zero size for parseResolution to
		// replace.
		if (seqParameterSetID >= 32) {
			return spsInfo;
		}

		if (profileIDC == 100 || profileIDC == 110 || profileIDC == 122
				|| profileIDC == 244 || profileIDC == 44 || profileIDC == 83
				|| profileIDC == 86) {
			chromaFormatIDC = readUnsignedExpGolomb(bitReader);

			if (chromaFormatIDC == 3) {
				skipBits(bitReader, 1);// residual_colour_transform_flag
			}

			readUnsignedExpGolomb(bitReader);// bit_depth_luma_minus8
			readUnsignedExpGolomb(bitReader);// bit_depth_chroma_minus8
			skipBits(bitReader, 1);// qpprime_y_zero_transform_bypass_flag
			int seq_scaling_matrix_present_flag = readBits(bitReader, 1);

			if (0 != seq_scaling_matrix_present_flag) {
				// There are eight lists, or 12 for chroma_format_idc 3. Lists 0 to 5 hold 16
				// entries and the rest hold 64.
				for (int matrixNumber = 0; matrixNumber < (3 != chromaFormatIDC ? 8
						: 12); ++matrixNumber) {
					int seqScalingListPresentFlag = readBits(bitReader, 1);

					if (0 != seqScalingListPresentFlag) {
						int sizeOfScalingList = matrixNumber < 6 ? 16 : 64;
						int lastScale = 8;
						int nextScale = 8;

						for (int i = 0; i < sizeOfScalingList; ++i) {
							if (0 != nextScale) {
								int deltaScale = readSignedExpGolomb(bitReader);
								// Adding 256 keeps the result in 0 to 255, so lastScale 8 with
								// delta -10 gives 254. Once nextScale is 0, no further deltas are
								// read for this list.
								nextScale = (lastScale + deltaScale + 256) % 256;
							}

							lastScale = (0 == nextScale ? lastScale : nextScale);
						}
					}
				}
			}
		}

		log2_max_frame_num_minus4 = readUnsignedExpGolomb(bitReader);
		int pic_order_cnt_type = readUnsignedExpGolomb(bitReader);

		if (pic_order_cnt_type == 0) {
			readUnsignedExpGolomb(bitReader);// log2_max_pic_order_cnt_lsb_minus4
		} else if (pic_order_cnt_type == 1) {
			readBits(bitReader, 1);// delta_pic_order_always_zero_flag
			readSignedExpGolomb(bitReader);// offset_for_non_ref_pic
			readSignedExpGolomb(bitReader);// offset_for_top_to_bottom_field
			numRefFramesInPicOrderCntCycle = readUnsignedExpGolomb(bitReader);

			if (numRefFramesInPicOrderCntCycle > 256) {
				numRefFramesInPicOrderCntCycle = 256;
			}

			for (; numRefFramesInPicOrderCntCycle > 0; --numRefFramesInPicOrderCntCycle) {
				readSignedExpGolomb(bitReader);// offset_for_ref_frame
			}
		}

		readUnsignedExpGolomb(bitReader);// max_num_ref_frames
		skipBits(bitReader, 1);// gaps_in_frame_num_value_allowed_flag
		int picWidthInMbsMinus1 = readUnsignedExpGolomb(bitReader);
		int picHeightInMapUnitsMinus1 = readUnsignedExpGolomb(bitReader);
		int frameMBsOnlyFlag = readBits(bitReader, 1);
		if (frameMBsOnlyFlag == 0) {
			skipBits(bitReader, 1);// mb_adaptive_frame_field_flag
		}
		skipBits(bitReader, 1);// direct_8x8_inference_flag
		// Cropping offsets count in chroma units, e.g. 1088 coded rows cropped by 4 give 1080.
		int cropUnitX = (chromaFormatIDC == 1 || chromaFormatIDC == 2) ? 2 : 1;
		// Rows per vertical crop unit are 2 for 4:2:0, doubled when frameMBsOnlyFlag is 0, so one
		// interlaced 4:2:0 unit removes 4 rows.
		int cropUnitY = (chromaFormatIDC == 1 ? 2 : 1) * (2 - frameMBsOnlyFlag);
		int cropX = 0;
		int cropY = 0;
		if (readBits(bitReader, 1) != 0) {// frame_cropping_flag
			cropX = readUnsignedExpGolomb(bitReader) + readUnsignedExpGolomb(bitReader);
			cropY = readUnsignedExpGolomb(bitReader) + readUnsignedExpGolomb(bitReader);
		}
		// Example: picWidthInMbsMinus1 119 with no cropping gives 16 * 120 = 1920.
		frameWidth = 16 * (picWidthInMbsMinus1 + 1) - cropUnitX * cropX;
		frameHeight = 16 * (picHeightInMapUnitsMinus1 + 1) * (2 - frameMBsOnlyFlag) - cropUnitY * cropY;
		Log.i("Resultaion","width:"+frameWidth+",iPictureHeight:"+frameHeight+",log2_max_frame_num:"+log2_max_frame_num_minus4);
		// A size missing from sizeTable, such as 1918 wide, is replaced by 720x576.
		if (!isStandardResolution(frameWidth, frameHeight)){
			frameWidth = maxWidth;
			frameHeight = maxHeight;
			Log.i("Resultaion","reset iPictureWidth to max size");
		}
		spsInfo.setWidth(frameWidth);
		spsInfo.setHeight(frameHeight);
		spsInfo.setLog2MaxFrameNum(log2_max_frame_num_minus4);
		return spsInfo;
	}
	/**
	 * 判断当前的宽高是在标准能力级里面
	 * @param frameWidth
	 * @param frameHeight
	 * @return
	 */
	private boolean isStandardResolution(int frameWidth,int frameHeight) {
		for (int i = 0,len=sizeTable.length; i < len; i++) {
			if (frameWidth == sizeTable[i][0]&&frameHeight==sizeTable[i][1]) {
				Log.i("Resultaion","find the size of("+frameWidth+","+frameHeight+")");
				return true;
			}
		}
		return false;
	}

}
