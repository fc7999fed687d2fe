package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Random-access view over a stream that a background daemon thread copies into a buffer. Readers
 * block until the bytes they ask for have arrived. bigEndian starts false, so multi-byte reads are
 * little-endian until setBigEndian is called.
 */
final class PFastStreamAccess implements PDataAccessInterface
{

	private boolean bigEndian;

	private PFileMappedByteBuffer dataBuffer;
	
	private ReadThread readThread;
	
	private RuntimeException readThreadError;
	
	private boolean dataComplete;

	private int contentLength = -1;

	// Notified when the read thread has finished, successfully or not.
	private Object dataCompleteMonitor = new Object();

	private Object moreDataAvailableMonitor = new Object();

	private class ReadThread extends Thread
	{
		InputStream inputStream;

		public ReadThread(InputStream inputStream)
		{
			this.inputStream = inputStream;
			setName("PFastStreamAccess.ReadThread"); //$NON-NLS-1$
			setDaemon(true);
		}

		public void run()
		{
			String methodName = "run"; //$NON-NLS-1$
			try
			{
				int len = 0;
				byte[] buff = new byte[64 * 1024];
				do
				{
					len = inputStream.read(buff);
					if (len > 0)
					{
						dataBuffer.writeBytes(buff, len);
						// Indicate that there is more data now available
						synchronized (moreDataAvailableMonitor)
						{
							moreDataAvailableMonitor.notifyAll();
						}
					}
				}
				while (len != -1);
				// A stream whose total length differs from contentLength is treated like a read
				// failure: the error is stored and waiters are woken.
				if (contentLength >= 0 && dataBuffer.getLength() != contentLength)
				{
					throw new RuntimeException(PViewerUtilities.getMessage("DocumentEngine.documentDataNotExpectedLength")); //$NON-NLS-1$
				}
				// Lock order is dataCompleteMonitor, then moreDataAvailableMonitor. The error path
				// uses the same order.
				synchronized (dataCompleteMonitor)
				{
					synchronized (moreDataAvailableMonitor)
					{
						// Indicate that all of the data now available; set under the monitor
						// that waitTillAvailable checks it with, so no waiter misses it
						dataComplete = true;
						moreDataAvailableMonitor.notifyAll();
					}

					// Process any waiting threads
					dataCompleteMonitor.notifyAll();
				}
			}
			catch (Exception e)
			{
				// Keep the error so that waiting readers can rethrow it as a RuntimeException
				if (e instanceof RuntimeException)
				{
					// The error is stored before any notify so that woken readers see it and
					// rethrow it.
					readThreadError = (RuntimeException) e;
				}
				else
				{
					readThreadError = new RuntimeException(e);
				}

				// dataComplete stays false on failure, so waiters learn of the end only through
				// readThreadError.
				synchronized (dataCompleteMonitor)
				{
					synchronized (moreDataAvailableMonitor)
					{
						moreDataAvailableMonitor.notifyAll();
					}

					dataCompleteMonitor.notifyAll();
				}
			}
			finally
			{
				// The stream is always closed by the read thread, whether reading succeeds or
				// fails.
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
						ViewerLogger.logError(this, methodName, e);
					}
				}
			}
		}
	}

	/**
	 * Constructs a PFastStreamAccess object and starts reading the data in the background.
	 * @param inputStream  An InputStream on the data.
	 * @param contentLength  The expected length of the data.
	 * @param useMemory  Passed on to the data buffer.
	 */
	public PFastStreamAccess(InputStream inputStream, int contentLength, boolean useMemory) throws IOException
	{
		this.contentLength = contentLength;

		dataBuffer  = new PFileMappedByteBuffer(useMemory, contentLength);

		readThread = new ReadThread(inputStream);
		
		// Reading starts immediately, so accessors may block straight after construction.
		readThread.start();
	}

	/**
	 * Bytes read so far. Does not block.
	 */
	public int getCurrentSize() 
	{
		return dataBuffer.getLength();
	}

	/**
	 * Blocks until the read thread finishes and rethrows its error. If interrupted without an
	 * error, returns 0.
	 */
	public int getTotalSize() 
	{
		try
		{
			// Block until all of the data is available
			synchronized (dataCompleteMonitor)
			{
				// If read task not finished then wait for it to finish.
				if (!dataComplete && readThreadError == null)
				{
					dataCompleteMonitor.wait();
				}
				if (readThreadError != null)
				{
					throw readThreadError;
				}
			}
			return dataBuffer.getLength();
		}
		catch (InterruptedException e)
		{
			// We were interrupted
			if (readThreadError != null)
			{
				throw readThreadError;
			}
			return 0;
		}
	}

	/**
	 * Waits until the data at the specified offset has been read.
	 * If there is a problem with the read thread then an exception will be thrown.
	 */
	private void waitTillAvailable(int offset) 
	{
		try
		{
			// Block until the data at the offset is available
			while (getCurrentSize() <= offset)
			{
				// The monitor checked here MUST be the same monitor used by a notify
				synchronized (moreDataAvailableMonitor)
				{
					if (readThreadError  != null)
					{
						throw readThreadError;
					}
					// Data may have already completed so no more will arrive
					if (dataComplete)
					{
						return;
					}

					// If not all data read then wait for it to be available
					if (getCurrentSize() <= offset)
					{
						moreDataAvailableMonitor.wait();
						if (readThreadError != null)
						{
							throw readThreadError;
						}
					}
				}
			}
		}
		catch (InterruptedException e)
		{
			// We were interrupted
			if (readThreadError != null)
			{
				throw readThreadError;
			}
		}
	}

	public boolean getBigEndian() 
	{
		return bigEndian;
	}

	public byte getByte(int offset) 
	{
		waitTillAvailable(offset);

		return dataBuffer.readByte(offset);
	}

	public byte[] getByteArray(int offset, int length) 
	{
		return getByteArray(offset, length, false);
	}

	/* (non-Javadoc)
	 * @see com.ibm.mm.viewer.PDataAccessInterface#getByteArray(int, int, boolean)
	 */
	public byte[] getByteArray(int offset, int length, boolean invertBits) 
	{
		// Waits only for the last byte of the range, since bytes arrive in order.
		waitTillAvailable(offset + length - 1);

		byte[] returnData = new byte[length];
		
		for (int i = 0 ; i < length; i++)
		{
			if(invertBits)
				returnData[i] = invertBits(dataBuffer.readByte(offset + i));
			else
				returnData[i] = dataBuffer.readByte(offset + i);
		}

		return returnData;
	}
	
	/*
	 * Reverses the bit order of a byte.
	 */
	private byte invertBits(byte dataByte)
	{
		byte invertedByte = 0;
		
		// Mirrors the bits. Example: 0x01 becomes 0x80, and 0xC0 becomes 0x03.
		if((dataByte & 128) == 128)
			invertedByte |= 1;
			
		if((dataByte & 64) == 64)
			invertedByte |= 2;		
				
		if((dataByte & 32) == 32)
			invertedByte |= 4;	
			
		if((dataByte & 16) == 16)
			invertedByte |= 8;
			
		if((dataByte & 8) == 8)
			invertedByte |= 16;
			
		if((dataByte & 4) == 4)
			invertedByte |= 32;
			
		if((dataByte & 2) == 2)
			invertedByte |= 64;
			
		if((dataByte & 1) == 1)
			invertedByte |= 128;
		
		return invertedByte;
	}
    
    public int getByteArray(int offset, int length, byte[] returnData, int returnDataOffset) 
    {
    	waitTillAvailable(offset + length - 1);

		// Read no more than the data that is currently available
		int actualLength = Math.min(length, getCurrentSize() - offset);
		
		dataBuffer.readBytes(offset, actualLength, returnData, returnDataOffset);
		return actualLength;
    }

	public int getInt(int offset) 
	{
		waitTillAvailable(offset + 3);

		int returnInt;
		// Example: bytes 12 34 56 78 give 0x12345678 big-endian and 0x78563412 little-endian.
		if (bigEndian)
		{
			returnInt = (dataBuffer.readByte(offset) & 0xFF);
			returnInt = (returnInt << 8) + (dataBuffer.readByte(offset + 1) & 0xFF);
			returnInt = (returnInt << 8) + (dataBuffer.readByte(offset + 2) & 0xFF);
			returnInt = (returnInt << 8) + (dataBuffer.readByte(offset + 3) & 0xFF);
		}
		else
		{
			returnInt = (dataBuffer.readByte(offset + 3) & 0xFF);
			returnInt = (returnInt << 8) + (dataBuffer.readByte(offset + 2) & 0xFF);
			returnInt = (returnInt << 8) + (dataBuffer.readByte(offset + 1) & 0xFF);
			returnInt = (returnInt << 8) + (dataBuffer.readByte(offset) & 0xFF);
		}
		return returnInt;
	}

	public int[] getIntArray(int offset, int length) 
	{
		int[] returnIntArray = new int[length];
		// Reads consecutive 4-byte values, applying the byte order to each one.
		for (int i = 0; i < length; i++)
		{
			returnIntArray[i] = getInt(offset + (4 * i));
		}
		return returnIntArray;
	}

	public int getShort(int offset) 
	{
		waitTillAvailable(offset + 1);

		int returnShort;
		if (bigEndian)
		{
			returnShort = (dataBuffer.readByte(offset) & 0xFF);
			returnShort = (returnShort << 8) + (dataBuffer.readByte(offset + 1) & 0xFF);

		}
		else
		{
			// Example: bytes 34 12 give 0x1234 when little-endian.
			returnShort = (dataBuffer.readByte(offset + 1) & 0xFF);
			returnShort = (returnShort << 8) + (dataBuffer.readByte(offset) & 0xFF);
		}
		return returnShort;
	}

	public int[] getShortArray(int offset, int length) 
	{
		int[] returnShortArray = new int[length];
		for (int i = 0; i < length; i++)
		{
			returnShortArray[i] = getShort(offset + (2 * i));
		}
		return returnShortArray;
	}

	public void setBigEndian(boolean bigEndian) 
	{
		this.bigEndian = bigEndian;
	}

	/* (non-Javadoc)
	 * @see com.ibm.mm.viewer.PDataAccessInterface#isValidOffset(int)
	 */
	public boolean isValidOffset(int offset)
	{
		// wait until available
		waitTillAvailable(offset);
		// is the current length greater than the offset requested
		return offset < getCurrentSize();
	}

	public InputStream getInputStream()
	{
		return new FastStreamAccessInputStream();
	}
	
	private class FastStreamAccessInputStream extends InputStream
	{
		private boolean zeroReturnedOneTime;
		int location;
		int markedLocation;
	
		/* (non-Javadoc)
		 * @see java.io.InputStream#read()
		 */
		public int read() throws IOException
		{
			try
			{
				// Exceptions from reading past the end are mapped to -1, meaning end of stream.
				int readByte = getByte(location) & 0xFF;
				location++;
				return readByte;
			}
			catch (IndexOutOfBoundsException e)
			{
				return -1;
			}
			catch (NullPointerException e)
			{
				return -1;
			}
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.InputStream#available()
		 */
		public int available() throws IOException
		{
			if (contentLength >= 0)
			{
				return contentLength - location;
			}
			// In the case where we don't know the content length, return 0 once
			// and then the currently read size.
			if (!zeroReturnedOneTime)
			{
				zeroReturnedOneTime = true;
				return 0;
			}
			int avail = Math.max(getCurrentSize() - location, 0);
			return avail;
		}
	
		/* (non-Javadoc)
		 * @see java.io.InputStream#read(byte[], int, int)
		 */
		public int read(byte[] b, int offset, int length) throws IOException
		{
			if (b == null)
			{
				throw new NullPointerException();
			}
			else if (offset < 0 || offset > b.length || length < 0 || offset + length > b.length
					|| offset + length < 0)
			{
				throw new IndexOutOfBoundsException();
			}
	
			int actualLengthRead = getByteArray(location, length, b, offset);
			location += actualLengthRead;
			// Zero bytes for a non-empty request means end of stream.
			if (actualLengthRead == 0 && length > 0)
				return -1;
			return actualLengthRead;
		}
	
		/* (non-Javadoc)
		 * @see java.io.InputStream#markSupported()
		 */
		public boolean markSupported()
		{
			return true;
		}
	
		/* (non-Javadoc)
		 * @see java.io.InputStream#mark(int)
		 */
		public synchronized void mark(int readlimit)
		{
			// readlimit is ignored because all data stays in the buffer, so reset can go back any
			// distance.
			markedLocation = location;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.InputStream#reset()
		 */
		public synchronized void reset() throws IOException
		{
			location = markedLocation;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.InputStream#skip(long)
		 */
		public long skip(long n) throws IOException
		{
			// Clamps to contentLength. A resulting negative count returns 0 and leaves location
			// unchanged.
			if (location + n > contentLength)
			{
				n = contentLength - location;
			}
			if (n < 0)
			{
				return 0;
			}
			else
			{
				location = (int) (location + n);
				return n;
			}
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.ibm.mm.viewer.PDataAccessInterface#dispose()
	 */
	public void dispose()
	{
		String methodName = "dispose"; //$NON-NLS-1$
		try
		{
			// Releases only the buffer. The read thread is not stopped here.
			dataBuffer.dispose();
		}
		catch (IOException e)
		{
			ViewerLogger.logError(this, methodName, e);
		}
	}
}
