/*
 * Wraps one archive entry as a Resource, with a URI identifier built from the archiver name, the
 * archive's identifier and the entry name. The entry's input stream is taken as soon as the
 * resource is built and is exposed as a ByteSource that can be opened only once. Instances are
 * made only through toResource, a mapping function applied to a stream of entries.
 */
package com.garnorio.scanframework;

import com.garnorio.rxfiles.archive.Archive;
import com.garnorio.rxfiles.archive.reader.ArchiveFileAttributes;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.io.ByteSource;
import com.google.common.net.UrlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicReference;

import rx.functions.Func1;

final class ArchiveEntryResource extends Resource {

    private static final class ArchiveEntryResourceAttributeView extends ResourceAttributeView {

        /**
         * The archive identifier is escaped as a single path segment and the entry name as a
         * fragment, so a '#' or '/' in either cannot change where the scheme, path and fragment
         * split.
         */
        private static URI buildIdentifier(final Archive.Entry entry) {
            try {
                final ArchiveFileAttributes attrs = entry.readAttributes(ArchiveFileAttributes.class);
                String scheme = attrs.archiverName();
                // a URI scheme must start with a letter, so "7z" cannot be used as is
                if (scheme.equals("7z")) {
                    scheme = "sevenZ";
                }
                return new URI(
                        scheme + ':' +
                        UrlEscapers.urlPathSegmentEscaper().escape(attrs.archiveIdentifier().toString()) + '#' +
                        UrlEscapers.urlFragmentEscaper().escape(attrs.name())
                );
            } catch (final URISyntaxException e) {
                // This runs inside the view's super(...) call, so the checked URISyntaxException
                // is turned into an unchecked one.
                throw new IllegalStateException("failed to construct URI", e);
            }
        }

        private ArchiveEntryResourceAttributeView(final Archive.Entry entry) {
            // The entry's basic attributes are read again on each get, not cached.
            super(buildIdentifier(entry), new Supplier<BasicFileAttributes>() {
                @Override
                public BasicFileAttributes get() {
                    return entry.readAttributes(BasicFileAttributes.class);
                }
            });
        }
    }

    /**
     * openStream hands out the wrapped stream exactly once, and getAndSet keeps two concurrent
     * callers from both receiving it. Each ByteSource operation (read, hash, copy) opens a stream,
     * so only the first of them succeeds and any later one gets an IOException.
     */
    private class SingleUseByteSource extends ByteSource {

        private final AtomicReference<InputStream> stream;

        private SingleUseByteSource(final InputStream stream) {
            this.stream = new AtomicReference<>(stream);
        }

        @Override
        public InputStream openStream() throws IOException {
            final InputStream stream = this.stream.getAndSet(null);
            if (stream != null) {
                return stream;
            }
            throw new IOException("single use stream is already consumed");
        }
    }

    private final Archive.Entry entry;

    private final ByteSource content;

    private ArchiveEntryResource(final Archive.Entry entry) {
        super(new ArchiveEntryResourceAttributeView(entry));
        this.entry = Preconditions.checkNotNull(entry);
        // getInputStream is called here, when the resource is mapped, not when content is first
        // read.
        this.content = new SingleUseByteSource(entry.getInputStream());
    }

    /**
     * Attribute lookups go straight to the entry, so an unsupported type yields whatever the entry
     * returns for it.
     */
    @Override
    protected <A extends BasicFileAttributes> A readAttributes(final Class<A> type) {
        return entry.readAttributes(type);
    }

    @Override
    public ByteSource content() {
        return content;
    }

    /**
     * Used by ArchiveExpander to map each archive entry to a Resource.
     */
    static Func1<Archive.Entry, Resource> toResource() {
        return new Func1<Archive.Entry, Resource>() {
            @Override
            public Resource call(final Archive.Entry entry) {
                return new ArchiveEntryResource(entry);
            }
        };
    }
}
