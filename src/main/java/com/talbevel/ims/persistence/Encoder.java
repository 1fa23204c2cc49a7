/*
 * Encoder is an abstract base for a reversible character transform, where every overload funnels
 * into the two abstract (src, soffset, length, Writer) methods. String overloads return null for
 * null input and the same string for empty input. The char[] overloads collect output in a
 * growable CharArrayWriter. The buffer overloads write into the caller's array through
 * FixedCharArrayWriter.
 */
package com.talbevel.ims.persistence;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;

public abstract class Encoder
{
    public String encode(String src)
    {
	if (src == null) return null;
	if (src.length() == 0) return src;
	return new String(encode(src.toCharArray()));
    }

    public String decode(String src)
    {
	if (src == null) return null;
	if (src.length() == 0) return src;
	return new String(decode(src.toCharArray()));
    }

    public char[] encode(char[] src)
    {
	// Unlike the String overloads, this has no null check, so a null src throws
	// NullPointerException at src.length.
	return(encode(src, 0, src.length));
    }

    public char[] decode(char[] src)
    {
	return(decode(src, 0, src.length));
    }
    
    /**
     * The result is the count from the abstract encode, or 0 if an IOException is swallowed. dst
     * needs room from doffset onward, because past its end the writer grows into a new array and
     * the excess never reaches dst.
     */
    public int encode(char[] src, char[] dst, int doffset)
    {
	int length = 0;
	CharArrayWriter writer;
	writer = new FixedCharArrayWriter(dst, doffset);
	try {
	    length = encode(src, 0, src.length, writer);
	} catch (IOException e) {
	}
	return length;
    }

    public int decode(char[] src, char[] dst, int doffset)
    {
	int length = 0;
	CharArrayWriter writer;
	writer = new FixedCharArrayWriter(dst, doffset);
	try {
	    length = decode(src, 0, src.length, writer);
	} catch (IOException e) {
	}
	return length;
    }
    
    public int encode(char[] src, Writer dst) throws IOException
    {
	return(encode(src, 0, src.length, dst));
    }

    public int decode(char[] src, Writer dst) throws IOException
    {
	return(decode(src, 0, src.length, dst));
    }

    public char[] encode(char[] src, int soffset, int length)
    {
	// The length+256 capacity only sizes the writer, and toCharArray returns just the chars
	// actually written.
	CharArrayWriter writer = new CharArrayWriter(length+256);
	try {
	    encode(src, soffset, length, writer);
	} catch (IOException e) {}
	return(writer.toCharArray());
    }
    
    public char[] decode(char[] src, int soffset, int length)
    {
	CharArrayWriter writer = new CharArrayWriter(length+256);
	try {
	    decode(src, soffset, length, writer);
	} catch (IOException e) {}
	return(writer.toCharArray());
    }
    
    /**
     * Null or empty input returns 0 and writes nothing to dst.
     */
    public int encode(String src, Writer dst) throws IOException
    {
	if (src == null) return 0;
	if (src.length() == 0) return 0;
	return(encode(src.toCharArray(), dst));
    }

    public int decode(String src, Writer dst) throws IOException
    {
	if (src == null) return 0;
	if (src.length() == 0) return 0;
	return(decode(src.toCharArray(), dst));
    }
    
    public abstract 
    int encode(char[] src, int soffset, int length, Writer dst)
	throws IOException;
    
    public abstract 
    int decode(char[] src, int soffset, int length, Writer dst)
	throws IOException;
    
    /**
     * A writer that writes directly into the given buffer, starting at the given offset.
     */
    protected class FixedCharArrayWriter extends CharArrayWriter
    {
	/**
	 * super(16) allocates a buffer that is then discarded. Replacing the inherited buf and count
	 * makes writes append into the caller's array at offset.
	 */
	public FixedCharArrayWriter(char[] buf, int offset)
	{
	    super(16);
	    this.buf = buf;
	    this.count = offset;
	}
    }

}
