/*
 * Each openStream or openChannel opens the file anew through Files, so changes between opens are
 * seen, and a missing file fails at open time rather than at create.
 */
package com.garnorio.rxfiles.io;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The content of a file, read again on every open.
 */
public final class PathByteSource extends ResourceByteSource {
	private final Path path;

	private PathByteSource(Path path) {
		this.path = checkNotNull(path);
	}

	public static PathByteSource create(Path path) {
		return new PathByteSource(path);
	}

	@Override
	public InputStream openStream() throws IOException {
		return Files.newInputStream(path);
	}

	@Override
	public SeekableByteChannel openChannel() throws IOException {
		// With no options, Files.newByteChannel opens the file for reading only.
		return Files.newByteChannel(path);
	}
}
