package com.mibetro.yuv;

import android.graphics.Bitmap;

/**
 * Converts decoded planar YUV 4:2:0 frames to RGBA bytes (BT.601, video range) and RGBA bytes to
 * bitmaps.
 */
public class YUVConvert {

	/**
	 * Y rows are stride bytes long, U and V rows half of that; U follows Y and V follows U.
	 */
	public static void yuv2rgb32(byte[] yuv, byte[] rgba, int width, int height, int stride) {
		int uOffset = stride * height;
		int vOffset = uOffset + (stride / 2) * (height / 2);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = (yuv[y * stride + x] & 0xff) - 16;
				int chroma = (y / 2) * (stride / 2) + x / 2;
				int d = (yuv[uOffset + chroma] & 0xff) - 128;
				int e = (yuv[vOffset + chroma] & 0xff) - 128;
				int out = (y * width + x) * 4;
				rgba[out] = clamp((298 * c + 409 * e + 128) >> 8);
				rgba[out + 1] = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
				rgba[out + 2] = clamp((298 * c + 516 * d + 128) >> 8);
				rgba[out + 3] = (byte) 0xff;
			}
		}
	}

	private static byte clamp(int value) {
		return (byte) (value < 0 ? 0 : (value > 255 ? 255 : value));
	}

	/**
	 * Fills the bitmap, row by row, from RGBA bytes of its own size.
	 */
	public static void rgbafillbitmap(byte[] rgba, Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = (y * width + x) * 4;
				row[x] = (rgba[i + 3] & 0xff) << 24 | (rgba[i] & 0xff) << 16 | (rgba[i + 1] & 0xff) << 8
						| (rgba[i + 2] & 0xff);
			}
			bitmap.setPixels(row, 0, width, 0, y, width, 1);
		}
	}
}
