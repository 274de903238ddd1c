package com.garnorio.scanframework;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Something to scan: a file, a directory or an archive entry. Its identifier, archive flag and
 * content type live in the attribute view; other attribute types come from the subclass.
 */
public abstract class Resource {

    private final ResourceAttributeView resourceAttributeView;

    protected Resource(final ResourceAttributeView resourceAttributeView) {
        this.resourceAttributeView = Preconditions.checkNotNull(resourceAttributeView);
    }

    public ResourceAttributeView getResourceAttributeView() {
        return resourceAttributeView;
    }

    /**
     * ResourceFileAttributes come from the attribute view; any other type from readAttributes,
     * whose IOException is rethrown unchecked.
     */
    public <A extends BasicFileAttributes> A attributes(final Class<A> type) {
        if (type == ResourceFileAttributes.class) {
            return type.cast(resourceAttributeView.readAttributes());
        }
        try {
            return readAttributes(type);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected abstract <A extends BasicFileAttributes> A readAttributes(Class<A> type) throws IOException;

    public abstract ByteSource content();
}
