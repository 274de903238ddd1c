/*
 * Reads entries from a commons-compress archive stream, or an RpmArchiveInputStream for the RPM
 * archiver name, and hands out per-entry views of it. An AtomicStampedReference tracks the current
 * entry with a counter bumped on each advance; getAttributes and getInputStream refuse any entry
 * that is no longer current, and the counter value becomes the entry's file key. Entry content
 * streams read straight from the shared archive stream, so an entry's bytes are available only
 * until the next getNextEntry call.
 */
package com.garnorio.rxfiles.archive.reader;

import static com.garnorio.rxfiles.archive.reader.ArchiveEncoding.lenientEntryNameDecoding;
import static com.google.common.base.Equivalence.identity;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.garnorio.rxfiles.archivers.rpm.RpmArchiveInputStream;
import com.google.common.base.CharMatcher;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.atomic.AtomicStampedReference;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.arj.ArjArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.dump.DumpArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class ArchiveInputStreamReader implements ArchiveReader<ArchiveEntry> {
    /**
     * Per-entry view over the shared archive stream; closing only detaches the view and leaves the
     * archive stream open for later entries.
     */
    private static final class ArchiveEntryInputStream extends FilterInputStream {
        private final URI archiveIdentifier;
        private final ArchiveEntry entry;

        private ArchiveEntryInputStream(ArchiveInputStream in, URI archiveIdentifier, ArchiveEntry entry) {
            super(checkNotNull(in));
            this.archiveIdentifier = checkNotNull(archiveIdentifier);
            this.entry = checkNotNull(entry);
        }

        public boolean isOpen() {
            // in is the FilterInputStream field, which close sets to null.
            return in != null;
        }

        private InputStream ensureOpen() throws IOException {
            if (!isOpen()) {
                throw new IOException("Stream closed");
            }

            return in;
        }

        private InputStream failStream(IOException e) {
            // EntryFailureException ties the failure to this archive and entry name; its
            // failStream supplies the value or exception the read call ends with.
            return new EntryFailureException(archiveIdentifier, entry.getName(), e).failStream();
        }

        /* Need to be sure that contents can't be read when another stream is opened after this one (the underlying
         * ArchiveInputStream prohibits this). */
        @Override
        public void close() throws IOException {
            in = null;
        }

        @Override
        public int read() throws IOException {
            // A read after close throws "Stream closed" from ensureOpen, and this same catch
            // routes it through failStream exactly like a failure of the archive stream.
            try {
                return ensureOpen().read();
            } catch (IOException e) {
                return failStream(e).read();
            }
        }

        @Override
        public int read(byte[] b) throws IOException {
            try {
                return ensureOpen().read(b, 0, b.length);
            } catch (IOException e) {
                return failStream(e).read(b);
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                return ensureOpen().read(b, off, len);
            } catch (IOException e) {
                return failStream(e).read(b, off, len);
            }
        }

        @Override
        public long skip(long n) throws IOException {
            try {
                return ensureOpen().skip(n);
            } catch (IOException e) {
                return failStream(e).skip(n);
            }
        }

        @Override
        public int available() throws IOException {
            try {
                return ensureOpen().available();
            } catch (IOException e) {
                return failStream(e).available();
            }
        }

        @Override
        public void mark(int readlimit) {
            // On a closed view mark and reset do nothing and markSupported reports false.
            if (isOpen()) {
                super.mark(readlimit);
            }
        }

        @Override
        public void reset() throws IOException {
            if (isOpen()) {
                super.reset();
            }
        }

        @Override
        public boolean markSupported() {
            return isOpen() && super.markSupported();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{" + (in != null ? in.getClass().getName() : "CLOSED") + "}";
        }
    }

    private final URI archiveIdentifier;
    private final String archiverName;
    private final ArchiveInputStream archiveInputStream;
    /**
     * Starts at stamp -1 so the first entry read gets stamp 0; close restores (null, -1).
     */
    private final AtomicStampedReference<ArchiveEntry> currentEntry = new AtomicStampedReference<>(null, -1);

    private ArchiveInputStreamReader(URI archiveIdentifier, String archiverName,
            ArchiveInputStream archiveInputStream) {
        this.archiveIdentifier = checkNotNull(archiveIdentifier);
        this.archiverName = checkNotNull(archiverName);
        this.archiveInputStream = checkNotNull(archiveInputStream);
    }

    public static ArchiveInputStreamReader create(String archiverName, URI archiveIdentifier,
            InputStream in, @Nullable String encoding) throws IOException, ArchiveException {
        ArchiveInputStream archiveInputStream;
        // RPM is matched case-insensitively and built directly; all other names go through
        // ArchiveStreamFactory, which throws ArchiveException for a name it does not support.
        if (archiverName.equalsIgnoreCase(ArchiveReaderFactory.RPM)) {
            archiveInputStream = new RpmArchiveInputStream(in, encoding);
        } else {
            archiveInputStream = new ArchiveStreamFactory(encoding).createArchiveInputStream(archiverName, in);
        }

        // Applied to both kinds of stream; if the stream's class declares no zipEncoding field,
        // nothing changes.
        lenientEntryNameDecoding(archiveInputStream);
        return new ArchiveInputStreamReader(archiveIdentifier, archiverName, archiveInputStream);
    }

    /**
     * Works around malformed entry names in some ar and tar archives.
     */
    @Override
    public ArchiveEntry getNextEntry() throws IOException {
        ArchiveEntry nextEntry = archiveInputStream.getNextEntry();

        if (nextEntry != null && nextEntry.getName() != null) {
            String name = nextEntry.getName();
            // In this case the current entry is cleared with stamp 0 and null is returned, even if
            // the stream still holds data.
            if (nextEntry instanceof ArArchiveEntry && !name.isEmpty() &&
                    name.charAt(name.length() - 1) == '\0') {
                /* a name ending in NUL comes from a malformed GNU extended file name table in some .a files;
                 * treat it as the end of the archive */
                currentEntry.set(null, 0);
                return null;
            }

            CharMatcher TAR_DELIM = CharMatcher.is(' ').or(CharMatcher.is('\0'));
            // Example: for a name of at least 155 chars whose char 130 is NUL and char 142 is a
            // space or NUL, the new name is the first 130 chars with trailing NULs trimmed,
            // followed by everything from index 155 on.
            if (nextEntry instanceof TarArchiveEntry && name.length() >= 155 &&
                    TAR_DELIM.matches(name.charAt(142)) && name.charAt(130) == '\0') {
                /* rebuild the name from the NUL-terminated prefix and the part after the header fields that
                 * ended up inside the entry name */
                String prefix = CharMatcher.is('\0').trimTrailingFrom(name.substring(0, 130));
                String originalName = name.substring(155);

                ((TarArchiveEntry)nextEntry).setName(prefix + originalName);
            }
        }

        /* ensure consistency */
        int[] stampHolder = new int[1];
        // Retries until the compare-and-set succeeds, so the entry and the incremented stamp
        // change together even if another thread advanced meanwhile; a null end-of-stream result
        // is stored and stamped too.
        for (ArchiveEntry lastEntry = currentEntry.get(stampHolder);
                !currentEntry.compareAndSet(lastEntry, nextEntry, stampHolder[0], stampHolder[0] + 1);
                lastEntry = currentEntry.get(stampHolder)) { }

        return nextEntry;
    }

    private Object checkCurrentEntry(ArchiveEntry entry) {
        int[] stampHolder = new int[1];
        // Comparison is by reference, so only the exact object last returned by getNextEntry
        // passes; an older entry, or any entry after the end of the stream or close, throws
        // IllegalStateException. The returned stamp, boxed as an Integer, is the entry's
        // zero-based position: the third entry read gets file key 2.
        checkState(identity().equivalent(entry, currentEntry.get(stampHolder)), "stream advanced past entry: %s",
                entry.getName());
        return stampHolder[0];
    }

    @Override
    public ArchiveFileAttributes getAttributes(ArchiveEntry entry) {
        Object fileKey = checkCurrentEntry(entry);

        // The RPM check looks at the stream rather than the entry, so it wins over the entry-type
        // checks; unrecognised entry types get generic attributes named after the archiver.
        if (archiveInputStream instanceof RpmArchiveInputStream) {
            return new RpmArchiveFileAttributes(archiveIdentifier, entry, fileKey);
        } else if (entry instanceof ArArchiveEntry) {
            return new ArArchiveFileAttributes(archiveIdentifier, (ArArchiveEntry)entry, fileKey);
        } else if (entry instanceof ArjArchiveEntry) {
            return new ArjArchiveFileAttributes(archiveIdentifier, (ArjArchiveEntry)entry, fileKey);
        } else if (entry instanceof TarArchiveEntry) {
            return new TarArchiveFileAttribtues(archiveIdentifier, (TarArchiveEntry)entry, fileKey);
        } else if (entry instanceof CpioArchiveEntry) {
            return new CpioArchiveFileAttributes(archiveIdentifier, (CpioArchiveEntry)entry, fileKey);
        } else if (entry instanceof DumpArchiveEntry) {
            return new DumpArchiveFileAttributes(archiveIdentifier, (DumpArchiveEntry)entry, fileKey);
        } else {
            return new ArchiveFileAttributes(archiverName, archiveIdentifier, entry, fileKey);
        }
    }

    @Override
    public InputStream getInputStream(ArchiveEntry entry) throws IOException {
        checkCurrentEntry(entry);
        // Each call makes a new view, and all views read from the archive's current position;
        // TraversalState closes the previous one before advancing.
        return new ArchiveEntryInputStream(archiveInputStream, archiveIdentifier, entry);
    }

    @Override
    public void close() throws IOException {
        // Clearing the current entry first makes later getAttributes or getInputStream calls fail
        // the check even if closing the stream throws.
        currentEntry.set(null, -1);
        archiveInputStream.close();
    }
}
