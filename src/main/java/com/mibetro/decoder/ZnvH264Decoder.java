/*
 * Wraps a native decoder library. The constructor creates a native decoder sized to the given
 * width and height and keeps the integer handle it returns. open, close and decodeFrame pass that
 * handle to the matching native call and return its integer result unchanged.
 */
package com.mibetro.decoder;

public class ZnvH264Decoder{
    
    static{
        // Runs once, when the class is initialized, so the library is loaded before any native
        // method below is called.
        System.loadLibrary("decoder");
    }
    
    int decoderHandle = 0;  
    int pendingStatus = 0;
    int lastError = 0;
    
    public ZnvH264Decoder(int width, int height){
        this.decoderHandle = createDecoder(width,height);
    }
    
    public int open()
    {
        return openDecoder(decoderHandle);
    }
    
    public int close()
    {
        return closeDecoder(decoderHandle);
    }   
    
    public int decodeFrame(byte[] buffer, int length, byte[] outBuffer){  
        return decodeFrameToYuv(decoderHandle,buffer,length,outBuffer);
    }
    
    
    native int createDecoder(int width, int height);
    native int openDecoder(int handle);
    native int closeDecoder(int handle);        
    native int decodeFrameToYuv(int handle, byte[] source, int length, byte[] destination);      
        
}
