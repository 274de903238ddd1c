/*
 * Attributes for RPM entries, using only base class behaviour under the shared RPM format name.
 */
package com.garnorio.rxfiles.archive.reader;

import java.net.URI;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveEntry;

public class RpmArchiveFileAttributes extends AbstractArchiveEntryFileAttributes {
	RpmArchiveFileAttributes(URI archiveIdentifier, ArchiveEntry entry, @Nullable Object fileKey) {
		super(ArchiveReaderFactory.RPM, archiveIdentifier, entry, fileKey);
	}
}
