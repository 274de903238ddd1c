package com.garnorio.rxfiles.archive.reader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;

/**
 * ArchiveReaders can be accessed concurrently, although iteration state is shared between threads.
 */
public interface ArchiveReader<E extends ArchiveEntry> extends Closeable {
    /**
     * Returns null once entries run out. Only the entry returned most recently may be passed to
     * the other two methods.
     */
    E getNextEntry() throws IOException;
    ArchiveFileAttributes getAttributes(E entry);
    InputStream getInputStream(E entry) throws IOException;
}
