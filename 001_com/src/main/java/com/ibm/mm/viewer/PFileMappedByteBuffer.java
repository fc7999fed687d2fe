package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements a byte array, where the data may be stored in memory
 * or on disk. It is truly appendable, and expands as needed to hold new data.
 */
class PFileMappedByteBuffer 
{
    /**
     * Both sizes are in bytes: the default first capacity of the in-memory array and the least
     * amount it grows by.
     */
    private static final int INITIAL_DATA_ARRAY_LENGTH      = 1000000;
    private static final int INCREMENTAL_DATA_ARRAY_LENGTH  = 1000000;
    
    private File             dataFile;
    /**
     * When this is non-null the buffer is file-backed and every method takes the file branch;
     * otherwise it uses dataArray.
     */
    private RandomAccessFile randomFile;
    private byte[]           dataArray;
    /**
     * Number of bytes appended so far. In file mode it is also the file length, because every
     * write starts here.
     */
    private int              validDataLength;
    private boolean          disposed;
    
    public PFileMappedByteBuffer(boolean inMemory, int initialMemoryLength) {
        // Any failure creating the temp file, including a Throwable, falls back to memory instead
        // of failing construction.
        if (inMemory == false) {
            try {
                dataFile     = File.createTempFile("cmbview", "tmp");
                randomFile   = new RandomAccessFile(dataFile, "rw");
                return;
            }
            catch (Throwable e) {
                // on any failure, continue on in memory
            }
        }
        // Zero selects the default of 1,000,000 bytes.
        if (initialMemoryLength == 0) initialMemoryLength = INITIAL_DATA_ARRAY_LENGTH;
        dataArray = new byte[initialMemoryLength];
    }
    
    /**
     * read a byte at the specified index
     * @param index
     * @return the byte at the index
     */
    public synchronized byte readByte(int index) {
        String methodName = "readBytes";
        if (disposed) throw new CMBDocumentEngineException(PViewerUtilities.getMessage("Document.usedAfterDropped"));
        // Methods are synchronized because seek and the read or write after it share one file
        // pointer and must not interleave.
        if (randomFile != null) {
            try {
                randomFile.seek(index);
                int value = randomFile.read();
                // read() returns -1 past end of file; it is reported the same way as an array
                // index past the end.
                if (value < 0) throw new IndexOutOfBoundsException();
                return (byte) value;
            }
            catch (IOException e) {
                ViewerLogger.logError(this, methodName, e);
                throw new IndexOutOfBoundsException();
            }
        }
        if (index >= validDataLength) throw new IndexOutOfBoundsException();
        return dataArray[index];
    }
    
    /**
     * read the contents of the specified range in the array
     * @param start
     * @param length
     * @return array containing requested data
     */
    public synchronized byte[] readBytes(int start, int length) {
        String methodName = "readBytes";
        if (disposed) throw new CMBDocumentEngineException(PViewerUtilities.getMessage("Document.usedAfterDropped"));
        byte[] bytes = new byte[length];
        if (randomFile != null) {
            try {
                randomFile.seek(start);
                int actualLen = randomFile.read(bytes);
                // A short read, or -1 at end of file, counts as out of range, so the caller gets
                // all the bytes or an exception.
                if (actualLen != length) throw new IndexOutOfBoundsException();
                return bytes;
            }
            catch (IOException e) {
                ViewerLogger.logError(this, methodName, e);
                throw new IndexOutOfBoundsException();
            }
        }
        if (length > 0 && length > validDataLength - start) throw new IndexOutOfBoundsException();
        for (int i=0; i < length; i++) bytes[i] = dataArray[start + i];
        return bytes;
    }
    
    /**
     * read the contents of the specified range in the array into a caller-provided array
     * @param start
     * @param length
     * @param returnData caller's array
     * @param returnDataStart position in caller's array to start copy
     */
    public synchronized void readBytes(int start, int length, byte[] returnData, int returnDataStart) {
        String methodName = "readBytes";
        if (disposed) throw new CMBDocumentEngineException(PViewerUtilities.getMessage("Document.usedAfterDropped"));
        if (randomFile != null) {
            try {
                randomFile.seek(start);
                int actualLen = randomFile.read(returnData, returnDataStart, length);
                if (actualLen != length) throw new IndexOutOfBoundsException();
            }
            catch (IOException e) {
                ViewerLogger.logError(this, methodName, e);
                throw new IndexOutOfBoundsException();
            }
        } else {
            if (length > 0 && length > validDataLength - start) throw new IndexOutOfBoundsException();
            for (int i=0; i < length; i++) returnData[returnDataStart + i] = dataArray[start + i];
        }

        
    }
    
    /**
     * append new data to the end of the valid data in the array
     * @param bytes
     * @param length
     * @throws IOException
     */
    public synchronized void writeBytes(byte[] bytes, int length) throws IOException {
        if (disposed) throw new CMBDocumentEngineException(PViewerUtilities.getMessage("Document.usedAfterDropped"));
        if (randomFile != null) {
            // Seek to the logical end first, because earlier reads may have moved the file
            // pointer.
            randomFile.seek(validDataLength);
            randomFile.write(bytes, 0, length);            
        }
        else {
            if (dataArray.length < (validDataLength + length)) {
                // Growth is max(length, 1,000,000), so the data always fits. With capacity
                // 1,000,000, 900,000 valid and 300,000 appended, the new capacity is 2,000,000.
                byte[] newDataArray = new byte[dataArray.length + Math.max(length, INCREMENTAL_DATA_ARRAY_LENGTH)];
                for (int i=0; i < dataArray.length; i++) newDataArray[i] = dataArray[i];
                dataArray = newDataArray;
            }
            for (int i=0; i < length; i++) dataArray[validDataLength + i] = bytes[i];
        }
        // Only reached after the write returns, so a failed write leaves the length unchanged.
        validDataLength += length;
    }
    
    public synchronized int getLength() {
        if (disposed) throw new CMBDocumentEngineException(PViewerUtilities.getMessage("Document.usedAfterDropped"));
        return validDataLength;
    }
    
    public synchronized void dispose() throws IOException {
        // Set first so later use throws even if closing or deleting fails. A second call is
        // allowed.
        disposed = true;
        if (randomFile != null) {
            randomFile.close();
            randomFile = null;
        }
        if (dataFile != null) {
            // On failure dataFile stays set, so another dispose retries the delete. The in-memory
            // fields are not reset then.
            if (dataFile.delete() == false) throw new IOException(PViewerUtilities.getMessage("DocumentEngine.tempFileDeleteFailed", new String[]{dataFile.getAbsolutePath()}));
            dataFile = null;
        }
        dataArray = null;
        validDataLength = 0;
    }
}
