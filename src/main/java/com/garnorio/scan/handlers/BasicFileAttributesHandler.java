/*
 * Turns the file attributes of a scanned asset into named values; each constant is both the key
 * and the handler that reads one attribute. The base apply passes metadata.basic() to the
 * constant's get and ignores path and content. The POSIX and DOS constants first check whether the
 * basic attributes already have the richer type, otherwise read them through the matching view
 * from the metadata, and yield null when neither works. Keys compare by identity, since equals is
 * not overridden, so each constant is a distinct key.
 */
package com.garnorio.scan.handlers;

import com.garnorio.scan.AssetHandler;
import com.garnorio.scan.AssetMetadata;
import com.google.common.base.Optional;
import com.google.common.io.InputSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.Nullable;

public abstract class BasicFileAttributesHandler<T> implements AssetHandler.Key<T>, AssetHandler<T> {
    /**
     * Each handler is an anonymous subclass that overrides get to pick one accessor and hands its
     * key name to the private constructor.
     */
    public static final BasicFileAttributesHandler<FileTime> LAST_MODIFIED_TIME = new BasicFileAttributesHandler<FileTime>(
            "lastModifiedTime") {
        @Override
        protected FileTime get(BasicFileAttributes attributes) {
            return attributes.lastModifiedTime();
        }
    };

    public static final BasicFileAttributesHandler<FileTime> LAST_ACCESS_TIME = new BasicFileAttributesHandler<FileTime>(
            "lastAccessTime") {
        @Override
        protected FileTime get(BasicFileAttributes attributes) {
            return attributes.lastAccessTime();
        }
    };

    public static final BasicFileAttributesHandler<FileTime> CREATION_TIME = new BasicFileAttributesHandler<FileTime>(
            "creationTime") {
        @Override
        protected FileTime get(BasicFileAttributes attributes) {
            return attributes.creationTime();
        }
    };

    public static final BasicFileAttributesHandler<Boolean> IS_REGULAR_FILE = new BasicFileAttributesHandler<Boolean>(
            "isRegularFile") {
        @Override
        protected Boolean get(BasicFileAttributes attributes) {
            return attributes.isRegularFile();
        }
    };

    public static final BasicFileAttributesHandler<Boolean> IS_DIRECTORY = new BasicFileAttributesHandler<Boolean>(
            "isDirectory") {
        @Override
        protected Boolean get(BasicFileAttributes attributes) {
            return attributes.isDirectory();
        }
    };

    public static final BasicFileAttributesHandler<Boolean> IS_SYMBOLIC_LINK = new BasicFileAttributesHandler<Boolean>(
            "isSymbolicLink") {
        @Override
        protected Boolean get(BasicFileAttributes attributes) {

            return attributes.isSymbolicLink();
        }
    };

    public static final BasicFileAttributesHandler<Boolean> IS_OTHER = new BasicFileAttributesHandler<Boolean>(
            "isOther") {
        @Override
        protected Boolean get(BasicFileAttributes attributes) {
            return attributes.isOther();
        }
    };

    /**
     * The size is boxed as a Long; for anything but a regular file its meaning depends on the file
     * system.
     */
    public static final BasicFileAttributesHandler<Long> SIZE = new BasicFileAttributesHandler<Long>("size") {
        @Override
        protected Long get(BasicFileAttributes attributes) {
            return attributes.size();
        }
    };

    /**
     * Typed as Object because fileKey returns an opaque identity, which may be null when the file
     * system provides none.
     */
    public static final BasicFileAttributesHandler<Object> FILE_KEY = new BasicFileAttributesHandler<Object>("fileKey") {
        @Override
        protected Object get(BasicFileAttributes attributes) {
            return attributes.fileKey();
        }
    };

    /**
     * From here on the constants use the POSIX or DOS subclasses, which replace apply so the
     * attributes can come from a richer view.
     */
    public static final BasicFileAttributesHandler<UserPrincipal> POSIX_OWNER = new PosixFileAttributesHandler<UserPrincipal>(
            "owner") {
        @Override
        public UserPrincipal get(PosixFileAttributes attributes) {
            return attributes.owner();
        }
    };

    public static final BasicFileAttributesHandler<GroupPrincipal> POSIX_GROUP = new PosixFileAttributesHandler<GroupPrincipal>(
            "group") {
        @Override
        public GroupPrincipal get(PosixFileAttributes attributes) {
            return attributes.group();
        }
    };

    public static final BasicFileAttributesHandler<Set<PosixFilePermission>> POSIX_PERMISSIONS = new PosixFileAttributesHandler<Set<PosixFilePermission>>(
            "permissions") {
        @Override
        public Set<PosixFilePermission> get(PosixFileAttributes attributes) {
            return attributes.permissions();
        }
    };

    /**
     * The DOS flags follow the same pattern as the POSIX constants but read DosFileAttributes.
     */
    public static final BasicFileAttributesHandler<Boolean> DOS_IS_READ_ONLY = new DosFileAttributesHandler<Boolean>(
            "isReadOnly") {
        @Override
        protected Boolean get(DosFileAttributes attributes) {
            return attributes.isReadOnly();
        }
    };

    public static final BasicFileAttributesHandler<Boolean> DOS_IS_HIDDEN = new DosFileAttributesHandler<Boolean>(
            "isHidden") {
        @Override
        protected Boolean get(DosFileAttributes attributes) {
            return attributes.isHidden();
        }
    };

    public static final BasicFileAttributesHandler<Boolean> DOS_IS_ARCHIVE = new DosFileAttributesHandler<Boolean>(
            "isArchive") {
        @Override
        protected Boolean get(DosFileAttributes attributes) {
            return attributes.isArchive();
        }
    };

    public static final BasicFileAttributesHandler<Boolean> DOS_IS_SYSTEM = new DosFileAttributesHandler<Boolean>(
            "isSystem") {
        @Override
        protected Boolean get(DosFileAttributes attributes) {
            return attributes.isSystem();
        }
    };

    /**
     * Private and nested, so only constants in this class can extend it; the anonymous subclasses
     * can still reach the private constructor because they share the top-level class.
     */
    private static abstract class PosixFileAttributesHandler<T> extends BasicFileAttributesHandler<T> {
        private PosixFileAttributesHandler(String name) {
            super(name);
        }

        @Override
        public T apply(Path path, AssetMetadata metadata, InputSupplier<? extends InputStream> content) {
            // Start from the basic attributes, which may already be PosixFileAttributes, in which
            // case no view lookup is needed.
            BasicFileAttributes attributes = metadata.basic();
            if (!(attributes instanceof PosixFileAttributes)) {
                // If the view is absent, attributes stays the non-POSIX basic object and the typed
                // get yields null.
                Optional<PosixFileAttributeView> view = metadata.attributeView(PosixFileAttributeView.class);
                if (view.isPresent()) {
                    try {
                        attributes = view.get().readAttributes();
                    } catch (IOException e) {
                        // A failed read maps to null, which the typed get also turns into a null
                        // result rather than an exception.
                        attributes = null;
                    }
                }
            }
            // Goes through the final overload below, which does the instanceof check and the cast.
            return get(attributes);
        }

        @Override
        protected final T get(@Nullable BasicFileAttributes attributes) {
            // Final so the check cannot be skipped; null or non-POSIX input gives null, so users
            // of these handlers must accept a missing value.
            return attributes instanceof PosixFileAttributes ? get((PosixFileAttributes) attributes) : null;
        }

        /**
         * Called only with attributes already known to be PosixFileAttributes.
         */
        protected abstract T get(PosixFileAttributes attributes);
    }

    private static abstract class DosFileAttributesHandler<T> extends BasicFileAttributesHandler<T> {
        private DosFileAttributesHandler(String name) {
            super(name);
        }

        @Override
        public T apply(Path path, AssetMetadata metadata, InputSupplier<? extends InputStream> content) {
            BasicFileAttributes attributes = metadata.basic();
            // Same order as the POSIX case: reuse the basic attributes if they are
            // DosFileAttributes, else read the DOS view, else fall through to a null result.
            if (!(attributes instanceof DosFileAttributes)) {
                Optional<DosFileAttributeView> view = metadata.attributeView(DosFileAttributeView.class);
                if (view.isPresent()) {
                    try {
                        attributes = view.get().readAttributes();
                    } catch (IOException e) {
                        attributes = null;
                    }
                }
            }
            return get(attributes);
        }

        @Override
        protected final T get(@Nullable BasicFileAttributes attributes) {
            // Null, from a failed read, or a non-DOS object yields null.
            return attributes instanceof DosFileAttributes ? get((DosFileAttributes) attributes) : null;
        }

        protected abstract T get(DosFileAttributes attributes);
    }

    private final String name;

    private BasicFileAttributesHandler(String name) {
        this.name = name;
    }

    @Override
    public final String name() {
        return name;
    }

    @Override
    public T apply(Path path, AssetMetadata metadata, InputSupplier<? extends InputStream> content) {
        return get(metadata.basic());
    }

    /**
     * Implemented by each constant; it receives whatever metadata.basic() returned.
     */
    protected abstract T get(BasicFileAttributes attributes);
}
