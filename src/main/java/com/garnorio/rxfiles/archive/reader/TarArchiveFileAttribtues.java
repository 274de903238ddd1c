/*
 * Exposes tar entry metadata as POSIX attributes, including numeric ids with user and group names,
 * and reports global PAX headers.
 */
package com.garnorio.rxfiles.archive.reader;

import java.net.URI;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class TarArchiveFileAttribtues extends AbstractArchiveEntryFileAttributes implements PosixFileAttributes {
	TarArchiveFileAttribtues(URI archiveIdentifier, TarArchiveEntry entry, @Nullable Object fileKey) {
		super("tar", archiveIdentifier, entry, fileKey);
	}

	@Override
	protected TarArchiveEntry entry() {
		return (TarArchiveEntry) super.entry();
	}

	@Override
	public boolean isRegularFile() {
		return entry().isFile();
	}

	@Override
	public boolean isSymbolicLink() {
		return entry().isSymbolicLink();
	}

	@Override
	public UserPrincipal owner() {
		// Both the numeric id and the name are passed, as tar headers carry both.
		return toUserPrincipal(entry().getLongUserId(), entry().getUserName());
	}

	@Override
	public GroupPrincipal group() {
		return toGroupPrincipal(entry().getLongGroupId(), entry().getGroupName());
	}

	@Override
	public Set<PosixFilePermission> permissions() {
		return toPermissionSet(entry().getMode());
	}

	/**
	 * Global PAX headers hold settings for later entries rather than file content, so callers can
	 * tell them apart.
	 */
	public boolean isGlobalPaxHeader() {
		return entry().isGlobalPaxHeader();
	}
}
