/*
 * Holds the per-subscription cursor over one archive: the reader, created lazily by start, and the
 * last emitted entry. Each step closes the previous entry's stream before advancing and packages
 * the outcome as an EntryResult, so checked read failures travel back to the caller as values
 * rather than being thrown. A null from start or next means there are no more entries.
 */
package com.garnorio.rxfiles.archive;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Throwables.propagateIfPossible;

import com.garnorio.rxfiles.archive.reader.ArchiveReader;
import com.garnorio.rxfiles.archive.reader.ArchiveReaderFactory;
import com.garnorio.rxfiles.io.ResourceByteSource;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.compressors.CompressorException;

class TraversalState implements Closeable {
    /**
     * Holds either an entry or a checked failure of one of three types; the constructors allow no
     * other failure, so the three rethrows in get cover every stored failure.
     */
    static class EntryResult {
        private final @Nullable Archive.Entry result;
        private final @Nullable Throwable failure;

        private EntryResult(Archive.Entry result) {
            this.result = checkNotNull(result);
            this.failure = null;
        }

        private EntryResult(IOException failure) {
            this.failure = checkNotNull(failure);
            this.result = null;
        }

        private EntryResult(CompressorException failure) {
            this.failure = checkNotNull(failure);
            this.result = null;
        }

        private EntryResult(ArchiveException failure) {
            this.failure = checkNotNull(failure);
            this.result = null;
        }

        public Archive.Entry get() throws IOException, CompressorException, ArchiveException {
            // propagateIfPossible does nothing for a null failure and rethrows the failure when it
            // is an instance of the given class, so a successful result falls through to the
            // return.
            propagateIfPossible(failure, IOException.class);
            propagateIfPossible(failure, CompressorException.class);
            propagateIfPossible(failure, ArchiveException.class);
            checkState(result != null, "missing checked error propgation");
            return result;
        }
    }

    private final ArchiveReaderFactory archiveReaderFactory;
    private ArchiveReader<?> archiveReader;
    private Archive.Entry lastEntry;

    TraversalState(@Nullable Charset encoding) {
        this.archiveReaderFactory = new ArchiveReaderFactory(encoding);
    }

    boolean isStarted() {
        return archiveReader != null;
    }

    @Nullable
    EntryResult start(URI identifier, ResourceByteSource archive) {
        try {
            // If the factory throws, archiveReader stays null and isStarted remains false.
            archiveReader = archiveReaderFactory.createReader(identifier, archive);
            return archiveReader != null ? next() : null;
        } catch (IOException e) {
            return new EntryResult(e);
        } catch (CompressorException e) {
            return new EntryResult(e);
        } catch (ArchiveException e) {
            return new EntryResult(e);
        }
    }

    @Nullable
    EntryResult next() {
        return nextImpl(archiveReader);
    }

    private <E extends ArchiveEntry> EntryResult nextImpl(ArchiveReader<E> reader) {
        try {
            // Closing the previous entry's stream first keeps a consumer holding an old Entry from
            // reading bytes of the next entry, since every entry stream reads from the same
            // archive stream.
            if (lastEntry != null) {
                lastEntry.getInputStream().close();
                lastEntry = null;
            }

            E entry = reader.getNextEntry();
            if (entry != null) {
                Archive.Entry nextEntry =
                        new Archive.Entry(reader.getInputStream(entry), reader.getAttributes(entry));
                lastEntry = nextEntry;
                return new EntryResult(nextEntry);
            }
        } catch (IOException e) {
            return new EntryResult(e);
        }

        // Reached only when the reader reports no next entry, which ends the traversal.
        return null;
    }

    @Override
    public void close() {
        // Nothing is opened before start, so there is nothing to close; this runs on unsubscribe,
        // and close failures are discarded rather than reported.
        if (archiveReader != null) {
            try {
                archiveReader.close();
            } catch (IOException ignored) { }
        }
    }
}
