package com.garnorio.rxfiles.archive.reader;

import com.garnorio.rxfiles.io.MoreChannels;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.base.Equivalence;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipException;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Reads zip entries through the central directory, in the order they are stored. Data before the
 * archive, as in self-extracting files or scripts with a jar appended, is skipped.
 */
public class ZipArchiveReader implements ArchiveReader<ZipArchiveEntry> {
	private static final int EOCD_SIGNATURE = 0x06054b50;
	private static final int EOCD_SIZE = 22;

	private final URI archiveIdentifier;
	private final ZipFile zipFile;
	private final Enumeration<ZipArchiveEntry> entries;
	private final AtomicReference<ZipArchiveEntry> currentEntry = new AtomicReference<>();

	private ZipArchiveReader(URI archiveIdentifier, ZipFile zipFile) {
		this.archiveIdentifier = Preconditions.checkNotNull(archiveIdentifier);
		this.zipFile = Preconditions.checkNotNull(zipFile);
		this.entries = zipFile.getEntriesInPhysicalOrder();
	}

	/**
	 * A file without a readable central directory fails with an ArchiveException. The channel is
	 * closed when opening fails.
	 */
	public static ZipArchiveReader create(URI identifier, ResourceByteSource bytes, @Nullable String encoding)
			throws IOException, ArchiveException {
		SeekableByteChannel channel = bytes.openChannel();
		try {
			long offset = prefixLength(channel);
			if (offset > 0) {
				channel = MoreChannels.slice(channel, offset, channel.size() - offset);
			}
			return new ZipArchiveReader(identifier, new ZipFile(channel, identifier.toString(), encoding, true));
		} catch (IOException e) {
			channel.close();
			// ZipFile wraps what it found wrong in the file, or the end it reached too soon
			Throwable cause = Throwables.getRootCause(e);
			if (cause instanceof ZipException || cause instanceof EOFException) {
				throw new ArchiveException(cause.getMessage(), e);
			}
			throw e;
		}
	}

	/**
	 * The length of data put before a zip file whose offsets count from its own start (for
	 * example a script followed by a jar), found from the end of central directory record: the
	 * directory ends where the record starts. Zero when the offsets already count from the start
	 * of the file, or when no record is found.
	 */
	private static long prefixLength(SeekableByteChannel channel) throws IOException {
		long size = channel.size();
		int tailLength = (int) Math.min(size, EOCD_SIZE + 0xffff);
		ByteBuffer tail = ByteBuffer.allocate(tailLength).order(ByteOrder.LITTLE_ENDIAN);
		channel.position(size - tailLength);
		MoreChannels.readFully(channel, tail.array());
		channel.position(0);
		for (int i = tailLength - EOCD_SIZE; i >= 0; i--) {
			if (tail.getInt(i) == EOCD_SIGNATURE) {
				long directorySize = tail.getInt(i + 12) & 0xffffffffL;
				long directoryOffset = tail.getInt(i + 16) & 0xffffffffL;
				return Math.max(0, size - tailLength + i - directorySize - directoryOffset);
			}
		}
		return 0;
	}

	@Override
	public ZipArchiveEntry getNextEntry() {
		ZipArchiveEntry nextEntry = entries.hasMoreElements() ? entries.nextElement() : null;
		currentEntry.set(nextEntry);
		return nextEntry;
	}

	@Override
	public ArchiveFileAttributes getAttributes(ZipArchiveEntry entry) {
		return new ZipArchiveFileAttributes(archiveIdentifier, entry, null);
	}

	@Override
	public InputStream getInputStream(ZipArchiveEntry entry) throws IOException {
		Preconditions.checkState(Equivalence.identity().equivalent(entry, currentEntry.get()), "stream advanced past entry: %s", entry.getName());
		return zipFile.getInputStream(entry);
	}

	@Override
	public void close() throws IOException {
		zipFile.close();
	}
}
