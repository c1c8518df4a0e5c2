/*
 * Rebuilds an H.264 elementary stream from RTP video payloads and decodes AMR-NB audio payloads,
 * with dispatchPacket choosing the path by payload type. Video NAL units get start codes and are
 * gathered in accumBuffer until the RTP timestamp changes. The gathered access unit is then
 * decoded into a pooled TimedPayload. A consumer takes frames with nextDecodedFrame and hands them
 * back with recycleFrame; both pools are guarded by lock. The decoder is only opened after the
 * first SPS is parsed, and slices are rejected until SPS and PPS have arrived. When the player is
 * recording, each NAL is also written to its recorder without a start code.
 */
package com.mibetro.stream;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.mibetro.decoder.ZnvH264Decoder;
import com.mibetro.media.H264SpsParser;
import com.mibetro.media.SpsInfo;
import com.mibetro.media.StoragePaths;
import com.mibetro.media.TimedPayload;
import com.mibetro.ui.VideoPlayer;
import com.ztenv.amrlib.AMRNBEnDecode;

import java.util.LinkedList;

public class RtpStreamDecoder {

	private byte[] accumBuffer;
	private int accumLength;
	private final static byte[] START_CODE = { 0, 0, 0, 1 };
	private String rootPath; //默认文件保存路径
	/***** 流相关参数******/
	private boolean spsSeen; // 记录sps帧是否解码
	private boolean ppsSeen; // 记录pps帧是否解码
	private boolean isIdrFrame; // 记录关键帧是否解码
	private boolean keyFrameReady; // 记录关键帧是否准备
	private boolean firstPacket;
	private boolean fuInProgress;
	private int reserved;
	private int lastSequence;
	private VideoPlayer player;
	private Handler handler;
	private ZnvH264Decoder decoder;
	private AMRNBEnDecode amrDecoder;

	/**
	 * Indexed by the 4-bit frame-type field of an AMR table-of-contents byte; the value is the
	 * number of speech bytes that follow for that frame.
	 */
	private int[] amrFrameSizes = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };

	public RtpStreamDecoder(VideoPlayer player) {
		// This value is replaced below by the "File Explorer" preference, or
		// StoragePaths.DEFAULT_ROOT_PATH when that preference is absent.
		rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		//保存的文件在设置里指定
		accumBuffer = new byte[200 * 1024];
		accumLength = 0;
		spsSeen = false;
		ppsSeen = false;
		isIdrFrame = false;
		keyFrameReady = false;
		firstPacket = true;
		fuInProgress = false;
		reserved = 0;
		lastSequence = 0;
		this.player = player;
		this.handler = VideoPlayer.getHandler();
		decoder = null;
		amrDecoder = null;

		SharedPreferences sp = this.player.getSharedPreferences(
				"uiState", Activity.MODE_PRIVATE);
		rootPath = sp.getString("File Explorer", StoragePaths.DEFAULT_ROOT_PATH);
	}

	public void reset() {
		// Clearing spsParsed makes the next SPS be parsed again and the decoder reopened, and
		// awaitingFirstFrame lets message 258 be posted again. accumBuffer is left as it is.
		resetStreamFlags();
		spsParsed = false;
		awaitingFirstFrame = true ;
		synchronized (lock) {
			freeFrames.clear();
			readyFrames.clear();
		}
	}

	public void setVideoPayloadType(int videoPayloadType) {
		this.videoPayloadType = videoPayloadType;
	}

	public void setAudioPayloadType(int audioPayloadType) {
		this.audioPayloadType = audioPayloadType;
		Log.d("audio", "set audio info--"+this.audioPayloadType);
	}

	public int openDecoder(int width, int height) {
		// A fresh decoder is created on every call, sized by the values parsed from the SPS. On a
		// negative open result the AMR decoder is not created and the error code is returned.
		decoder = new ZnvH264Decoder(width, height);
		int result = decoder.open();
		if (result < 0) {
			Log.e("Media", "open zteH264decoder failed!");
			return result;
		}
		resetStreamFlags();
		resetAccumulator();
		//创建amr解码器对象
		amrDecoder = new AMRNBEnDecode();
		amrDecoder.init();
		return 0;
	}

	public void release() {
		// Each reference is nulled after closing, so a second call does nothing.
		if (decoder != null) {
			Log.e("FFMPEGSample", "rtp release---------");
			decoder.close();
			Log.e("FFMPEGSample", "rtp release+++++++++");
			decoder = null;
		}
		if(null != amrDecoder){
			amrDecoder.exit();
			amrDecoder = null;
		}
	}

	private void resetAccumulator() {
		accumLength = 0;
	}

	private void resetNalBuffers() {
		nalLength = 0;
		spsLength = 0;
		ppsLength = 0;
	}

	private void appendToAccum(byte[] b, int offset, int len) {
		// The bounds test uses subtraction so that offset plus len cannot overflow. Input that
		// would not fit is dropped whole, which leaves the buffer unchanged.
		if (len < 0 || offset < 0 || offset > b.length - len
				|| len > accumBuffer.length - accumLength)
			return;
		System.arraycopy(b, offset, accumBuffer, accumLength, len);
		accumLength += len;
	}

	private byte[] nalBuffer = new byte[200 * 1024 - 8];
	private int nalLength = 0;
	private int spsLength = 0;
	private byte[] spsBuffer = new byte[192];
	private int ppsLength = 0;
	private byte[] ppsBuffer = new byte[192];
	private int currentTimestamp = 0;
	private int previousTimestamp = 0;
	private byte[] spsNal = null;
	private byte[] ppsNal = null;
	private int videoPayloadType = 96;
	private int audioPayloadType = 97;
	boolean spsParsed = false;
	private int width;
	private int height;
	private final LinkedList freeFrames = new LinkedList();
	private final LinkedList readyFrames = new LinkedList();
	
	private void appendNal(byte[] b, int offset, int len) {
		if (len < 0 || offset < 0 || offset > b.length - len
				|| len > nalBuffer.length - nalLength)
			return;
		System.arraycopy(b, offset, nalBuffer, nalLength, len);
		nalLength += len;
	}

	private void storeSps(byte[] b, int offset, int len) {
		// The length is cleared first, so a rejected SPS leaves spsLength at zero rather than
		// holding stale data.
		spsLength = 0;
		if (len < 0 || offset < 0 || offset > b.length - len
				|| len > spsBuffer.length)
			return;
		System.arraycopy(b, offset, spsBuffer, spsLength, len);
		spsLength += len;
	}

	private void storePps(byte[] b, int offset, int len) {
		ppsLength = 0;
		if (len < 0 || offset < 0 || offset > b.length - len
				|| len > ppsBuffer.length)
			return;
		System.arraycopy(b, offset, ppsBuffer, ppsLength, len);
		ppsLength += len;
	}

	/**
	 * Only used as the monitor that guards freeFrames and readyFrames.
	 */
	byte[] lock = new byte[1];
	boolean awaitingFirstFrame = true;
	int lastDecodeResult = 0;

	private int decodeAccumulated(long timestamp) {
		TimedPayload frame = null;
		synchronized (lock) {
			// Pool order: reuse a free buffer, else take the oldest ready frame when more than 20
			// are queued (that frame is lost), else allocate. For 640x480 a new buffer is
			// (640+32)*480*3/2 = 483840 bytes.
			if (freeFrames.size() > 0)
				frame = (TimedPayload) freeFrames.removeFirst();
			else if (readyFrames.size() > 20)
				frame = (TimedPayload) readyFrames.removeFirst();
			else
				frame = new TimedPayload(new byte[(width + 32) * height * 3 / 2], 0L);
		}

		frame.setTimestamp(timestamp);
		// Decoding runs outside the lock, so the consumer can take frames meanwhile. A negative
		// result sends the buffer back to the free pool instead of the ready queue.
		lastDecodeResult = decoder.decodeFrame(accumBuffer, accumLength, frame.getData());
		synchronized (lock) {
			if (lastDecodeResult < 0)
				freeFrames.addLast(frame);
			else
				readyFrames.addLast(frame);
		}
		
		if (awaitingFirstFrame && lastDecodeResult > 0) {
			postMessage(null, 0, 258);
			awaitingFirstFrame = false;
		}
		return lastDecodeResult;
	}

	public TimedPayload nextDecodedFrame() {
		// The queue sizes are read outside the lock only to pick a status message: 153 when more
		// than 20 frames are waiting, 152 when none are, in which case null is returned.
		if(readyFrames.size()>20)
			postMessage(null, 0, 153);
		if(readyFrames.size()==0)
			postMessage(null, 0, 152);
		TimedPayload result = null;
		synchronized (lock) {
			if (readyFrames.size() > 0)
				result = (TimedPayload) readyFrames.removeFirst();
		}
		return result;
	}

	/**
	 * Callers return frames taken from nextDecodedFrame here, so their buffers are reused instead
	 * of reallocated.
	 */
	public void recycleFrame(TimedPayload tp) {
		synchronized (lock) {
			freeFrames.addLast(tp);
		}
	}

	private void sendNalToPlayer(int timestamp) {
		// Only nalBuffer is written, holding the NAL header and payload without a start code, and
		// only while the player is recording.
		if (player.isRecording) {
			player.recorder.writeFrame(nalBuffer, nalLength, timestamp);
		}

	}

	private void sendSpsToPlayer(int timestamp) {
		if (player.isRecording) {
			player.recorder.writeFrame(spsBuffer, spsLength, timestamp);
		}

	}

	private void sendPpsToPlayer(int timestamp) {
		if (player.isRecording) {
			player.recorder.writeFrame(ppsBuffer, ppsLength, timestamp);
		}

	}

	/**
	 * Routes an RTP payload to the video or audio path by its payload type.
	 */
	public int dispatchPacket(byte[] data, int seq, int timestamp, int payloadType) {
		// Payload types default to 96 and 97 until the setters change them; any other type returns
		// -1.
		if (payloadType == videoPayloadType)
			return depacketizeVideo(data, seq, timestamp);
		else if (payloadType == audioPayloadType){
			return decodeAmr(data, seq, timestamp);
		}
		else
			return -1;
	}
	
	public int decodeAmr(byte[] data, int seq, long timestamp){
		// count the table-of-contents entries (F bit set means another entry follows)
		if (data == null || data.length < 2)
			return -1;
		// Byte 0 is skipped and the scan stops at the first byte with the top bit clear, so i ends
		// equal to the entry count. Example: bytes 0xBC, 0x3C after byte 0 give i = 2, and speech
		// data starts at offset 3.
		int i = 1;
		for(; i<data.length && (data[i] & 0x80) == 0x80; ++i){
		}
		// Every byte having the top bit set means there is no final entry, so the packet is
		// rejected.
		if (i >= data.length)
			return -1;
		int offset = i + 1;
		byte[] finalBuffer = new byte[(320*i)];
		int index = 0;
		int j = 0;
		for(j=0; j<i; ++j){
			// Example: entry 0x3C gives (0x38 >> 3) = 7, so amrFrameSizes[7] = 31 bytes are read.
			byte FT = (byte)((data[j+1] & 0x78) >> 3);
			int len = amrFrameSizes[FT];
			// A truncated frame stops the loop, and any slots not yet filled in finalBuffer stay
			// zero.
			if (offset > data.length - len)
				break;
			byte[] header = new byte[len + 1];
			// Each frame is passed to the decoder as a single-entry header with the top bit
			// cleared, followed by its speech bytes.
			header[0] = (byte)(data[j+1] & 0x7F);
			System.arraycopy(data, offset, header, 1, len);
			offset += len;
			byte[] pcmBuffer = new byte[320];
			if(null != amrDecoder){
				amrDecoder.decode(header,pcmBuffer,0);
				// Each decoded frame adds 320 PCM bytes, so finalBuffer holds 320 per table entry.
				System.arraycopy(pcmBuffer, 0, finalBuffer, index, 320);
				index += 320;
			}	
		}
		
		// The combined PCM of the packet is posted as message 256, even when no frame was decoded.
		handler.sendMessage(handler.obtainMessage(256, finalBuffer));
		return 0;
	}
	/**
	 * Parses video data; the SPS gives the width and height resolution.
	 */
	public int depacketizeVideo(byte[] data, int seq, int timestamp) {

		// A change of timestamp marks the end of the previous access unit. That unit is decoded
		// first, stamped with the old timestamp, and only then is the accumulator cleared, so
		// decoding lags one timestamp behind.
		boolean continuousFrame = (previousTimestamp == timestamp);
		currentTimestamp = timestamp;
		int length = data.length;

		if (!continuousFrame && accumLength > 3 && ppsSeen) {
			decodeAccumulated(previousTimestamp);
		}
		previousTimestamp = timestamp;

		if (!continuousFrame)
			resetAccumulator();
		if (firstPacket) {
			lastSequence = seq;
			firstPacket = false;
		}
		// Only a forward gap counts as a break: last 10 then 12 breaks, while a repeat, a
		// reordered packet or a wrap from 65535 to 0 does not.
		boolean sequenceBreak = (lastSequence + 1 < seq);
		lastSequence = seq;
		if (length < 1)
			return -1;
		int type = (data[0] & 0xff) & 0x1F;

		// NAL packet type = 28 (FU-A)
		if (28 == type) {
			if (length < 2)
				return -1;
			int fuHeader = data[1] & 0xff; // FU header
			// The mask keeps the start, end and reserved bits. Any combination other than the
			// three handled below, such as start and end together, falls through and returns 1
			// with nothing appended.
			int fuBits = fuHeader & 0xE0;

			// FU Start bit set
			if (0x80 == fuBits) {
				fuInProgress = true;
				int originalNaluType = (data[1] & 0xff) & 0x1F;
				// rebuild the original nal header from the FU indicator and FU header
				byte reconstructedBuffer[] = new byte[1];
				if (5 == originalNaluType) {
					// An IDR start clears keyFrameReady until its end fragment arrives; a non-IDR
					// start needs a completed key frame.
					keyFrameReady = false;
					isIdrFrame = true;
					if (!ppsSeen) {
						fuInProgress = false;
						return -1; // sps/pps should come before IDR
									// frame
					}
				} else {
					isIdrFrame = false;
					// sps/pps must have been received.
					if (!ppsSeen) {
						fuInProgress = false;
						return -1;
					}
					// a non-IDR fragment needs a preceding key frame.
					if (!keyFrameReady) {
						fuInProgress = false;
						return -1;
					}
				}

				// The original header is rebuilt from the indicator's top three bits and the FU
				// header's type. Example: indicator 0x7C with FU header 0x85 gives 0x60 | 0x05 =
				// 0x65.
				int nal_header = (data[1] & 0xff) & 0x1F;
				byte nalU = (byte) (data[0] & 0xff);
				nalU = (byte) (nalU & 0xE0);
				reconstructedBuffer[0] = (byte) (nal_header | nalU);

				// append the start code first
				appendToAccum(START_CODE, 0, START_CODE.length);

				appendToAccum(reconstructedBuffer, 0,
						reconstructedBuffer.length);
				appendToAccum(data, 2, length - 2);

				appendNal(reconstructedBuffer, 0, reconstructedBuffer.length);
				appendNal(data, 2, length - 2);
			}
			// FU End bit set.
			else if (0x40 == fuBits) {
				// drop the frame after a sequence gap
				if (sequenceBreak) {
					fuInProgress = false;
					return -1;
				}
				if (!continuousFrame || !fuInProgress)
					return -1;

				// an IDR frame completed after sps/pps marks a key frame as ready
				if (isIdrFrame && ppsSeen) {
					keyFrameReady = true;
				}

				fuInProgress = false;

				appendToAccum(data, 2, length - 2);
				appendNal(data, 2, length - 2);

				sendNalToPlayer(currentTimestamp);
				resetNalBuffers();
			} else if (0x00 == fuBits) {
				// middle fragment
				if (sequenceBreak) {
					fuInProgress = false;
					return -1;
				}
				if (!continuousFrame || !fuInProgress)
					return -1;

				appendToAccum(data, 2, length - 2);
				appendNal(data, 2, length - 2);

			}
			return 1;
		} else if (7 == type) {

			// Only the first SPS is cached with a start code. Later SPS packets append that cached
			// copy, while storeSps keeps the newest one for the recorder.
			if (!spsSeen) {
				spsNal = new byte[length + START_CODE.length];
				System.arraycopy(START_CODE, 0, spsNal, 0, START_CODE.length);
				System.arraycopy(data, 0, spsNal, START_CODE.length, length);

				if (!spsParsed) {
                    // 解析sps帧,获取分辨率
					Log.e("FFMPEGSample", "spsParserCompleted:" + spsParsed);
					spsParsed = true;
					H264SpsParser parser = new H264SpsParser();
					// Offset 5 skips the 4-byte start code and the 1-byte NAL header, so the
					// parser sees only the SPS body.
					SpsInfo info = parser.parseResolution(spsNal, 5,
							spsNal.length - 5);
					width = info.getWidth();
					height = info.getHeight();
					Log.e("FFMPEGSample", "parse wi:" + info.getWidth()
							+ ", hi:" + info.getHeight());
					openDecoder(width, height);

				}
			}
			spsSeen = true;

			appendToAccum(spsNal, 0, spsNal.length);
			storeSps(data, 0, length); // buffer to send

			sendSpsToPlayer(currentTimestamp);

			resetNalBuffers();

			return 0;
		} else if (8 == type) {
			// A PPS before any SPS resets the stream flags and is dropped.
			if (!spsSeen) {
				resetStreamFlags();
				return -1;
			}
			ppsLength = 0;

			if (!ppsSeen) {
				ppsNal = new byte[length + START_CODE.length];
				System.arraycopy(START_CODE, 0, ppsNal, 0, START_CODE.length);
				System.arraycopy(data, 0, ppsNal, START_CODE.length, length);
			}
			ppsSeen = true;

			appendToAccum(ppsNal, 0, ppsNal.length); // append the pps nal
			storePps(data, 0, length); // buffer to send

			sendPpsToPlayer(currentTimestamp);

			resetNalBuffers();
			return 0;
		} else if (5 == type) { // nal packet single and key frame
			// A single-NAL IDR slice makes later non-IDR slices acceptable.
			if (spsSeen && ppsSeen) {
				//以关键帧作为解码的开始帧
				keyFrameReady = true;
				isIdrFrame = true;
				appendToAccum(START_CODE, 0, START_CODE.length);
				appendToAccum(data, 0, length);

				appendNal(data, 0, length);
				sendNalToPlayer(currentTimestamp);
				resetNalBuffers();
				return 0;
			} else {
				return -1;
			}
		} else if (1 == type) { // NAL packet single and non-key frame
			if (spsSeen && ppsSeen) {
				if (!keyFrameReady)
					return -1;
				isIdrFrame = false;
				nalLength = 0;
				appendToAccum(START_CODE, 0, START_CODE.length);
				appendToAccum(data, 0, length);

				appendNal(data, 0, length);
				sendNalToPlayer(currentTimestamp);
				resetNalBuffers();
				return 0;
			} else {
				return -1;
			}
		}
		else {
			// Any other single NAL type is appended without the SPS/PPS checks and is not sent to
			// the recorder.
			appendToAccum(START_CODE, 0, START_CODE.length);
			appendToAccum(data, 0, length);
			return 0;
		}
	} 
	

	/**
	 * spsParsed is kept, so the decoder stays open and the next SPS is only cached, not parsed
	 * again.
	 */
	private void resetStreamFlags() {
		spsSeen = false;
		ppsSeen = false;
		keyFrameReady = false;
	}

	private boolean timingStarted = false;
	private long lastTime = 0;
	private long firstMessageTime = 0;
	private long feedTime = 0;
	private long decodeTime = 0;
	private long frameTime = 0;
	private int maxRate = 90;
	private int minRate = 15;

	private void postMessage(Object param, int time, int type) {
		// firstMessageTime records when the first status message was posted.
		if (!timingStarted) {
			firstMessageTime = System.currentTimeMillis();
			timingStarted = true;
		}
		// The message carries type as its code, time as arg1 and param as its object.
		handler.sendMessage(handler.obtainMessage(type, time, 0, param));
	}
	/**
	 * Stays zero until the first SPS has been parsed.
	 */
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
