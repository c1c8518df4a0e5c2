package com.mibetro.listener;

/**
 * Status of completion
 */

public interface CompletionListener {
	public void onComplete();
}
