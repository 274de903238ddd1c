/*
 * Reads 7z archives through a channel, walking entries sequentially. getNextEntry advances the
 * shared SevenZFile2 and records that entry; getInputStream then hands out a stream that reads
 * from the same file, so only the most recently returned entry can be read. Closing an entry
 * stream only detaches it; closing the reader closes the file.
 */
package com.garnorio.rxfiles.archive.reader;

import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.base.Equivalence;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile2;

public class SevenZArchiveReader implements ArchiveReader<SevenZArchiveEntry> {
	private final URI archiveIdentifier;
	private final SevenZFile2 sevenZFile;

	/**
	 * Reads delegate to the shared file, which serves the current entry's data; close detaches the
	 * stream without closing the file, so later entries stay readable.
	 */
	private static class SevenZArchiveEntryInputStream extends InputStream {
		/**
		 * Volatile so a close on one thread is seen by reads on another.
		 */
		private volatile SevenZFile2 sevenZFile;

		private SevenZArchiveEntryInputStream(SevenZFile2 sevenZFile) {
			this.sevenZFile = Preconditions.checkNotNull(sevenZFile);
		}

		public boolean isOpen() {
			return sevenZFile != null;
		}

		private void ensureOpen() throws IOException {
			if (!isOpen()) {
				throw new IOException("Stream closed");
			}
		}

		@Override
		public void close() {
			sevenZFile = null;
		}

		@Override
		public int read() throws IOException {
			ensureOpen();
			return sevenZFile.read();
		}

		@Override
		public int read(byte[] b) throws IOException {
			ensureOpen();
			return sevenZFile.read(b);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			ensureOpen();
			return sevenZFile.read(b, off, len);
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "{" + (sevenZFile != null ? "" : "CLOSED") + "}";
		}
	}

	/**
	 * Holds the entry last returned by getNextEntry, or null once the archive is exhausted.
	 */
	@SuppressWarnings("all")
	private final AtomicReference<SevenZArchiveEntry> currentEntry = new AtomicReference<>();

	private SevenZArchiveReader(URI archiveIdentifier, SevenZFile2 sevenZFile) {
		this.archiveIdentifier = Preconditions.checkNotNull(archiveIdentifier);
		this.sevenZFile = Preconditions.checkNotNull(sevenZFile);
	}

	public static SevenZArchiveReader create(URI identifier, ResourceByteSource bytes) throws IOException, ArchiveException {
		SeekableByteChannel channel = bytes.openChannel();
		try {
			SevenZFile2 sevenZFile = new SevenZFile2(identifier.toString(), channel, null);
			return new SevenZArchiveReader(identifier, sevenZFile);
		} catch (IOException e) {
			// Only exceptions thrown directly by SevenZFile2 become ArchiveException; others are
			// rethrown unchanged.
			if (isSevenZFileException(e)) {
				throw new ArchiveException(e.getMessage(), e);
			} else {
				throw e;
			}
		}
	}

	private static boolean isSevenZFileException(Throwable failure) {
		StackTraceElement[] stackTrace = failure.getStackTrace();
		// Classified by the top stack frame; an exception with an empty trace is never treated as
		// a 7z format error.
		return stackTrace.length > 0 && stackTrace[0].getClassName().equals(SevenZFile2.class.getName());
	}

	@Override
	public SevenZArchiveEntry getNextEntry() throws IOException {
		SevenZArchiveEntry nextEntry = sevenZFile.getNextEntry();
		currentEntry.set(nextEntry);
		return nextEntry;
	}

	@Override
	public ArchiveFileAttributes getAttributes(SevenZArchiveEntry entry) {
		return new SevenZArchiveFileAttributes(archiveIdentifier, entry, null);
	}

	@Override
	public InputStream getInputStream(SevenZArchiveEntry entry) throws IOException {
		// Identity, not equality, is checked: once the reader has advanced, an earlier entry
		// cannot be streamed because the file reads sequentially.
		Preconditions.checkState(Equivalence.identity().equivalent(entry, currentEntry.get()), "stream advanced past entry: %s", entry.getName());
		return new SevenZArchiveEntryInputStream(sevenZFile);
	}

	@Override
	public void close() throws IOException {
		sevenZFile.close();
	}
}
