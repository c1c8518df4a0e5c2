/*
 * Callback that receives the new width and height when a size changes.
 */
package com.mibetro.listener;

public interface SizeListener {
	public void onSizeChanged(int width, int height);
}
