/*
 * Reads a whole input stream into one in-memory byte array in the constructor, closes the stream,
 * and then answers random-access reads from that array. Single bytes, byte ranges, and unsigned
 * 16-bit and 32-bit values can be read at any offset. The multi-byte reads use the byte order set
 * by setBigEndian, which defaults to little-endian while the flag is false. dispose drops the
 * array, so no read may follow it.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * PSimpleStreamAccess gets all the data of the stream and stores it in a byte array.
 */
final class PSimpleStreamAccess implements PDataAccessInterface
{
    private byte[] data;
    private boolean bigEndian;

    public PSimpleStreamAccess(InputStream dataStream) throws IOException
    {
    	String methodName = "PSimpleStreamAccess";

    	// The initial capacity is at least 1 MiB, or available() if that is larger; it is only a
    	// hint, since the buffer grows as needed.
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(dataStream.available(), 1048576));

    	try
    	{
    		// Process the input stream directly into a byte array
    		int len = 0;
    		do
    		{
    			// Each pass uses a fresh buffer of at least 64 KiB, larger when available()
    			// reports more.
    			byte[] readBuffer = new byte[Math.max(65536, dataStream.available())];
    			len = dataStream.read(readBuffer);
    			if (len > 0)
    				byteArrayOutputStream.write(readBuffer, 0, len);
    		} while (len != -1);
    	}
    	finally
    	{
    		if (dataStream != null)
    		{
    			try
    			{
    				dataStream.close();
    			}
    			catch (IOException e)
    			{
    				// A failure on close is logged rather than thrown, so the bytes already read
    				// are still kept; an exception from reading still propagates after the stream
    				// is closed.
    				ViewerLogger.logError(this, methodName, e);
    			}
    		}
    	}

    	data = byteArrayOutputStream.toByteArray();
    }

    public int getSize()
    {
        return data.length;
    }

    public boolean getBigEndian()
    {
        return bigEndian;
    }

    public byte getByte(int offset)
    {
        return data[offset];
    }

    public byte[] getByteArray(int offset, int length)
    {
        return getByteArray(offset, length, false);
    }

    /**
     * Every index from offset to offset+length-1 must lie inside the data, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public byte[] getByteArray(int offset, int length, boolean doInvertBits)
    {
        byte[] returnData = new byte[length];
        for (int i = 0; i < length; i++)
        {
            if (doInvertBits)
            {
                returnData[i] = invertBits(data[offset + i]);
            }
            else
            {
                returnData[i] = data[offset + i];
            }
        }
        return returnData;
    }

    /**
     * Mirrors the bit order rather than complementing the bits: 0x01 becomes 0x80, and 0x06
     * (00000110) becomes 0x60 (01100000).
     */
    public byte invertBits(byte dataByte)
    {
        byte invertedByte = 0x00;
        if ((dataByte & 0x80) == 0x80) invertedByte |= 0x01;
        if ((dataByte & 0x40) == 0x40) invertedByte |= 0x02;
        if ((dataByte & 0x20) == 0x20) invertedByte |= 0x04;
        if ((dataByte & 0x10) == 0x10) invertedByte |= 0x08;
        if ((dataByte & 0x08) == 0x08) invertedByte |= 0x10;
        if ((dataByte & 0x04) == 0x04) invertedByte |= 0x20;
        if ((dataByte & 0x02) == 0x02) invertedByte |= 0x40;
        if ((dataByte & 0x01) == 0x01) invertedByte |= 0x80;
        return invertedByte;
    }

    /**
     * Reads data into a given array
     * @param offset the offset from the beginning of the input stream to read
     * @param length the length of input to read data from
     * @param returnData the array where the data goes
     * @param returnDataOffset the offset into "returnData" where the data is returned
     * @return the actual number of bytes read
     */
    public int getByteArray(int offset, int length, byte[] returnData, int returnDataOffset)
    {
        // Clamps the copy to the bytes left: with 10 bytes, offset 8 and length 5, it copies 2 and
        // returns 2. An offset past the end gives a negative result and copies nothing.
        int actualLength = Math.min(length, data.length - offset);
        for (int i = 0; i < actualLength; i++)
        {
            returnData[i + returnDataOffset] = data[offset + i];
        }
        return actualLength;
    }

    public int getInt(int offset)
    {
        int returnInt;

        // The 0xFF masks stop sign extension of negative bytes. For bytes 01 02 03 04, big-endian
        // gives 0x01020304 and little-endian gives 0x04030201.
        if (bigEndian)
        {
            returnInt = data[offset] & 0x000000FF;
            returnInt = (returnInt << 8) + (data[offset + 1] & 0x000000FF);
            returnInt = (returnInt << 8) + (data[offset + 2] & 0x000000FF);
            returnInt = (returnInt << 8) + (data[offset + 3] & 0x000000FF);
        }
        else
        {
            returnInt = data[offset + 3] & 0x000000FF;
            returnInt = (returnInt << 8) + (data[offset + 2] & 0x000000FF);
            returnInt = (returnInt << 8) + (data[offset + 1] & 0x000000FF);
            returnInt = (returnInt << 8) + (data[offset] & 0x000000FF);
        }

        return returnInt;
    }

    /**
     * Here length counts ints, not bytes; they are read 4 bytes apart, so 4*length bytes from
     * offset must exist.
     */
    public int[] getIntArray(int offset, int length)
    {
        int[] returnIntArray = new int[length];
        for (int i = 0; i < length; i++)
        {
            returnIntArray[i] = getInt(offset + (i * 4));
        }
        return returnIntArray;
    }

    /**
     * The result is unsigned, from 0 to 65535: bytes FF 7F give 0x7FFF little-endian and 0xFF7F
     * big-endian.
     */
    public int getShort(int offset)
    {
        int returnShort;

        if (bigEndian)
        {
            returnShort = data[offset] & 0x00FF;
            returnShort = (returnShort << 8) + (data[offset + 1] & 0x00FF);
        }
        else
        {
            returnShort = data[offset + 1] & 0x00FF;
            returnShort = (returnShort << 8) + (data[offset] & 0x00FF);
        }

        return returnShort;
    }

    /**
     * Here length counts 16-bit values, read 2 bytes apart.
     */
    public int[] getShortArray(int offset, int length)
    {
        int[] returnShortArray = new int[length];
        for (int i = 0; i < length; i++)
        {
            returnShortArray[i] = getShort(offset + (i * 2));
        }
        return returnShortArray;
    }

    public void setBigEndian(boolean bigEndian)
    {
        this.bigEndian = bigEndian;
    }

    /**
     * Only the upper bound is checked, so a negative offset returns true.
     */
    public boolean isValidOffset(int offset)
    {
        return offset < data.length;
    }

    /**
     * Each call gives a new stream over the same array, positioned at its start.
     */
    public InputStream getInputStream()
    {
        return new ByteArrayInputStream(data);
    }

    public void dispose()
    {
        data = null;
    }
}
