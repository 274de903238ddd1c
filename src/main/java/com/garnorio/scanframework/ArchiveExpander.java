/*
 * An Rx transformer that adds archive entries to a stream of resources, recursing into nested
 * archives down to a depth limit. Each incoming resource first passes through toScanResource. A
 * directory or a listed media type is then emitted unchanged. Anything else is opened as an
 * archive: its entries are wrapped, scanned and expanded by a child expander that has one less
 * nesting and the parent's content hash added. The parent is emitted after its entries. The
 * archive flag on each resource's view is set up front and cleared if reading fails with an
 * archive-format error, which is then suppressed. SHA-1 hashes of the enclosing archives detect an
 * archive that contains a copy of an ancestor.
 */
package com.garnorio.scanframework;

import com.garnorio.rxfiles.archive.Archive;
import com.garnorio.rxfiles.archive.ArchiveTraversalException;
import com.garnorio.rxfiles.archive.reader.TarArchiveFileAttribtues;
import com.garnorio.rxfiles.rx.OperatorSuppressError;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.net.MediaType;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException;
import org.apache.commons.compress.compressors.CompressorException;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

class ArchiveExpander implements Observable.Transformer<Resource, Resource> {

    /**
     * Passed to OperatorSuppressError together with the error filter. Its call ignores its
     * argument and marks the resource as not an archive.
     */
    private static final class ClearArchiveFlag implements Action1<Object> {

        private final Resource resource;

        private ClearArchiveFlag(final Resource resource) {
            this.resource = Preconditions.checkNotNull(resource);
        }

        @Override
        public void call(final Object ignored) {
            resource.getResourceAttributeView().setArchive(false);
        }
    }

    /**
     * Tells a "not an archive" failure apart from a real one. It is true when a traversal error is
     * directly caused by an ArchiveException or CompressorException, or has an
     * UnsupportedZipFeatureException as its root cause. Every other throwable gives false.
     */
    private static final Func1<Throwable, Boolean> NOT_ARCHIVE_EXCEPTION_FILTER = new Func1<Throwable, Boolean>() {
        @Override
        public Boolean call(final Throwable t) {
            if (t instanceof ArchiveTraversalException) {
                Throwable cause = t.getCause();
                if (cause instanceof ArchiveException || cause instanceof CompressorException) {
                    return true;
                }
                if (Throwables.getRootCause(cause) instanceof UnsupportedZipFeatureException) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Drops tar PAX global header entries. Entries whose attributes are not tar attributes
     * (readAttributes gives null) are kept.
     */
    private static final Func1<Archive.Entry, Boolean> PAX_GLOBAL_HEADER_FILTER = new Func1<Archive.Entry, Boolean>() {
        @Override
        public Boolean call(final Archive.Entry entry) {
            final TarArchiveFileAttribtues attrs = entry.readAttributes(TarArchiveFileAttribtues.class);
            return attrs == null || !attrs.isGlobalPaxHeader();
        }
    };

    /**
     * Identity transformer used once nesting is exhausted, so entries are emitted without being
     * opened as archives.
     */
    private static final Observable.Transformer<Resource, Resource> NO_MORE_NESTING = new Observable.Transformer<Resource, Resource>() {
        @Override
        public Observable<Resource> call(final Observable<Resource> t) {
            return t;
        }
    };

    /**
     * Media types never probed as archives.
     */
    private static final Set<MediaType> NOT_ARCHIVE_TYPES = ImmutableSet.<MediaType>builder()
        .add(MediaType.PNG)
        .build();

    private final Configuration config;

    private final Observable.Transformer<Resource, Resource> toScanResource;

    /**
     * Remaining depth for this expander. The top level starts at config.nesting(), and each child
     * gets one less.
     */
    private final int nesting;

    /**
     * Content hashes of the archives enclosing the current level. The set is copied to an
     * immutable set so that sibling children never share mutations.
     */
    private final Set<HashCode> seenHashCodes;

    ArchiveExpander(final Configuration config, final Observable.Transformer<Resource, Resource> toScanResource) {
        this(config, toScanResource, config.nesting(), ImmutableSet.<HashCode>of());
    }

    private ArchiveExpander(final Configuration config, final Observable.Transformer<Resource, Resource> toScanResource, final int nesting, final Set<HashCode> seenHashCodes) {
        this.config = Preconditions.checkNotNull(config);
        this.toScanResource = Preconditions.checkNotNull(toScanResource);
        this.nesting = nesting;
        this.seenHashCodes = ImmutableSet.copyOf(seenHashCodes);
    }

    @Override
    public Observable<Resource> call(final Observable<Resource> resources) {
        // flatMap merges the per-resource results, so the output of different resources may
        // interleave. Within one resource, concatWith keeps the entries before the resource
        // itself.
        return resources
            .compose(toScanResource)
            .flatMap(new Func1<Resource, Observable<Resource>>() {
                @Override
                public Observable<Resource> call(final Resource resource) {
                    final ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
                    final Observable<Resource> result;
                    if (definitelyNotAnArchive(attributes)) {
                        // special case, don't do archive detection on directories or certain media types
                        resource.getResourceAttributeView().setArchive(false);
                        result = Observable.just(resource);
                    } else {
                        // presume this is an archive for now; the flag is cleared again if reading
                        // the entries fails with an archive or compressor error
                        resource.getResourceAttributeView().setArchive(true);
                        // The resource's content source is handed to the archive reader. For
                        // archive entries, this is the single-use source.
                        final Archive archive = Archive.from(attributes.identifier(), resource.content());
                        final Observable<Archive.Entry> entries = archive.entries()
                                .lift(clearArchiveFlag(resource));

                        final Observable<Resource> newEntries;
                        // This checks the configured value, not this.nesting. With nesting 0 or
                        // less, the entries are still read so that a format error can clear the
                        // archive flag, but none are emitted.
                        if (config.nesting() <= 0) {
                            newEntries = entries.ignoreElements().cast(Resource.class);
                        } else {
                            newEntries = entries
                                    .filter(PAX_GLOBAL_HEADER_FILTER)
                                    .map(ArchiveEntryResource.toResource())
                                    .compose(toScanResource)
                                    .compose(recursiveExpansion(resource));
                        }

                        // The parent comes last, so by the time it is emitted its archive flag
                        // reflects whether its entries could be read.
                        result = newEntries.concatWith(Observable.just(resource));
                    }
                    return result;
                }
            });
    }

    /**
     * Directories always qualify. The octet-stream default, meaning no known type, skips the media
     * type loop.
     */
    private boolean definitelyNotAnArchive(final ResourceFileAttributes attributes) {
        if (attributes.isDirectory()) {
            return true;
        }
        final MediaType contentType = attributes.contentType();
        if (!contentType.is(MediaType.OCTET_STREAM)) {
            for (final MediaType type : NOT_ARCHIVE_TYPES) {
                if (contentType.is(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Observable.Operator<Archive.Entry, Archive.Entry> clearArchiveFlag(final Resource resource) {
        return new OperatorSuppressError<Archive.Entry>(NOT_ARCHIVE_EXCEPTION_FILTER, new ClearArchiveFlag(resource));
    }

    /**
     * With config nesting 2: the top expander (2) hands an archive's entries to a child (1), whose
     * archive entries go to a child (0). Entries of archives found at that level go through
     * NO_MORE_NESTING, so they are emitted but never opened.
     */
    private Observable.Transformer<Resource, Resource> recursiveExpansion(final Resource resource) {
        if (nesting > 0) {
            try {
                // Hashing reads the content once more through its ByteSource.
                final HashCode hashCode = resource.content().hash(Hashing.sha1());
                if (seenHashCodes.contains(hashCode)) {
                    // A hash already present on the chain means the archive contains a copy of an
                    // enclosing archive, so the error handler's transformer takes over the
                    // entries.
                    return config.errors().forQuineArchive();
                } else {
                    return new ArchiveExpander(config, toScanResource, nesting - 1, Sets.union(ImmutableSet.of(hashCode), seenHashCodes));
                }
            } catch (final IOException ignored) {
                // If the content cannot be read for hashing, the child keeps the existing hashes,
                // and this level takes no part in loop detection.
                return new ArchiveExpander(config, toScanResource, nesting - 1, seenHashCodes);
            }
        } else {
            return NO_MORE_NESTING;
        }
    }
}
