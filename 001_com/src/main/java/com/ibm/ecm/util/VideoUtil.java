/*
 * Reads a byte range from an HTTP request, sets the streaming response headers for it and copies
 * the matching slice of a content stream to the servlet output. getRequestContentRange parses the
 * Range header, or a URL-decoded Range parameter, into a ContentRange. setStreamingVideoHeaders
 * clamps that range against the content length and, for audio/ and video/ types, marks the
 * response as 206 partial content. writeContent then skips the start offset and copies
 * getResponseLength bytes. ContentRange's getEnd rewrites its end field, so calling toString or
 * getEnd before getResponseLength can change the length that is returned.
 */
package com.ibm.ecm.util;

import com.filenet.api.util.ExtendedInputStream;
import com.ibm.ecm.serviceability.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VideoUtil {
		
	static final String MPD_MIMETYPE = "application/dash+xml";
	/**
	 * Matches the first "start-end" pair, an optional end or "*", plus an optional "/size". For
	 * example "bytes=100-199" gives start 100, end 199 and no size, and "bytes 0-99/1000" also
	 * gives size 1000.
	 */
	private static final Pattern RANGE_PATTERN = Pattern.compile("(((?<start>\\d+)-(?<end>\\d+)?)|\\*)(?:/(?<size>\\d+))?");
	/**
	 * Uses find, so only the prefix counts: "video/webm" and "audio/mpeg" match, while
	 * "application/dash+xml" does not.
	 */
	protected final static Pattern MIME_PATTERN = Pattern.compile("^(?:audio|video)/");
	private final static String [] STREAMING_TYPES = new String[] {"video/mp4", "video/x-m4v", "video/webm", "video/quicktime", "audio/mpeg", "audio/mp4", "audio/x-m4a", "audio/x-m4b"};
	
	public static String [] getStreamingTypes()
	{
		return STREAMING_TYPES;
	}
	
	/**
	 * A null string gives 0. Non-numeric text throws NumberFormatException from Integer.valueOf.
	 */
	public static int toInt(String str)
	{
		return Optional.ofNullable(str).map(Integer::valueOf).orElse(0);
	}
	
	/**
	 * Like toInt, for the byte positions of a range, which pass 2147483647 in content over 2 GB.
	 */
	public static long toLong(String str)
	{
		return Optional.ofNullable(str).map(Long::valueOf).orElse(0L);
	}
	
	/**
	 * Groups that did not take part, such as the end in "500-", come back null and become 0
	 * through toLong. Text with no match at all, including "", gives an all-zero range.
	 */
	private static ContentRange parseContentRange(String range)
	{
		Matcher matcher = RANGE_PATTERN.matcher(range);
		if(matcher.find())
		{
			return new ContentRange(
					toLong(matcher.group("start")), 
					toLong(matcher.group("end")), 
					toLong(matcher.group("size")));
		}
		else
		{
			return new ContentRange(0, 0, 0);
		}
	}
	
	/**
	 * The raw header takes priority. Only the parameter fallback is URL-decoded, and a decode
	 * failure there becomes "", which parses to 0-0/0.
	 */
	public static ContentRange getRequestContentRange(HttpServletRequest request) {
		final String methodName = "getRequestContentRange";
		Optional<String> range =  Optional.ofNullable(request.getHeader("Range"));
		Logger.logDebug(VideoUtil.class, methodName, request, "Range from header: " + range.orElse("(No range header found)"));
		if(!range.isPresent()){ // Fall back to the range passed as a request parameter
			range = Optional.ofNullable(request.getParameter("Range")).map(param -> 
			{
				try {
					return URLDecoder.decode(param, "UTF-8");
				} catch (UnsupportedEncodingException | NullPointerException e) {
					return "";
				}
			});
			Logger.logDebug(VideoUtil.class, methodName, request, "Range from request parameters: " + range.orElse("(No range param found)"));
			}
		return parseContentRange(range.orElse(""));
	}
	
	/**
	 * Sets HTTP streaming headers for video, audio and MPD files
	 * @param request
	 * @param response
	 * @param range
	 * @param fileName
	 */
	public static void setStreamingVideoHeaders(HttpServletRequest request,
			HttpServletResponse response, ContentRange range, String fileName) {
		
		final String methodName = "setStreamingVideoHeaders";
		
		// This header is set before the MPD check, so manifest responses get it too.
		response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, fileName));
				
		// The fileName must not be null. Names ending in "mpd" get the DASH content type and no
		// range headers at all.
		if(fileName.trim().toLowerCase().endsWith("mpd"))
		{
			// Set content type to MPD and abort streaming headers
			response.setContentType(MPD_MIMETYPE);
			return;
		}
		
		// A content length of 0 or less skips all range handling, and the response keeps whatever
		// status it already had.
		if(range.getContentLength() > 0)
		{
			if (range.end >= range.getContentLength())
			{
				range.setEnd(range.getContentLength() - 1); 
			}

			// A start equal to the length passes this check. Only a larger start is rejected.
			if(range.getStart() > range.getContentLength())
			{
				Logger.logDebug(VideoUtil.class, methodName, request, String.format("Start byte (%d) was larger than the file length (%d).", range.getEnd(), range.getContentLength()));
				throw new IllegalArgumentException("Start byte was larger than the file length.");
			}
			
			// toString calls getEnd, which turns an open end into length-1 before
			// getResponseLength reads the end field. With length 1000 and "bytes=0-": end 0
			// becomes 999, the header is "bytes 0-999/1000", and the response length is 1000.
			response.setHeader("Content-Range", range.toString());

			// The content type must already be set on the response before this call.
			final Matcher matcher = MIME_PATTERN.matcher(response.getContentType());
			
			if(matcher.find())
			{
				response.setHeader("Accept-Ranges", "bytes");
				response.setContentLengthLong(range.getResponseLength());
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			}
		}
	}
	
	/**
	 * Write binary stream to response object
	 * @param response
	 * @param stream
	 * @throws IOException
	 */
	public static void writeStream(HttpServletResponse response, InputStream stream) throws IOException  {

		final String methodName = "writeStream";
		
		OutputStream os = response.getOutputStream();
				
		writeStream(stream, os);
		
		if(stream != null)
			stream.close();
		
		if(os != null)
			os.close();
		
	}
	
	/**
	 * Closing the try-with-resources channels also closes the wrapped input and output streams.
	 */
	private static void writeStream(InputStream input, OutputStream output) throws IOException {
	    final int DEFAULT_BUFFER_SIZE = 10 * 1024; // 10KB.
	    try (
	        ReadableByteChannel in = Channels.newChannel(input);
	        WritableByteChannel out = Channels.newChannel(output);
	    ) {
	        ByteBuffer buffer = ByteBuffer.allocateDirect(DEFAULT_BUFFER_SIZE);
	 
	        while (in.read(buffer) != -1) {
	            buffer.flip();
	            // A channel made from an OutputStream writes the whole remaining buffer in one
	            // call, so clear afterwards loses no bytes.
	            out.write(buffer);
	            buffer.clear();
	        }
	    }
	}

	/**
	 * Copies at most requestedLength bytes. A length of 0 or less copies nothing, but the input is
	 * still closed and the output still flushed. The output is flushed but not closed.
	 */
	@SuppressWarnings("resource")
	public static void writeStream(ExtendedInputStream in,
			OutputStream out, long requestedLength, Object loggingObject, ServletRequest request) throws IOException {
		
		final String methodName = "copyStreamExt";
		
		Logger.logEntry(loggingObject, methodName, request, "Ready to stream video.");
		
		final int BUFFER_SIZE = 65536; // 64 Kilobytes
		byte[] buffer = new byte[BUFFER_SIZE];
		long totalBytes = requestedLength;
		try {
		while(totalBytes > 0)

		{
			// This trick allows us to return the correct number of bytes when requestedLength is less than BUFFER_SIZE.
			if(totalBytes < BUFFER_SIZE)
				buffer = new byte[(int) totalBytes];
			
			// When less than 64 KB is still owed, the buffer is reallocated to exactly that size,
			// so reads never go past the limit. For example, with 70000 requested, a full first
			// read leaves 4464 and the next buffer holds 4464 bytes.
			int bytesRead = in.read(buffer);
			
			if(bytesRead == -1)
			{
				break;
			}
			
			out.write(buffer, 0, bytesRead);
			
			totalBytes -= bytesRead;
		}
		} finally {
		// The input is closed even when a read or write throws. The flush below runs only when no
		// exception was thrown.
		if(in != null)
			in.close();
		}
		
		out.flush();
	}

	/**
	 * Reads are not seeked: the first getStart bytes are read and discarded, then
	 * getResponseLength bytes are copied. A length of -1 never counts down to 0, so it copies
	 * until end of stream.
	 */
	@SuppressWarnings("resource")
	public static void writeContent(HttpServletRequest request,
			HttpServletResponse response, InputStream is, ContentRange range) throws IOException {
		final String methodName = "writeContent";
		final int DEFAULT_BUFFER_SIZE = 64 * 1024; // 64 Kilobytes
		
		long startByte = range.getStart();
		long totalBytes = range.getResponseLength();
		OutputStream os = null;
		ReadableByteChannel in = null;
		WritableByteChannel out = null;
		try {
			os = response.getOutputStream();
			in = Channels.newChannel(is);
			out = Channels.newChannel(os);
			ByteBuffer buffer = ByteBuffer.allocateDirect(DEFAULT_BUFFER_SIZE);
			ByteBuffer bufferTemp = buffer;

			// if start byte >0, start to read and dump the data that we don't
			// care.
			if (startByte > 0) {

				Logger.logDebug(VideoUtil.class, methodName, request,
						"Range is bigger than 0, start read and dump data: "
								+ startByte);

				while (startByte > 0) {
					// The last skip read is cut to the exact remainder. For example, with
					// startByte 100000, one 64 KB read leaves 34464, and a buffer of that size
					// reads the rest.
					if (startByte < DEFAULT_BUFFER_SIZE) {
						bufferTemp = ByteBuffer.allocateDirect((int) startByte);
					}
					if (in.read(bufferTemp) == -1) {
						break;
					}
					long readCount = bufferTemp.position();

					startByte = startByte - readCount;
					bufferTemp.clear();
				}
				// startByte transition completed
			} 

			// A response shorter than the buffer gets a buffer of exactly that size, so the first
			// read cannot overshoot. For example, 1000 bytes gives a 1000-byte buffer.
			if (totalBytes > 0 && totalBytes < DEFAULT_BUFFER_SIZE) {
				buffer = ByteBuffer.allocateDirect((int) (totalBytes));
			}
			// read and write to respond
			while (totalBytes != 0 && (in.read(buffer) > -1 || buffer.position() > 0)) {
				// The loop keeps going after EOF while the buffer still holds bytes. compact keeps
				// any unwritten tail for the next pass, and totalBytes drops by the bytes counted
				// before flip.
				totalBytes -= buffer.position();
				buffer.flip();
				out.write(buffer);
				buffer.compact();
				if (totalBytes > 0 && totalBytes < DEFAULT_BUFFER_SIZE) {
					buffer = ByteBuffer.allocateDirect((int) (totalBytes));
				}
			}
		} catch (Exception e) {
			// Exceptions stop here after a debug log. The method returns normally, and the finally
			// block still closes the channels and the output stream.
			Logger.logDebug(VideoUtil.class, methodName, request,
					"startByte transition error. ");
		} finally {
			if (out != null) {
				out.close();
			}

			if (in != null) {
				in.close();
			}

			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * Precedence is Dash, then RepresentationId, then Video (only when parts > 2), then Sound,
	 * then the parts count. With parts 4: RepresentationId 1 gives 2, 2 gives 3, 3 gives 2, and 0
	 * gives -1.
	 */
	public static int getStreamElement(HttpServletRequest request, int parts)
	{
		String dash = request.getParameter("Dash");
		String video = request.getParameter("Video");
		String sound = request.getParameter("Sound");
		String rid = request.getParameter("RepresentationId");
		
		if(dash != null)
		{
			return 1;
		}
		// RepresentationId is shifted by 2 when it lies within the first parts-2 streams.
		if(rid != null)
		{
			int id = toInt(rid);
			if(id > 0 && id <= parts-2)
			{
				id += 2;
			}
			return id-1;
		}
		if(video != null && parts > 2)
		{
			return 2;
		}
		if(sound != null)
		{
			return 3;
		}
		// If we found no field but we have exactly 2 streams, return 1
		if(parts == 2)
		{
			return 1;
		}
		// Otherwise default to the first stream
		return 0;
	}
			
	/**
	 * Holds byte offsets, both ends inclusive. An end of 0 means "open", and it is resolved lazily
	 * to contentLength-1.
	 */
	public static class ContentRange
	{
		private long start;		//!< Beginning index of the range.
		private long end;		//!< End index of the range.
		private long contentLength; //!< Length of the file
		
		public ContentRange(long start, long end, long contentLength)
		{
			this.start = start;
			this.end = end;
			this.contentLength = contentLength;
		}
		
		public long getStart()
		{
			return start;
		}
		
		public long getEnd()
		{
			// This getter writes the field as well as reading it. With contentLength 1000, an end
			// of 0 or 1000 becomes 999. With contentLength 0 it becomes -1.
			if(this.end == 0 || this.end == this.contentLength)
			{
				this.end = this.contentLength - 1;
			}
			return end;
		}
		
		public long getContentLength()
		{
			return contentLength;
		}

		/**
		 * @return Number of bytes that should be returned in the response.
		 */
		public long getResponseLength() {
			// Reads the end field directly, so the result depends on whether getEnd or setEnd has
			// already run. For example, 100-199 gives 100, start 200 with end 0 gives
			// contentLength-200, and 0-0 gives -1.
			if(end > 0)
			{
				return end - start + 1;
			}
			else if(start > 0)
			{
				return contentLength - start;
			}
			else
			{
				return -1;
			}
		}
		
		/**
		 * Explicitly set End variable
		 * @param end
		 */
		public void setEnd(long end)
		{
			// Clamps to the last byte. With length 1000, setEnd(5000) stores 999.
			if (end >= this.contentLength)
				end = this.contentLength - 1;
			
			this.end = end;
		}
		
		public void setContentLength(long val)
		{
			this.contentLength = val;
		}
		
		@Override
		public String toString()
		{
			// Goes through getEnd, so formatting resolves an open end and stores the result. For
			// example, start 100, end 0 and length 1000 give "bytes 100-999/1000".
			return String.format("bytes %d-%d/%d", start, getEnd(), contentLength);
		}
	}
}
