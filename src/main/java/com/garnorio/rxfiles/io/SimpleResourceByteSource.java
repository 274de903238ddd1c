package com.garnorio.rxfiles.io;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;

/**
 * A ResourceByteSource over any ByteSource. A source with no channel of its own is read into
 * memory for each openChannel.
 */
public class SimpleResourceByteSource extends ResourceByteSource {
	private final ByteSource delegate;

	protected SimpleResourceByteSource(ByteSource delegate) {
		this.delegate = checkNotNull(delegate);
	}

	@Override
	public InputStream openStream() throws IOException {
		return delegate.openStream();
	}

	@Override
	public SeekableByteChannel openChannel() throws IOException {
		HeapOutputStream out = new HeapOutputStream();
		delegate.copyTo(out);
		return out.getChannel();
	}

	@Override
	public long size() throws IOException {
		return delegate.size();
	}
}
