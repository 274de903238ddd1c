package com.garnorio.rxfiles.archive.reader;

import java.net.URI;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * The attributes of an archive entry: which archiver read it, from which archive, under which name.
 */
public interface ArchiveEntryFileAttributes extends BasicFileAttributes {
    String archiverName();

    URI archiveIdentifier();

    String name();
}
