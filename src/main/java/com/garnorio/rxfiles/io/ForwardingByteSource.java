/*
 * Overrides ByteSource's opening, sizing, emptiness, slicing, reading and hashing methods so that
 * each call goes to whatever delegate() returns at that moment. Methods not overridden here keep
 * ByteSource's own implementation.
 */
package com.garnorio.rxfiles.io;

import com.google.common.base.Optional;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * A ByteSource that forwards to the source delegate() returns at each call.
 */
public abstract class ForwardingByteSource extends ByteSource {

	/**
	 * Called once for each forwarded call, so a subclass may hand out a different source each
	 * time. Returning null makes the forwarded call fail with a NullPointerException.
	 */
	protected abstract ByteSource delegate();

	@Override
	public InputStream openStream() throws IOException {
		return delegate().openStream();
	}

	@Override
	public InputStream openBufferedStream() throws IOException {
		return delegate().openBufferedStream();
	}

	@Override
	public Optional<Long> sizeIfKnown() {
		// Forwarding keeps the delegate's own knowledge of its size, where ByteSource's default
		// would report it as absent.
		return delegate().sizeIfKnown();
	}

	@Override
	public long size() throws IOException {
		return delegate().size();
	}

	@Override
	public boolean isEmpty() throws IOException {
		return delegate().isEmpty();
	}

	@Override
	public ByteSource slice(long offset, long length) {
		// The slice is taken from the delegate of this moment, so it does not follow later changes
		// in what delegate() returns.
		return delegate().slice(offset, length);
	}

	@Override
	public byte[] read() throws IOException {
		return delegate().read();
	}

	@Override
	public HashCode hash(HashFunction hashFunction) throws IOException {
		return delegate().hash(hashFunction);
	}
}
