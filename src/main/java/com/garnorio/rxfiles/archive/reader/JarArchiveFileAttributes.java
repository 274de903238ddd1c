/*
 * Attributes for JAR entries, relying on the base class and narrowing the entry type.
 */
package com.garnorio.rxfiles.archive.reader;

import java.net.URI;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.jar.JarArchiveEntry;

public class JarArchiveFileAttributes extends AbstractArchiveEntryFileAttributes {
	JarArchiveFileAttributes(URI archiveIdentifier, JarArchiveEntry entry, @Nullable Object fileKey) {
		super("jar", archiveIdentifier, entry, fileKey);
	}

	@Override
	protected JarArchiveEntry entry() {
		return (JarArchiveEntry) super.entry();
	}
}
