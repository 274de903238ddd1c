/*
 * Presents an archive entry as BasicFileAttributes, with static helpers that subclasses use to
 * turn raw numeric ids, dates and modes into NIO principals, FileTime values and permission sets.
 * Times the entry cannot supply are reported as the epoch, and the file key is whatever the reader
 * passes in, possibly null.
 */
package com.garnorio.rxfiles.archive.reader;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.reverse;
import static java.util.Arrays.asList;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.UnsignedInteger;

import java.net.URI;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveEntry;

public class ArchiveFileAttributes implements BasicFileAttributes {
    /**
     * Reversing the enum order puts OTHERS_EXECUTE at index 0 and OWNER_READ at index 8, so list
     * index i matches mode bit i.
     */
    private static final List<PosixFilePermission> PERMISSIONS =
            ImmutableList.copyOf(reverse(asList(PosixFilePermission.values())));

    public static class ArchiveUserPrincipal extends PosixPrincipal implements UserPrincipal {
        private ArchiveUserPrincipal(int uid, @Nullable String name) {
            super(uid, name);
        }

        @Override
        public String toString() {
            return "uid=" + super.toString();
        }
    }

    public static class ArchiveGroupPrincipal extends PosixPrincipal implements GroupPrincipal {
        protected ArchiveGroupPrincipal(int gid, @Nullable String name) {
            super(gid, name);
        }

        @Override
        public String toString() {
            return "gid=" + super.toString();
        }
    }

    protected static UserPrincipal toUserPrincipal(long uid) {
        return toUserPrincipal(uid, null);
    }

    protected static UserPrincipal toUserPrincipal(long uid, @Nullable String name) {
        // UnsignedInteger.valueOf rejects values outside 0 to 4294967295 with
        // IllegalArgumentException; intValue keeps the 32-bit pattern, so uid 4294967295 becomes
        // -1.
        return new ArchiveUserPrincipal(UnsignedInteger.valueOf(uid).intValue(), name);
    }

    protected static GroupPrincipal toGroupPrincipal(long gid) {
        return toGroupPrincipal(gid, null);
    }

    protected static GroupPrincipal toGroupPrincipal(long gid, @Nullable String name) {
        return new ArchiveGroupPrincipal(UnsignedInteger.valueOf(gid).intValue(), name);
    }


    protected static FileTime toFileTime(@Nullable Date date) {
        // Null, zero and negative dates all map to the epoch.
        if (date != null && date.getTime() > 0) {
            return FileTime.fromMillis(date.getTime());
        }

        return FileTime.fromMillis(0);
    }

    protected static Set<PosixFilePermission> toPermissionSet(int mode) {
        EnumSet<PosixFilePermission> result = EnumSet.noneOf(PosixFilePermission.class);

        // Example: mode octal 0644 (decimal 420) sets bits 8, 7, 5 and 2, giving OWNER_READ,
        // OWNER_WRITE, GROUP_READ and OTHERS_READ; bits above 8 are ignored.
        for (int i = 0; i < PERMISSIONS.size(); i++) {
            if ((mode & (1 << i)) != 0) {
                result.add(PERMISSIONS.get(i));
            }
        }

        return result;
    }

    private final String archiverName;
    private final URI archiveIdentifier;
    private final ArchiveEntry entry;
    private final @Nullable Object fileKey;

    ArchiveFileAttributes(String archiverName, URI archiveIdentifier, ArchiveEntry entry,
            @Nullable Object fileKey) {
        this.archiverName = checkNotNull(archiverName);
        this.archiveIdentifier = checkNotNull(archiveIdentifier);
        this.entry = checkNotNull(entry);
        this.fileKey = fileKey;
    }

    protected ArchiveEntry entry() {
        return entry;
    }

    @Override
    public final @Nullable Object fileKey() {
        return fileKey;
    }

    public final String archiverName() {
        return archiverName;
    }

    public final URI archiveIdentifier() {
        return archiveIdentifier;
    }

    public String name() {
        return entry().getName();
    }

    @Override
    public long size() {
        return entry().getSize();
    }

    @Override
    public boolean isDirectory() {
        return entry().isDirectory();
    }

    @Override
    public FileTime lastModifiedTime() {
        return toFileTime(entry().getLastModifiedDate());
    }

    @Override
    public FileTime lastAccessTime() {
        // The commons-compress ArchiveEntry interface offers no access or creation time, so both
        // are reported as the epoch.
        return FileTime.fromMillis(0);
    }

    @Override
    public FileTime creationTime() {
        return FileTime.fromMillis(0);
    }

    @Override
    public boolean isRegularFile() {
        return !entry().isDirectory();
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public boolean isOther() {
        // With the base implementations isRegularFile is the complement of the entry's directory
        // flag and isSymbolicLink is false, so this is false unless a subclass overrides
        // isDirectory or isRegularFile.
        return !isRegularFile() && !isDirectory() && !isSymbolicLink();
    }
}
