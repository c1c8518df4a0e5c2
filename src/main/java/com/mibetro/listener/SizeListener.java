package com.mibetro.listener;

public abstract interface SizeListener {
	public abstract void onSizeChanged(int width, int height);
}
