/*
 * Collects written bytes in memory like ByteArrayOutputStream and offers the filled part, from
 * index 0 up to count, as a channel write, a seekable channel or an input stream. Each accessor is
 * synchronized, as the superclass's writes are, so it reads buf and count together.
 */
package com.garnorio.rxfiles.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;

public class HeapOutputStream extends ByteArrayOutputStream {

	public HeapOutputStream() {
	}

	public HeapOutputStream(int size) {
		super(size);
	}

	public synchronized void transferTo(WritableByteChannel c) throws IOException {
		c.write(ByteBuffer.wrap(buf, 0, count));
	}

	public synchronized SeekableByteChannel getChannel() {
		return new HeapChannel(buf, 0, count);
	}

	public synchronized InputStream getInputStream() {
		return new HeapInputStream(buf, 0, count);
	}
}
