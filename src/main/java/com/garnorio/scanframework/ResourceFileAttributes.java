/*
 * An immutable snapshot of a resource's identifier, archive flag and content type, combined with
 * its basic file attributes. Each BasicFileAttributes method is answered by the delegate captured
 * at construction. A hierarchical identifier is derived from the URI once, when the snapshot is
 * built.
 */
package com.garnorio.scanframework;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;

import java.net.URI;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

public final class ResourceFileAttributes implements BasicFileAttributes {

    private final URI identifier;

    private final HID hierarchicalIdentifier;

    private final boolean archive;

    private final MediaType contentType;

    private final BasicFileAttributes delegate;

    ResourceFileAttributes(
        final URI identifier,
        final boolean archive,
        final MediaType contentType,
        final BasicFileAttributes delegate) {
        // Null identifier, content type and delegate are all rejected with an NPE carrying these
        // messages.
        this.identifier = Preconditions.checkNotNull(identifier, "identifier must not be null");
        this.archive = archive;
        this.contentType = Preconditions.checkNotNull(contentType, "content type must not be null");
        this.delegate = Preconditions.checkNotNull(delegate, "BasicFileAttributes must not be null");
        // Computed after the identifier null check, so HID.from always receives a non-null URI,
        // and computed only once per snapshot.
        this.hierarchicalIdentifier = HID.from(identifier);
    }

    /**
     * The single access point through which every BasicFileAttributes method below reaches the
     * delegate.
     */
    protected BasicFileAttributes basicFileAttributes() {
        return delegate;
    }

    /**
     * Asset identifier. This identifier will look something like
     * <p>{@code file:///path/to/asset} for a raw file source, or
     * <p>{@code zip:file:///path/to/asset.zip#path/to/file} for a file entry inside
     * an archive.
     */
    public URI identifier() {
        return identifier;
    }

    public HID hierarchicalIdentifier() {
        return hierarchicalIdentifier;
    }

    public boolean isArchive() {
        return archive;
    }

    public MediaType contentType() {
        return contentType;
    }

    /**
     * Times, flags, size and fileKey all come from the delegate, so their values are whatever that
     * object reports.
     */
    @Override
    public FileTime lastModifiedTime() {
        return basicFileAttributes().lastModifiedTime();
    }

    @Override
    public FileTime lastAccessTime() {
        return basicFileAttributes().lastAccessTime();
    }

    @Override
    public FileTime creationTime() {
        return basicFileAttributes().creationTime();
    }

    @Override
    public boolean isRegularFile() {
        return basicFileAttributes().isRegularFile();
    }

    @Override
    public boolean isDirectory() {
        return basicFileAttributes().isDirectory();
    }

    @Override
    public boolean isSymbolicLink() {
        return basicFileAttributes().isSymbolicLink();
    }

    @Override
    public boolean isOther() {
        return basicFileAttributes().isOther();
    }

    @Override
    public long size() {
        return basicFileAttributes().size();
    }

    @Override
    public Object fileKey() {
        return basicFileAttributes().fileKey();
    }
}
