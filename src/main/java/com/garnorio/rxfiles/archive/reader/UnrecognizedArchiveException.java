package com.garnorio.rxfiles.archive.reader;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveException;

/**
 * No known archive format was found, inside the named compression if there was one. An
 * ArchiveException, so callers treat the resource as not being an archive.
 */
public class UnrecognizedArchiveException extends ArchiveException {
	private static final long serialVersionUID = 1L;

	public UnrecognizedArchiveException(@Nullable String compressorName) {
		super(compressorName != null ? "no archive found in " + compressorName + " content" : "not an archive");
	}
}
