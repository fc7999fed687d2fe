// Stand-in for the qtfaststart library (net.ypresto.qtfaststart), which only JCenter/JitPack served: moves
// the 'moov' box of an MP4/QuickTime file in front of the media data so that playback can start while
// the file is still downloading, and shifts the chunk offsets in the 'stco'/'co64' tables to match.
package net.ypresto.qtfaststart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class QtFastStart {

	public static class MalformedFileException extends Exception {
		private static final long serialVersionUID = 1L;

		public MalformedFileException(String message) {
			super(message);
		}
	}

	public static class UnsupportedFileException extends Exception {
		private static final long serialVersionUID = 1L;

		public UnsupportedFileException(String message) {
			super(message);
		}
	}

	private QtFastStart() {
	}

	/**
	 * Writes in to out with the moov box placed before the first mdat box.
	 *
	 * @return false, and out is not written, when moov already comes before the media data (or the
	 *         file has no media data)
	 */
	public static boolean fastStart(File in, File out) throws IOException, MalformedFileException, UnsupportedFileException {
		RandomAccessFile file = new RandomAccessFile(in, "r");
		try {
			FileChannel channel = file.getChannel();
			long length = channel.size();
			long moovPos = -1, moovSize = 0, mdatPos = -1;
			long pos = 0;
			ByteBuffer header = ByteBuffer.allocate(16);
			while (pos < length) {
				if (length - pos < 8)
					throw new MalformedFileException("Truncated box header at " + pos);
				header.clear();
				header.limit(8);
				readFully(channel, header, pos);
				long size = header.getInt(0) & 0xFFFFFFFFL;
				String type = type(header.array(), 4);
				int headerSize = 8;
				if (size == 1) {
					if (length - pos < 16)
						throw new MalformedFileException("Truncated box header at " + pos);
					header.limit(16);
					header.position(8);
					readFully(channel, header, pos + 8);
					size = header.getLong(8);
					headerSize = 16;
				} else if (size == 0) {
					size = length - pos;
				}
				if (size < headerSize || size > length - pos)
					throw new MalformedFileException("Bad size of box '" + type + "' at " + pos);
				if (type.equals("moov") && moovPos < 0) {
					moovPos = pos;
					moovSize = size;
				} else if (type.equals("mdat") && mdatPos < 0) {
					mdatPos = pos;
				}
				pos += size;
			}
			if (moovPos < 0)
				throw new MalformedFileException("The file has no moov box");
			if (mdatPos < 0 || moovPos < mdatPos)
				return false;
			if (moovSize > Integer.MAX_VALUE)
				throw new UnsupportedFileException("The moov box is too large");

			ByteBuffer moov = ByteBuffer.allocate((int) moovSize);
			readFully(channel, moov, moovPos);
			// data between the first mdat and the old moov position moves back by the moov size
			shiftChunkOffsets(moov, 0, (int) moovSize, mdatPos, moovPos, moovSize);

			FileOutputStream output = new FileOutputStream(out);
			try {
				FileChannel target = output.getChannel();
				copy(channel, 0, mdatPos, target);
				moov.rewind();
				while (moov.hasRemaining())
					target.write(moov);
				copy(channel, mdatPos, moovPos - mdatPos, target);
				copy(channel, moovPos + moovSize, length - moovPos - moovSize, target);
			} finally {
				output.close();
			}
			return true;
		} finally {
			file.close();
		}
	}

	/** Walks the boxes in buf[start, end) and shifts the chunk offsets that point into [from, to). */
	private static void shiftChunkOffsets(ByteBuffer buf, int start, int end, long from, long to, long delta)
			throws MalformedFileException, UnsupportedFileException {
		int pos = start;
		while (pos + 8 <= end) {
			long size = buf.getInt(pos) & 0xFFFFFFFFL;
			String type = type(buf.array(), pos + 4);
			int headerSize = 8;
			if (size == 1) {
				if (pos + 16 > end)
					throw new MalformedFileException("Truncated box header in moov");
				size = buf.getLong(pos + 8);
				headerSize = 16;
			} else if (size == 0) {
				size = end - pos;
			}
			if (size < headerSize || size > end - pos)
				throw new MalformedFileException("Bad size of box '" + type + "' in moov");
			int boxEnd = (int) (pos + size);
			if (type.equals("moov") || type.equals("trak") || type.equals("mdia") || type.equals("minf") || type.equals("stbl")) {
				shiftChunkOffsets(buf, pos + headerSize, boxEnd, from, to, delta);
			} else if (type.equals("cmov")) {
				throw new UnsupportedFileException("Compressed moov boxes are not supported");
			} else if (type.equals("stco") || type.equals("co64")) {
				boolean wide = type.equals("co64");
				int entryPos = pos + headerSize + 8; // version/flags, entry count
				if (entryPos > boxEnd)
					throw new MalformedFileException("Truncated " + type + " box");
				long count = buf.getInt(entryPos - 4) & 0xFFFFFFFFL;
				if (count * (wide ? 8 : 4) > boxEnd - entryPos)
					throw new MalformedFileException("Truncated " + type + " box");
				for (long i = 0; i < count; i++) {
					if (wide) {
						long offset = buf.getLong(entryPos);
						if (offset >= from && offset < to)
							buf.putLong(entryPos, offset + delta);
						entryPos += 8;
					} else {
						long offset = buf.getInt(entryPos) & 0xFFFFFFFFL;
						if (offset >= from && offset < to) {
							offset += delta;
							if (offset > 0xFFFFFFFFL)
								throw new UnsupportedFileException("A chunk offset would not fit the stco box");
							buf.putInt(entryPos, (int) offset);
						}
						entryPos += 4;
					}
				}
			}
			pos = boxEnd;
		}
	}

	private static String type(byte[] bytes, int offset) {
		return new String(bytes, offset, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	private static void readFully(FileChannel channel, ByteBuffer buf, long pos) throws IOException, MalformedFileException {
		while (buf.hasRemaining()) {
			int n = channel.read(buf, pos);
			if (n < 0)
				throw new MalformedFileException("Unexpected end of file");
			pos += n;
		}
	}

	private static void copy(FileChannel source, long pos, long count, FileChannel target) throws IOException {
		while (count > 0) {
			long n = source.transferTo(pos, count, target);
			if (n <= 0)
				throw new IOException("Copy stalled at " + pos);
			pos += n;
			count -= n;
		}
	}
}
