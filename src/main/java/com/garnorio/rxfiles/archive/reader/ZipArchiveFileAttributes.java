/*
 * Exposes zip entry metadata as POSIX attributes. Owner and group come from the first Unix extra
 * field found, either the newer Unix field or the ASI field, and default to -1 when neither
 * exists; permissions and symlink status come from the entry's Unix mode.
 */
package com.garnorio.rxfiles.archive.reader;

import java.net.URI;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.zip.AsiExtraField;
import org.apache.commons.compress.archivers.zip.X7875_NewUnix;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipExtraField;

public class ZipArchiveFileAttributes extends AbstractArchiveEntryFileAttributes implements PosixFileAttributes {
	ZipArchiveFileAttributes(URI archiveIdentifier, ZipArchiveEntry entry, @Nullable Object fileKey) {
		super("zip", archiveIdentifier, entry, fileKey);
	}

	@Override
	protected ZipArchiveEntry entry() {
		return (ZipArchiveEntry) super.entry();
	}

	@Override
	public boolean isSymbolicLink() {
		// A mode of 0xffff is excluded before the symlink test, so such an entry never reports a
		// symbolic link.
		return entry().getUnixMode() != 0xffff && entry().isUnixSymlink();
	}

	@Override
	public UserPrincipal owner() {
		// The first matching field wins, whichever of the two types appears first.
		for (ZipExtraField zipExtraField : entry().getExtraFields()) {
			if (zipExtraField instanceof X7875_NewUnix) {
				return toUserPrincipal(((X7875_NewUnix) zipExtraField).getUID());
			} else if (zipExtraField instanceof AsiExtraField) {
				return toUserPrincipal(((AsiExtraField) zipExtraField).getUserId());
			}
		}
		return toUserPrincipal(-1L); // not specified
	}

	@Override
	public GroupPrincipal group() {
		// Same search order as owner, so owner and group are read from the same field when both
		// types are present.
		for (ZipExtraField zipExtraField : entry().getExtraFields()) {
			if (zipExtraField instanceof X7875_NewUnix) {
				return toGroupPrincipal(((X7875_NewUnix) zipExtraField).getGID());
			} else if (zipExtraField instanceof AsiExtraField) {
				return toGroupPrincipal(((AsiExtraField) zipExtraField).getGroupId());
			}
		}
		return toGroupPrincipal(-1L); // not specified
	}

	@Override
	public Set<PosixFilePermission> permissions() {
		// The Unix mode is passed without masking.
		return toPermissionSet(entry().getUnixMode());
	}
}
