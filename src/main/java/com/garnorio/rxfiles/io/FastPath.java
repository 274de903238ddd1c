package com.garnorio.rxfiles.io;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * A path that computes its URI and real path once and keeps the basic attributes read with default
 * link options, so repeated lookups do not go back to the file system.
 */
public final class FastPath {
	private final Path path;
	private volatile URI uri;
	private volatile Path realPath;
	private volatile BasicFileAttributes basicAttributes;

	private FastPath(Path path) {
		this.path = checkNotNull(path);
	}

	public static FastPath asFastPath(Path path) {
		return new FastPath(path);
	}

	public URI toUri() {
		if (uri == null) {
			uri = path.toUri();
		}
		return uri;
	}

	/**
	 * Falls back to the absolute, normalized path when the real path cannot be resolved (for
	 * example a dangling link), so a later open reports the failure.
	 */
	public Path getRealPath() {
		if (realPath == null) {
			try {
				realPath = path.toRealPath();
			} catch (IOException e) {
				realPath = path.toAbsolutePath().normalize();
			}
		}
		return realPath;
	}

	public <A extends BasicFileAttributes> A readAttributes(Class<A> type, LinkOption... options)
			throws IOException {
		if (type == BasicFileAttributes.class && options.length == 0) {
			if (basicAttributes == null) {
				basicAttributes = Files.readAttributes(path, BasicFileAttributes.class);
			}
			return type.cast(basicAttributes);
		}
		return Files.readAttributes(path, type, options);
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
