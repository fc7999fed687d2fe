package com.ibm.ecm.aspera;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * InputStream over a file that may still be growing while it is read.
 * 
 * Array reads return 0 while no new bytes have been written yet (single-byte reads wait for
 * the next byte), and -1 once the expected total
 * size of the file has been read, so a reader does not wait forever for bytes that will never come.
 * 
 * The environment variable monitorStreamReads=true can be set to monitor all reads and print them
 * out at the end of a transfer.
 */

public class GrowingFileInputstream extends InputStream{
	/**
	 * Expected total length in bytes. Once rafPointer reaches it, every read returns -1, even if
	 * the file keeps growing past it.
	 */
	private final long size;
	private final RandomAccessFile raf;
	/**
	 * Offset of the next byte to read. It is refreshed from the file pointer after each read and
	 * compared with both size and the current file length.
	 */
	private long rafPointer = 0;
	private Date createdTime;
	
	//monitor read
	JSONArray reads;
	boolean monitorReads = false;
	long intervalBetweenReads= 0;
	long durations = 0;
	long lengths = 0;
	

	
	/**
	 * Opens the file read-only at once, so a missing file fails here with an IOException.
	 * filesize, not the file's current length, decides where the stream ends.
	 */
	public GrowingFileInputstream(final String filepath, final long filesize) throws IOException {
		super();
		size = filesize;
		raf = new RandomAccessFile(filepath, "r");
		createdTime = new Date();
		//check if environment variable to monitor reads is set
		String monitorStreamReads = System.getenv("monitorStreamReads");
		// reads is only created when monitoring is on, and every use of it below is behind
		// monitorReads.
		if (monitorStreamReads != null && monitorStreamReads.equalsIgnoreCase("true")) {
			monitorReads = true;
			reads = new JSONArray();
		} else {
			monitorReads = false;
		}
	}

	public Date getCreatedTime() {
		return createdTime;
	}
	
	@Override
	public int read() throws IOException {
		int read = 0;
		// Once the expected size is reached, the file length is no longer checked. Below that
		// size, a file that has not grown past the pointer is waited on until the next byte arrives.
		if (rafPointer >= size) {
			read = -1;
		} else {
			while (raf.length() <= rafPointer) {
				Thread.yield();
			}
			read = raf.read();
			rafPointer = raf.getFilePointer();
		}
		return read;
	}
	
		
	@Override
	public int read(byte[] b) throws IOException {
		int read = 0;
		if (rafPointer >= size) {
			read = -1;
		} else if (raf.length() > rafPointer){
			read = raf.read(b);
			rafPointer = raf.getFilePointer();
		}
		return read;
	}
	
	
	/**
	 * Reads up to len bytes into b. Returns -1 once the expected file size has been read
	 * (printing the read summary when monitoring is on) and 0 when no new bytes are available yet.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int read = 0;
		if (rafPointer >= size) {
			read = -1;
			if (monitorReads) {
				System.out.println("");
				System.out.println("");
				System.out.println("ASPERA GROWING STREAM: Read data --");
				for (int i = 0; i < reads.size(); i++) {
					JSONObject readData = (JSONObject) reads.get(i);
					System.out.println("Time: "+readData.get("time"));
					System.out.println("Size (bytes): "+readData.get("length"));
					System.out.println("Read length: "+readData.get("readLength"));
					System.out.println("Duration (ms): "+readData.get("duration"));
					System.out.println("");
					System.out.println("");
				}
				System.out.println("ASPERA GROWING STREAM READ SUMARY");
				System.out.println("Total durations: "+this.durations);
				System.out.println("Total interval: "+this.intervalBetweenReads);
				// The averages use integer division and guard the empty case. Intervals fall
				// between consecutive reads, so n reads give n-1 intervals; for example, 3 reads
				// with 40 ms of total interval average 20 ms.
				System.out.println("Average read duration (ms): "+(this.reads.isEmpty() ? 0 : this.durations / this.reads.size()));
				System.out.println("Average interval between reads (ms): "+(this.reads.size() > 1 ? this.intervalBetweenReads / (this.reads.size()-1) : 0));
				System.out.println("Total lengths requested: "+this.lengths);
				System.out.println("Average length: "+(this.reads.isEmpty() ? 0 : this.lengths / (this.reads.size())));
				System.out.println("Number of reads: "+reads.size());
			}
		} else if (raf.length() > rafPointer){
			if (monitorReads) {
				 String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:S").format(Calendar.getInstance().getTime());
				 long start = System.currentTimeMillis();
				 if (!reads.isEmpty()) {
					 JSONObject lastReadData = (JSONObject) reads.get(reads.size()-1);
					 // Measured from the end of the previous recorded read to the start of this
					 // one.
					 long interval = (start - (long)lastReadData.get("endTime"));
					 System.out.println("interval "+interval);
					 this.intervalBetweenReads += interval;
				 }
				 JSONObject jsonReadData = new JSONObject();
				 jsonReadData.put("time", timeStamp);
				 jsonReadData.put("length", len);
				 // start is taken before the record is built, so the duration covers this read
				 // plus the bookkeeping around it.
				 read = raf.read(b, off, len);
				 rafPointer = raf.getFilePointer();
				 jsonReadData.put("readLength", read);
				 if (read != len) {
					 System.out.println("Length and read not equal. Length: "+len+" read: "+read);
				 }
				 long end = System.currentTimeMillis();
				 jsonReadData.put("endTime", end);
				 long duration = end - start;
				 jsonReadData.put("duration", duration);
				 System.out.println("duration " +duration);
				 this.durations += duration;
				 // Sums the requested len, not the bytes actually read; the two differ when the
				 // file holds fewer bytes than were asked for.
				 this.lengths += (long)len;
				 reads.add(jsonReadData);
			} else {
				read = raf.read(b, off, len);
				 rafPointer = raf.getFilePointer();	
			}
		}
		return read;
	}

	@Override
	public int available() throws IOException {
		return (int) (raf.length()-rafPointer);
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		raf.close();
	}
}
