/*
 * Joins the ArchiveFileAttributes base with the ArchiveEntryFileAttributes interface, so a
 * per-format subclass only passes up its archiver name, archive identifier, entry and optional
 * file key.
 */
package com.garnorio.rxfiles.archive.reader;

import java.net.URI;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveEntry;

/**
 * Base of the per-format attribute classes; ArchiveFileAttributes holds the members.
 */
public abstract class AbstractArchiveEntryFileAttributes extends ArchiveFileAttributes implements ArchiveEntryFileAttributes {
    protected AbstractArchiveEntryFileAttributes(String archiverName, URI archiveIdentifier, ArchiveEntry entry,
            @Nullable Object fileKey) {
        super(archiverName, archiveIdentifier, entry, fileKey);
    }
}
