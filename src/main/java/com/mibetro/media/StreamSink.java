/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.mibetro.media;

class StreamSink {
	
}
