/*
 * Declares an empty public class with no fields or methods.
 */
package com.mibetro.media;

public class RtspSession {
	
}
