/*
 * Carries a failure to read one entry's data, with a message naming the entry and the archive. It
 * can also stand in for that entry's data as a stream that rethrows this same exception when used.
 */
package com.garnorio.rxfiles.archive.reader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * A failure to read one entry's data, naming the archive and the entry.
 */
public class EntryFailureException extends IOException {
    private static final long serialVersionUID = 1L;

    public EntryFailureException(URI archiveIdentifier, String entryName, IOException cause) {
        super("failed to read entry '" + entryName + "' of archive: " + archiveIdentifier, cause);
    }

    /**
     * A stream whose every read, skip and available throws this exception.
     */
    public InputStream failStream() {
        // close is not overridden, so closing the returned stream succeeds without throwing.
        return new InputStream() {
            @Override
            public int read() throws IOException {
                // Throws the enclosing instance itself, so every call raises the same object, with
                // the original cause still attached.
                throw EntryFailureException.this;
            }

            @Override
            public int read(byte[] b) throws IOException {
                throw EntryFailureException.this;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                throw EntryFailureException.this;
            }

            @Override
            public long skip(long n) throws IOException {
                throw EntryFailureException.this;
            }

            @Override
            public int available() throws IOException {
                throw EntryFailureException.this;
            }
        };
    }
}
