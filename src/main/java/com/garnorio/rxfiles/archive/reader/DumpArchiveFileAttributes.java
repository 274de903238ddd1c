/*
 * Exposes dump entry metadata as POSIX attributes, adding access and creation times, type checks
 * and owner, group and mode from the entry.
 */
package com.garnorio.rxfiles.archive.reader;

import java.net.URI;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.dump.DumpArchiveEntry;

public class DumpArchiveFileAttributes extends AbstractArchiveEntryFileAttributes implements PosixFileAttributes {
	DumpArchiveFileAttributes(URI archiveIdentifier, DumpArchiveEntry entry, @Nullable Object fileKey) {
		super("dump", archiveIdentifier, entry, fileKey);
	}

	@Override
	protected DumpArchiveEntry entry() {
		return (DumpArchiveEntry) super.entry();
	}

	@Override
	public FileTime lastAccessTime() {
		return toFileTime(entry().getAccessTime());
	}

	@Override
	public FileTime creationTime() {
		return toFileTime(entry().getCreationTime());
	}

	@Override
	public boolean isRegularFile() {
		// Only the FILE type counts as regular; directories, links and every other type report
		// false.
		return entry().getType() == DumpArchiveEntry.TYPE.FILE;
	}

	@Override
	public boolean isSymbolicLink() {
		// Only the LINK type reports a symbolic link.
		return entry().getType() == DumpArchiveEntry.TYPE.LINK;
	}

	@Override
	public UserPrincipal owner() {
		return toUserPrincipal(entry().getUserId());
	}

	@Override
	public GroupPrincipal group() {
		return toGroupPrincipal(entry().getGroupId());
	}

	@Override
	public Set<PosixFilePermission> permissions() {
		// The mode is passed without masking, unlike the cpio attributes.
		return toPermissionSet(entry().getMode());
	}
}
