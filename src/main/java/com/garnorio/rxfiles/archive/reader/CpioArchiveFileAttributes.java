/*
 * Exposes cpio entry metadata as POSIX attributes, taking file type, owner, group and permissions
 * from the entry.
 */
package com.garnorio.rxfiles.archive.reader;

import java.net.URI;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;

public class CpioArchiveFileAttributes extends AbstractArchiveEntryFileAttributes implements PosixFileAttributes {
	CpioArchiveFileAttributes(URI archiveIdentifier, CpioArchiveEntry entry, @Nullable Object fileKey) {
		super("cpio", archiveIdentifier, entry, fileKey);
	}

	@Override
	protected CpioArchiveEntry entry() {
		return (CpioArchiveEntry) super.entry();
	}

	@Override
	public boolean isRegularFile() {
		return entry().isRegularFile();
	}

	@Override
	public boolean isSymbolicLink() {
		return entry().isSymbolicLink();
	}

	@Override
	public UserPrincipal owner() {
		return toUserPrincipal(entry().getUID());
	}

	@Override
	public GroupPrincipal group() {
		return toGroupPrincipal(entry().getGID());
	}

	@Override
	public Set<PosixFilePermission> permissions() {
		// Masking with 0x1ff keeps the nine permission bits and drops file-type bits; example:
		// octal mode 0100644 becomes 0644.
		return toPermissionSet((int) entry().getMode() & 0x1ff);
	}
}
