/*
 * Serves reads from the range off to off+len of the caller's array, through a position that starts
 * at 0 and is counted from off. The array is kept rather than copied, so later changes to it show
 * up in reads. Writes and truncation throw NonWritableChannelException. The read and position
 * methods are synchronized, so the position moves as one step, and the volatile open flag lets a
 * close on another thread be seen.
 */
package com.garnorio.rxfiles.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * A read-only channel over a range of a heap buffer, without copying it. Positions are relative to
 * the start of the range.
 */
public class HeapChannel implements SeekableByteChannel {
	private final byte[] buf;
	private final int off;
	private final int len;
	private long position;
	private volatile boolean open = true;

	public HeapChannel(byte[] buf, int off, int len) {
		this.buf = buf;
		this.off = off;
		this.len = len;
	}

	private void ensureOpen() throws ClosedChannelException {
		if (!open) {
			throw new ClosedChannelException();
		}
	}

	@Override
	public synchronized int read(ByteBuffer dst) throws IOException {
		ensureOpen();
		// position(long) accepts values past the end, and such a position reads as end of stream.
		if (position >= len) {
			return -1;
		}
		// For example, with len 10, position 7 and 5 bytes free in dst, n = min(5, 3) = 3, copied
		// from buf[off+7]. The int cast is exact because position < len here.
		int n = (int) Math.min(dst.remaining(), len - position);
		dst.put(buf, off + (int) position, n);
		position += n;
		return n;
	}

	@Override
	public int write(ByteBuffer src) {
		throw new NonWritableChannelException();
	}

	@Override
	public synchronized long position() throws IOException {
		ensureOpen();
		return position;
	}

	@Override
	public synchronized SeekableByteChannel position(long newPosition) throws IOException {
		ensureOpen();
		if (newPosition < 0) {
			throw new IllegalArgumentException("negative position: " + newPosition);
		}
		position = newPosition;
		return this;
	}

	@Override
	public long size() throws IOException {
		ensureOpen();
		return len;
	}

	@Override
	public SeekableByteChannel truncate(long size) {
		throw new NonWritableChannelException();
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() {
		// Closing again has no further effect. Afterwards read, position and size throw
		// ClosedChannelException.
		open = false;
	}
}
