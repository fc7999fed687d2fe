package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Data access to content that is read from a URL.
 * 
 * Since you don't really want to 'ask' for JUST a single byte from a URL,
 * we use read ahead style big byte buffers, fetched with HTTP range requests,
 * and keep them to reuse as many of their bytes as we can.
 */
final class PHttpContentAccess implements PDataAccessInterface
{
    /**
     * Every HTTP request fetches at least 65536 bytes, so many small reads share one round trip.
     */
    private static final int MIN_BUFFER_SIZE = 64*1024;

    /**
     * A cached span of the content starting at offset; data holds length bytes.
     */
    private class Buffer
    {
        int offset;
        int length;
        byte[] data;
    }

    /**
     * contentLength is taken as the total size, and all range arithmetic clamps to it.
     */
    public PHttpContentAccess(URL contentUrl, int contentLength)
    {
        this.contentUrl = contentUrl;
        this.contentLength = contentLength;
    }

    /**
     * Frees any resources and cleans up this object.
     */
    public void dispose()
    {
    }

    /**
     * Used find out if the byte order of the data represented by this data access object is big or little endian.
     * Not supported.
     */
    public boolean getBigEndian()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets a single byte from the internal array buffer.
     * @param offset The offset of the data.
     * @return The single byte value.
     * @throws IOException thrown by underlying URL IO subsystem.
     */
    public byte getByte(int offset) throws IOException
    {
        byte[] onebyte = new byte[1];
        int len = getByteArray(offset, 1, onebyte, 0);

        // A length of zero or less means the offset is at or past contentLength.
        if (len <= 0)
            return -1;        // EOF

        return onebyte[0];
    }

    /**
     * Not supported.
     */
    public byte[] getByteArray(int offset, int length)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    public byte[] getByteArray(int offset, int length, boolean invertBits)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets an array of bytes from the internal array buffer.
     * @param offset The offset of the data.
     * @param length The number of bytes to retrieve.
     * @param returnData The byte[] to contain the return values.
     * @param returnDataOffset The offset in returnData at which to begin storing the
     * values.
     * @return The number of bytes returned in returnData.
     */
    public int getByteArray(int offset, int length, byte[] returnData, int returnDataOffset) throws IOException
    {
        // Clamp to the end of the content. Example: contentLength 1000, offset 990, length 50
        // returns 10 bytes.
        int actualLength = Math.min(length,contentLength-offset);

        Buffer buffer = getBuffer(offset, actualLength);

        for (int i=0;i<actualLength;i++)
        {
            // Buffer data starts at buffer.offset, so the source index is shifted by it.
            returnData[i+returnDataOffset] = buffer.data[offset-buffer.offset+i];
        }

        return actualLength;
    }

    /* Need to support multiple threads so this is necessarily complex. */
    private LinkedList bufferList = new LinkedList(); // Note linked list manual synronized.
    /**
     * Lookups and loads hold this object's lock, so only one thread scans or fetches at a time.
     * Buffers are never removed, so every range fetched stays in the list.
     */
    private synchronized Buffer getBuffer(int offset, int length) throws IOException
    {
        // 1st see if the range the client is asking for is already in any *existing*
        // buffers.
        
        ListIterator iterator = bufferList.listIterator();
        while (iterator.hasNext())
        {
            Buffer buffer = (Buffer)iterator.next();
            // A buffer is reused only if it covers the whole requested range; partly overlapping
            // buffers are not combined.
            if (buffer.offset <= offset && buffer.offset+buffer.length >= offset+length)
            {
                return buffer;
            }
        }

        // Nope! Will need to load one.
        // Look again while holding the lock, in case another thread has
        // already loaded the range meanwhile.
                
        // SYNC -- only 1 thread at a time please.
        synchronized(this)
        {
            iterator = bufferList.listIterator();
            while (iterator.hasNext())
            {
                Buffer buffer = (Buffer)iterator.next();
                if (buffer.offset <= offset && buffer.offset+buffer.length >= offset+length)
                {
                    return buffer;
                }
            }
            
            Buffer loaded = loadBuffer(offset, length);
            bufferList.add(loaded);
            return loaded;
        }
    }

    private Buffer loadBuffer(int offset, int length) throws IOException
    {
        final String methodName="loadBuffer";
        Buffer buffer = new Buffer();

        try
        {
            // The window starts at the requested offset, moved back so a full window fits before
            // the end, but never below 0. Example: contentLength 100000, offset 90000 gives start
            // 34464 and length 65536. Content shorter than the window gives start 0 and the whole
            // length.
            buffer.offset = Math.max( Math.min(offset,contentLength-MIN_BUFFER_SIZE), 0 );
            buffer.length = Math.min( Math.max(length,MIN_BUFFER_SIZE),contentLength-buffer.offset );
            buffer.data = new byte[buffer.length];

            HttpURLConnection connection = (HttpURLConnection)contentUrl.openConnection();
            // HTTP byte ranges include both ends, hence the -1. Request-Range carries the same
            // value.
            connection.setRequestProperty("Range","bytes=" + buffer.offset +  "-" + (buffer.offset+buffer.length-1) );
            connection.setRequestProperty("Request-Range","bytes=" + buffer.offset +  "-" + (buffer.offset+buffer.length-1) );
            InputStream contentInputStream = connection.getInputStream(); 
            
            try
            {
                // A server that ignores the range sends the whole content, so the bytes before
                // buffer.offset are skipped.
                if (buffer.offset != 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                {
                    for (long skipped = 0, skipCount; skipped < buffer.offset; skipped += skipCount)
                    {
                        skipCount = contentInputStream.skip(buffer.offset - skipped);
                        if (skipCount <= 0)
                        {
                            if (contentInputStream.read() < 0)
                                throw new IOException("Content ended before the requested range was read");
                            skipCount = 1;
                        }
                    }
                }

                // A single read may return fewer bytes than asked for, so the loop reads until the
                // buffer is full.
                for (int readLength = 0, readCount; readLength<buffer.length; readLength+=readCount )
                {
                    readCount = contentInputStream.read(buffer.data,readLength,buffer.length-readLength);
                    if (readCount < 0)
                        throw new IOException("Content ended before the requested range was read");
                }
            
            }
            finally
            {
                contentInputStream.close();
            }
        }
        catch (Exception e)
        {
            // Errors are logged and rethrown, so an incomplete buffer is never cached.
            ViewerLogger.logError( this, methodName, e );
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;
            throw (IOException)e;
        }

        return buffer;
    }

    /**
     * Returns an input stream in order to read from this object.
     * @return The input stream.
     */
    public InputStream getInputStream()
    {
        return new HttpContentAccessInputStream();
    }

    /**
     * Not supported.
     */
    public int getInt(int offset)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    public int[] getIntArray(int offset, int length)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    public int getShort(int offset)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    public int[] getShortArray(int offset, int length)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns whether the given offset is between 0 and the content length.
     * @param offset the offset to test.
     * @return true if 0 <= offset < length.
     */
    public boolean isValidOffset(int offset)
    {
        return (offset >= 0) &&
               (offset < contentLength);
    }

    /**
     * Sets the byte order of the data. Not supported.
     */
    public void setBigEndian(boolean bigEndian)
    {
        throw new UnsupportedOperationException();
    }

    private URL     contentUrl; // Expected to support HTTP
    private int     contentLength;

    /**
     * Each stream has its own position, so several streams can read the same content. mark and
     * reset only save and restore that position, and readlimit is ignored.
     */
    private class HttpContentAccessInputStream extends InputStream
    {
        int location;
        int markedLocation;

        public int read() throws IOException
        {
            if (location >= PHttpContentAccess.this.contentLength)
                return -1;  // EOF

            try
            {
                // & 0xFF maps the signed byte to 0..255, so that only -1 means end of stream.
                int readByte = PHttpContentAccess.this.getByte(location) & 0xFF;
                location++;
                return readByte;
            }
            catch (IndexOutOfBoundsException e)
            {
                return -1;  // EOF
            }
            catch (NullPointerException e)
            {
                return -1;  // EOF
            }
        }

        public int available() throws IOException
        {
            return PHttpContentAccess.this.contentLength - location;
        }

        public int read(byte[] b,
                        int off,
                        int len) throws IOException
        {
            if (b == null)
                throw new NullPointerException();
            if ( off < 0 ||
                 off > b.length ||
                 len < 0 ||
                 off+len > b.length ||
                 off+len < 0 )
                 throw new IndexOutOfBoundsException();

            int actualLengthRead =
                PHttpContentAccess.this.getByteArray(location,len,b,off);

            location += actualLengthRead;

            // Zero bytes for a non-empty request means end of content; a request of zero length
            // returns 0.
            if (actualLengthRead == 0 && len > 0)
                return -1; /* len == 0 returns 0 */

            return actualLengthRead;
        }

        public boolean markSupported()
        {
            return true;
        }

        public synchronized void mark(int readlimit)
        {
            markedLocation = location;
        }

        public synchronized void reset() throws IOException
        {
            location = markedLocation;
        }

        public long skip(long n) throws IOException
        {
            // Skips no further than the bytes left; a negative n returns 0 and does not move.
            if (location + n > PHttpContentAccess.this.contentLength)
                n = PHttpContentAccess.this.contentLength - location;
            if (n < 0)
                return 0;
            location = (int)(location + n);
            return n;
        }
    }
}
