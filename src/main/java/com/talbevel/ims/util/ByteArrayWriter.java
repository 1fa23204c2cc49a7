/*
 * Collects the bytes passed to write(int) and write(byte[]) in an in-memory ByteArrayOutputStream
 * and returns them through toByteArray. Character data written through the Writer API is dropped.
 * Flush and close errors are logged rather than thrown.
 */
package com.talbevel.ims.util;

import com.talbevel.ims.TheContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;

/**
 * A Writer that collects the written bytes in memory.
 */
public class ByteArrayWriter extends Writer {
    ByteArrayOutputStream byteStream=null;
    public ByteArrayWriter() {
        byteStream = new ByteArrayOutputStream();
    }
    
    /*
     * Close the Writer and flush all structures
     */
    public void close () {
        try {
            byteStream.flush();
            byteStream.close();
        }
        catch ( IOException e ) {
           TheContainer.logErrorMessage( "Error closing the stream: " + e.getMessage() );
           TheContainer.logDebugThrowable( e );
        }        
    }

    public void flush() {
        try {
            byteStream.flush();
        }
        catch ( IOException e ) {
            TheContainer.logErrorMessage( "Error flushing the stream: " + e.getMessage() );
            TheContainer.logDebugThrowable( e );
        }
    }
    
    // character data is ignored
    public void write( char[] cbuf , int off , int len ) {

    }  

    
        
    
    public void write(byte[] bbuf) {        
        byteStream.write(bbuf,0,bbuf.length);
    }
    
    /**
     * Stores only the low-order 8 bits of i.
     */
    public void write(int i) {
        byteStream.write(i);
    }
    
    /**
     * Returns a copy of everything written so far. It still works after close, because closing a
     * ByteArrayOutputStream has no effect.
     */
    public byte[] toByteArray() throws Exception {
        return byteStream.toByteArray();
    }
}
