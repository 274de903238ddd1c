package com.garnorio.rxfiles.archive;

import java.io.IOException;
import java.net.URI;

/**
 * Ends an archive's entry stream. The cause is the failure met while opening or reading the archive.
 */
public class ArchiveTraversalException extends IOException {
    private static final long serialVersionUID = 1L;

    public ArchiveTraversalException(URI archiveIdentifier, Exception cause) {
        super("failed to traverse archive: " + archiveIdentifier, cause);
    }
}
