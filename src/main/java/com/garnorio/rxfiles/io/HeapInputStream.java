package com.garnorio.rxfiles.io;

import java.io.ByteArrayInputStream;

/**
 * Reads a range of a heap buffer without copying it. Supports mark and reset.
 */
public class HeapInputStream extends ByteArrayInputStream {

	public HeapInputStream(byte[] buf, int off, int len) {
		super(buf, off, len);
	}
}
