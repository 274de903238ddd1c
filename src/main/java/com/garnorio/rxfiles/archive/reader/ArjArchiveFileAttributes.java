/*
 * Exposes ARJ entry metadata as POSIX attributes, with permissions taken from the entry's Unix
 * mode.
 */
package com.garnorio.rxfiles.archive.reader;

import java.net.URI;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.arj.ArjArchiveEntry;

public class ArjArchiveFileAttributes extends AbstractArchiveEntryFileAttributes implements PosixFileAttributes {
	ArjArchiveFileAttributes(URI archiveIdentifier, ArjArchiveEntry entry, @Nullable Object fileKey) {
		super("arj", archiveIdentifier, entry, fileKey);
	}

	@Override
	protected ArjArchiveEntry entry() {
		return (ArjArchiveEntry) super.entry();
	}

	@Override
	public UserPrincipal owner() {
		// Owner and group have no source here, so -1 is passed to the base helpers, as the zip
		// attributes do when no id is present.
		return toUserPrincipal(-1L);
	}

	@Override
	public GroupPrincipal group() {
		return toGroupPrincipal(-1L);
	}

	@Override
	public Set<PosixFilePermission> permissions() {
		return toPermissionSet(entry().getUnixMode());
	}
}
