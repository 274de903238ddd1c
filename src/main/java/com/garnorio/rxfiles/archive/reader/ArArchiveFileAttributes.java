/*
 * Adapts an ar entry to POSIX file attributes under the archiver name "ar", mapping its numeric
 * uid, gid and mode to principals and a permission set.
 */
package com.garnorio.rxfiles.archive.reader;

import java.net.URI;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;

public class ArArchiveFileAttributes extends ArchiveFileAttributes implements PosixFileAttributes {
    ArArchiveFileAttributes(URI archiveIdentifier, ArArchiveEntry entry, @Nullable Object fileKey) {
        super("ar", archiveIdentifier, entry, fileKey);
    }

    @Override
    protected ArArchiveEntry entry() {
        // The cast holds because the constructor accepts only an ArArchiveEntry.
        return (ArArchiveEntry)super.entry();
    }

    @Override
    public boolean isDirectory() {
        /* apparently the only way to tell in the ar format are files with no name */
        return entry().getName().isEmpty();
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
        // Only the low nine mode bits are used, so a mode of octal 100644 yields owner read and
        // write plus group and others read.
        return toPermissionSet(entry().getMode());
    }
}
