/*
 * A ByteSource that can also open a seekable channel, memoizes hashes per hash function, serves
 * slices that read lazily from the parent source, and keeps an optional in-memory copy of the
 * first bytes. openHead fills that copy by reading through openStream, and head returns only what
 * an earlier openHead or resetHeadBuffer stored, or an empty stream.
 */
package com.garnorio.rxfiles.io;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Throwables.propagate;
import static com.google.common.base.Throwables.propagateIfPossible;
import static com.google.common.io.ByteStreams.skipFully;
import static java.lang.Math.min;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

public abstract class ResourceByteSource extends ByteSource {

	/**
	 * Passes on at most limit bytes and drops the rest without error, so copying a longer stream
	 * into it still completes.
	 */
	private static class LimitOutputStream extends FilterOutputStream {
		private int remaining;

		public LimitOutputStream(OutputStream out, int limit) {
			super(out);
			this.remaining = limit;
		}

		@Override
		public void write(int b) throws IOException {
			// The post-decrement lets exactly limit single-byte writes through: with limit 2 the
			// first two bytes pass and the third is dropped.
			if (remaining-- > 0) {
				out.write(b);
			}
		}

		@Override
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		@Override
		public void write(byte b[], int off, int len) throws IOException {
			if (remaining > 0) {
				int toWrite = Math.min(remaining, len);
				out.write(b, off, toWrite);
				remaining -= toWrite;
			}
		}
	}

	/**
	 * An object that already is a ResourceByteSource is returned as is rather than wrapped again.
	 */
	public static ResourceByteSource create(ByteSource bytes) {
		if (bytes instanceof ResourceByteSource) {
			return (ResourceByteSource) bytes;
		}
		return new SimpleResourceByteSource(bytes);
	}

	public static ResourceByteSource create(Path path) {
		return create(PathByteSource.create(path));
	}

	/**
	 * An inner class, so each slice reads through the enclosing source it was taken from.
	 */
	private class SlicedResourceByteSource extends ResourceByteSource {
		private final long offset;
		private final long length;

		private SlicedResourceByteSource(long offset, long length) {
			checkArgument(offset >= 0 && length >= 0);
			this.offset = offset;
			this.length = length;
		}

		@Override
		public SeekableByteChannel openChannel() throws IOException {
			return MoreChannels.slice(ResourceByteSource.this.openChannel(), offset, length);
		}

		@Override
		public InputStream openStream() throws IOException {
			return sliceStream(ResourceByteSource.this.openStream());
		}

		@Override
		public InputStream openBufferedStream() throws IOException {
			return sliceStream(ResourceByteSource.this.openBufferedStream());
		}

		private InputStream sliceStream(InputStream in) throws IOException {
			if (offset > 0) {
				try {
					// On failure the stream is closed here, because the caller never receives it
					// and could not close it.
					skipFully(in, offset);
				} catch (IOException | RuntimeException e) {
					in.close();
					throw e;
				}
			}
			return ByteStreams.limit(in, length);
		}

		@Override
		public ResourceByteSource slice(long offset, long length) {
			checkArgument(offset >= 0 && length >= 0);
			// A slice of a slice folds into one slice of the parent: with offset 10 and length 50,
			// slice(5, 100) gives parent offset 15 and length min(100, 45) = 45.
			return ResourceByteSource.this.slice(this.offset + offset, min(length, this.length - offset));
		}

		@Override
		public boolean isEmpty() throws IOException {
			// A zero length answers at once without touching the parent.
			return length == 0 || super.isEmpty();
		}
	}

	private HeapOutputStream head;

	protected ResourceByteSource() {

	}

	public abstract SeekableByteChannel openChannel() throws IOException;

	@Override
	public InputStream openBufferedStream() throws IOException {
		InputStream in = openStream();
		// BufferedInputStream and ByteArrayInputStream already buffer or read from an array, so
		// they are returned unwrapped, and HeapInputStream is handled the same way.
		if (in instanceof BufferedInputStream || in instanceof HeapInputStream
				|| in instanceof ByteArrayInputStream) {
			return in;
		}
		return new BufferedInputStream(in);
	}

	/**
	 * Holds one HashCode per hash function for the life of this object, so the content is read
	 * only on the first request for each function.
	 */
	private final LoadingCache<HashFunction, HashCode> hashCache =
			CacheBuilder.newBuilder().build(new CacheLoader<HashFunction, HashCode>() {
				@Override
				public HashCode load(HashFunction hashFunction) throws IOException {
					return ResourceByteSource.super.hash(hashFunction);
				}
			});

	@Override
	public HashCode hash(HashFunction hashFunction) throws IOException {
		try {
			return hashCache.get(hashFunction);
		} catch (ExecutionException e) {
			// An IOException cause is rethrown as is; runtime exceptions and errors pass through,
			// and any other checked cause is wrapped in a RuntimeException.
			propagateIfPossible(e.getCause(), IOException.class);
			throw propagate(e.getCause());
		}
	}

	@Override
	public long size() throws IOException {
		try (SeekableByteChannel channel = openChannel()) {
			return channel.size();
		}
	}

	@Override
	public ResourceByteSource slice(long offset, long length) {
		return new SlicedResourceByteSource(offset, length);
	}

	/**
	 * Seeds the cache so that a hash known from elsewhere is returned later without reading the
	 * content.
	 */
	public void precomputeHash(HashFunction hashFunction, HashCode hash) {
		hashCache.put(hashFunction, hash);
	}

	/**
	 * Every read reports end of stream, and mark and reset do nothing, which holds because there
	 * is never data to replay.
	 */
	private static InputStream EMPTY_INPUT_STREAM = new InputStream() {

		@Override
		public int read() {
			return -1;
		}

		@Override
		public int read(byte[] b) {
			return -1;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			return -1;
		}

		@Override
		public void mark(int readlimit) {
		}

		@Override
		public void reset() throws IOException {
		}

		@Override
		public boolean markSupported() {
			return true;
		}

	};

	public InputStream head() {
		return head == null ? EMPTY_INPUT_STREAM : head.getInputStream();
	}

	public InputStream openHead(int capacity) {
		// The source is read again only when no head exists or the stored head is shorter than
		// capacity; a 100-byte head meets capacity 64 and is returned whole.
		if (head == null || head.size() < capacity) {
			try (InputStream in = openStream()) {
				ByteStreams.copy(ByteStreams.limit(in, capacity),
						resetHeadBuffer(capacity));
			} catch (IOException e) {
				// A failed read discards the partly filled head, so later head calls return the
				// empty stream.
				head = null;
				return EMPTY_INPUT_STREAM;
			}
		}
		return head.getInputStream();
	}

	public OutputStream resetHeadBuffer(int capacity) {
		// The old head is replaced before any bytes arrive, so it reflects only the latest fill.
		head = new HeapOutputStream(capacity);
		return new LimitOutputStream(head, capacity);
	}
}
