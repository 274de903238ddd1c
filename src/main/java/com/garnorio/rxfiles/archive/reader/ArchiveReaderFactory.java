/*
 * Detects an archive's format from its leading bytes and builds a reader for it. createReader
 * peeks at up to 12 bytes; if they match a compression format, it opens a decompressing stream
 * over the whole resource and peeks again at the decompressed bytes. It then tries archive
 * signatures in windows of 12, 32 and 512 bytes, widening only while each window was filled and
 * matched nothing. Zip and 7z readers get a byte source, either the original or the decompressed
 * content held in memory; other formats get a stream, and JAR or unmatched content is rejected.
 * Every peek goes through readAndReset, so the stream is back at its start before the reader is
 * built.
 */
package com.garnorio.rxfiles.archive.reader;

import com.garnorio.rxfiles.archivers.rpm.RpmArchiveInputStream;
import com.garnorio.rxfiles.archivers.zip.ZipDetector;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream;
import org.apache.commons.compress.archivers.arj.ArjArchiveInputStream;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.archivers.dump.DumpArchiveInputStream;
import org.apache.commons.compress.archivers.jar.JarArchiveInputStream;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMAUtils;
import org.apache.commons.compress.compressors.pack200.Pack200CompressorInputStream;
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZUtils;
import org.apache.commons.compress.compressors.z.ZCompressorInputStream;

public class ArchiveReaderFactory {
	/**
	 * Format name shared with RpmArchiveFileAttributes, so the factory and the attributes report
	 * the same string.
	 */
	public static final String RPM = "rpm";

	@Nullable
	private final Charset encoding;

	public ArchiveReaderFactory(@Nullable Charset encoding) {
		this.encoding = encoding;
	}

	@Nullable
	private String encodingName() {
		return encoding != null ? encoding.name() : null;
	}

	@Nullable
	public ArchiveReader<?> createReader(URI identifier, ResourceByteSource bytes) throws IOException, CompressorException, ArchiveException {
		// The largest signature window below is 512 bytes, the same as the head length requested
		// here.
		InputStream inputStream = bytes.openHead(512);
		byte[] signature = new byte[12];
		// The count can be below 12 for short input; every matcher gets the real count, not the
		// buffer size.
		int signatureLength = readAndReset(inputStream, signature);
		final String compressorName = compressorName(signature, signatureLength);
		CompressorInputStream compressorStream = null;
		if (compressorName != null) {
			// A new full stream is opened rather than reusing the head; the buffered wrapper
			// supplies the mark support that readAndReset requires.
			compressorStream = new CompressorStreamFactory(true)
					.createCompressorInputStream(compressorName, bytes.openBufferedStream());
			inputStream = new BufferedInputStream(compressorStream);
			try {
				// Peeks at decompressed bytes, so the archive signature below is matched against
				// the content inside the compression.
				signatureLength = readAndResetCompressed(inputStream, signature);
			} catch (IOException e) {
				// the failed stream is dropped either way
				inputStream.close();
				// retry without decompressing concatenated streams when trailing garbage is reported
				if (e.getMessage() != null && e.getMessage().startsWith("Garbage after a valid")) {
					compressorStream = new CompressorStreamFactory(false).createCompressorInputStream(compressorName, bytes.openBufferedStream());
					inputStream = new BufferedInputStream(compressorStream);
					signatureLength = readAndResetCompressed(inputStream, signature);
				} else {
					throw e;
				}
			}
		}
		String archiverName = archiverName(signature, signatureLength);
		// Widening only happens when the window was filled; a short read means the data ended.
		// Example: 20 bytes of input fill the 12-byte window, then the 32-byte read returns 20,
		// which is tested in the under-32 branch and stops there.
		if (archiverName == null && signature.length == signatureLength) {
			// expand to look for formats with longer signatures (dump, tar)
			signature = new byte[32];
			signatureLength = readAndReset(inputStream, signature);
			archiverName = archiverName(signature, signatureLength);
			if (archiverName == null && signature.length == signatureLength) {
				// A full 32-byte window that is not dump moves to 512 bytes, the size of a tar
				// header.
				signature = new byte[512];
				signatureLength = readAndReset(inputStream, signature);
				archiverName = archiverName(signature, signatureLength);
			}
		}

		if (archiverName != null) {
			if (archiverName.equalsIgnoreCase("zip")) {
				// Compressed input is read fully into memory because the zip reader takes a byte
				// source; uncompressed input passes the original bytes.
				return ZipArchiveReader.create(identifier, compressorName != null ? decompressed(inputStream) : bytes, encodingName());
			} else if (archiverName.equalsIgnoreCase("jar")) {
				bytes.openChannel().close();
				inputStream.close();
				throw new ArchiveException("JAR not supported");
			} else if (archiverName.equalsIgnoreCase("7z")) {
				return SevenZArchiveReader.create(identifier, compressorName != null ? decompressed(inputStream) : bytes);
			} else {
				// The head stream served only for peeking; stream readers get a fresh buffered
				// stream over the whole resource.
				if (compressorName == null) {
					inputStream = bytes.openBufferedStream();
				}
				// For compressed input this is the decompressing stream, still at its start after
				// the last reset.
				return ArchiveInputStreamReader.create(archiverName, identifier, inputStream, encodingName());
			}
		} else {
			inputStream.close();
			// compressorName is null when no compression was detected.
			throw new UnrecognizedArchiveException(compressorName);
		}
	}

	/**
	 * Zip and 7z are read through a channel, so decompressed content is held in memory for them.
	 * Closes the stream; truncated data fails as in readAndResetCompressed.
	 */
	private static ResourceByteSource decompressed(InputStream inputStream) throws IOException, CompressorException {
		// try-with-resources closes the stream once all content is copied.
		try (InputStream in = inputStream) {
			return ResourceByteSource.create(ByteSource.wrap(ByteStreams.toByteArray(in)));
		} catch (EOFException e) {
			throw new CompressorException("uncompress failed", e);
		}
	}

	@SuppressWarnings("resource") // don't own the stream
	private static int readAndReset(InputStream inputStream, byte[] buffer) throws IOException {
		// Fails with IllegalArgumentException rather than reading bytes that could not be pushed
		// back.
		Preconditions.checkArgument(inputStream.markSupported(), "Mark is not supported.");
		// The read limit equals the buffer length, so reset stays valid even after a full buffer
		// is read.
		inputStream.mark(buffer.length);
		try {
			// Reads until the buffer is full or the stream ends, so a result below the buffer
			// length means end of data.
			return ByteStreams.read(inputStream, buffer, 0, buffer.length);
		} finally {
			// Reset in finally restores the position even when the read throws.
			inputStream.reset();
		}
	}

	private static int readAndResetCompressed(InputStream inputStream, byte[] signature) throws IOException, CompressorException {
		try {
			return readAndReset(inputStream, signature);
		} catch (EOFException e) {
			throw new CompressorException("uncompress failed", e);
		}
	}

	@Nullable
	private String compressorName(byte[] signature, int signatureLength) {
		// Checked in order and the first match wins.
		if (BZip2CompressorInputStream.matches(signature, signatureLength)) {
			return CompressorStreamFactory.BZIP2;
		} else if (GzipCompressorInputStream.matches(signature, signatureLength)) {
			return CompressorStreamFactory.GZIP;
		} else if (Pack200CompressorInputStream.matches(signature, signatureLength)) {
			return CompressorStreamFactory.PACK200;
		} else if (FramedSnappyCompressorInputStream.matches(signature, signatureLength)) {
			return CompressorStreamFactory.SNAPPY_FRAMED;
		} else if (ZCompressorInputStream.matches(signature, signatureLength)) {
			return CompressorStreamFactory.Z;
		} else if (DeflateCompressorInputStream.matches(signature, signatureLength)) {
			return CompressorStreamFactory.DEFLATE;
		} else if (XZUtils.matches(signature, signatureLength) && XZUtils.isXZCompressionAvailable()) {
			return CompressorStreamFactory.XZ;
		} else if (LZMAUtils.matches(signature, signatureLength) && LZMAUtils.isLZMACompressionAvailable()) {
			return CompressorStreamFactory.LZMA;
		} else {
			return null;
		}
	}

	@Nullable
	private String archiverName(byte[] signature, int signatureLength) {
		// The length picks the check: under 32 bytes tests magic-number formats, 512 or more tests
		// tar, and 32 to 511 tests dump. Example: full windows of 12, 32 and 512 bytes land in the
		// three branches in that order.
		if (signatureLength < 32) {
			if (ZipArchiveInputStream.matches(signature, signatureLength)) {
				return "zip";
			} else if (JarArchiveInputStream.matches(signature, signatureLength)) {
				return "jar";
			} else if (RpmArchiveInputStream.matches(signature, signatureLength)) {
				return RPM;
			} else if (ArArchiveInputStream.matches(signature, signatureLength)) {
				return "ar";
			} else if (CpioArchiveInputStream.matches(signature, signatureLength)) {
				return "cpio";
			} else if (ArjArchiveInputStream.matches(signature, signatureLength)) {
				return "arj";
			} else if (SevenZFile.matches(signature, signatureLength)) {
				return "7z";
			} else if (ZipDetector.matches(signature, signatureLength)) {
				return "zip";
			}
		} else if (signatureLength >= 512) {
			if (TarArchiveInputStream.matches(signature, signatureLength)) {
				return "tar";
			} else {
				try {
					// Fallback for headers the magic check rejects: parse the block as a tar entry
					// and accept it if its checksum is valid; any parse exception means not tar.
					TarArchiveEntry entry = new TarArchiveEntry(signature);
					if (signatureLength == 512 && entry.isCheckSumOK()) {
						return "tar";
					}
				} catch (Exception ignore) {
					// don't care
				}
			}
		} else {
			if (DumpArchiveInputStream.matches(signature, signatureLength)) {
				return "dump";
			} else {
				return null;
			}
		}
		return null;
	}
}
