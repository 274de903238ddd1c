/*
 * Static helpers that read exact byte counts from NIO channels, skip within a seekable channel,
 * and expose a byte range of a seekable channel as its own channel. The read loops call read again
 * because one channel read may fill only part of the buffer, and they stop when read returns -1 at
 * end of stream.
 */
package com.garnorio.rxfiles.io;

import com.google.common.primitives.Ints;
import com.google.common.primitives.UnsignedBytes;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

public final class MoreChannels {

	/** Never constructed */
	private MoreChannels() {
	}

	public static void readFully(ReadableByteChannel c, byte[] buf) throws IOException {
		readFully(c, buf, 0, buf.length);
	}

	public static void readFully(ReadableByteChannel c, byte[] buf, int off, int len)
			throws IOException {
		ByteBuffer wrap = ByteBuffer.wrap(buf, off, len);
		while (wrap.hasRemaining()) {
			if (c.read(wrap) == -1) {
				// Bytes that did arrive stay in buf; the caller only learns that the range was not
				// filled.
				throw new EOFException();
			}
		}
	}

	public static long skipBytes(SeekableByteChannel c, long n) throws IOException {
		if (n > 0) {
			long p = c.position();
			// Clamping to size stops a skip at the end, and the return is the distance actually
			// moved: position 90, size 100 and n 30 give 10.
			return c.position(Math.min(p + n, c.size())).position() - p;
		}
		return 0;
	}

	public static byte readByte(ReadableByteChannel c) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(1);
		while (bb.hasRemaining()) {
			if (c.read(bb) == -1) {
				return -1;
			}
		}
		return bb.get(0);
	}

	public static int readInt(ReadableByteChannel c) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES);
		while (bb.hasRemaining()) {
			if (c.read(bb) == -1) {
				return -1;
			}
		}
		// getInt uses ByteBuffer's default big-endian order, so the bytes 00 00 01 02 give 258.
		return bb.getInt(0);
	}

	public static int read(ReadableByteChannel c) throws IOException {
		// Not through readByte, whose -1 at end of stream reads the same as the byte 0xff.
		ByteBuffer bb = ByteBuffer.allocate(1);
		while (bb.hasRemaining()) {
			if (c.read(bb) == -1) {
				return -1;
			}
		}
		return UnsignedBytes.toInt(bb.get(0));
	}

	/**
	 * The slice maps its position p to offset + p in c and shares c's position, so moving either
	 * one moves both, and closing the slice closes c.
	 */
	public static SeekableByteChannel slice(SeekableByteChannel c, final long offset,
			final long length) {
		return new SeekableByteChannel() {
			// Starts at the requested length and is lowered only when truncate is asked for a size
			// within it.
			private long len = length;

			@Override
			public boolean isOpen() {
				return c.isOpen();
			}

			@Override
			public void close() throws IOException {
				c.close();
			}

			@Override
			public int write(ByteBuffer src) throws IOException {
				// A position before the slice start is first moved up to offset, so writes never
				// land ahead of the slice.
				if (c.position() < offset) {
					c.position(offset);
				}
				int limit = Math.min(src.remaining(), remaining());
				int written = c.write((ByteBuffer) src.slice().limit(limit));
				src.position(src.position() + written);
				return written;
			}

			@Override
			public SeekableByteChannel truncate(long size) throws IOException {
				if (size > length) {
					c.truncate(size + offset);
				} else {
					len = size;
				}
				return this;
			}

			private int remaining() throws IOException {
				// Bytes from c's current position to the slice end, saturated to the int range so
				// a slice longer than 2 GiB still compares with a buffer's remaining count.
				return Ints.saturatedCast(offset + len - c.position());
			}

			@Override
			public long size() throws IOException {
				// Never larger than what the underlying channel holds past offset, even when length is.
				return Math.min(len, Math.max(0, c.size() - offset));
			}

			@Override
			public int read(ByteBuffer dst) throws IOException {
				if (c.position() < offset) {
					c.position(offset);
				}
				int limit = Math.min(dst.remaining(), remaining());
				if (limit <= 0) {
					// At or past the slice end, a dst with room gets end of stream, while an empty
					// dst gets 0.
					return dst.hasRemaining() ? -1 : 0;
				}
				// Reading into a limited view of dst keeps c from filling past the slice end; the
				// view has its own position, so dst's is advanced by hand.
				int read = c.read((ByteBuffer) dst.slice().limit(limit));
				dst.position(dst.position() + Math.max(read, 0));
				return read;
			}

			@Override
			public SeekableByteChannel position(long newPosition) throws IOException {
				c.position(offset + newPosition);
				return this;
			}

			@Override
			public long position() throws IOException {
				return c.position() - offset;
			}
		};
	}
}
