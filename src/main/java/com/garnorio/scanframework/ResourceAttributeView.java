/*
 * A mutable per-resource view: the identifier is fixed and the basic attributes are supplied
 * lazily, while the archive flag and content type are set by scanning stages such as
 * ArchiveExpander. readAttributes snapshots all of these into an immutable ResourceFileAttributes.
 * The flag starts false and the content type starts as octet-stream.
 */
package com.garnorio.scanframework;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.net.MediaType;

import java.net.URI;
import java.nio.file.attribute.AttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ResourceAttributeView implements AttributeView {

    private final URI identifier;

    private final Supplier<BasicFileAttributes> basicFileAttributes;

    private final AtomicBoolean archive = new AtomicBoolean();

    private final AtomicReference<MediaType> contentType = new AtomicReference<>(MediaType.OCTET_STREAM);

    protected ResourceAttributeView(final URI identifier, final Supplier<BasicFileAttributes> basicFileAttributes) {
        this.identifier = Preconditions.checkNotNull(identifier);
        this.basicFileAttributes = Preconditions.checkNotNull(basicFileAttributes);
    }

    @Override
    public final String name() {
        return "resource";
    }

    /**
     * Returns a snapshot, so later setArchive or setContentType calls do not change an object
     * already returned. The basic attributes are fetched again on each call.
     */
    public ResourceFileAttributes readAttributes() {
        return new ResourceFileAttributes(identifier, archive.get(), contentType.get(), basicFileAttributes.get());
    }

    public final void setArchive(final boolean archive) {
        this.archive.set(archive);
    }

    public final void setContentType(final MediaType contentType) {
        this.contentType.set(Preconditions.checkNotNull(contentType));
    }
}
