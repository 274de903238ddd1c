package com.garnorio.scanframework;

import com.garnorio.rxfiles.archive.Archive;
import com.garnorio.rxfiles.archive.ArchiveTraversalException;
import com.garnorio.rxfiles.archive.reader.TarArchiveFileAttribtues;
import com.garnorio.rxfiles.rx.OperatorSuppressError;
import com.garnorio.rxfiles.rx.RxUtils;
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
import rx.functions.Actions;
import rx.functions.Func1;

/**
 * Turns each resource into a scan resource and expands it if it is an archive. An archive's
 * entries are emitted first, then the archive resource itself.
 */
class ArchiveExpander implements Observable.Transformer<Resource, Resource>
{
    /**
     * Returns true only for traversal errors caused by an archive or compressor exception, or
     * rooted in an unsupported zip feature. Those errors are suppressed as "not an archive"; every
     * other error still reaches the subscriber.
     */
    private static final Func1<Throwable,Boolean> NOT_ARCHIVE_EXCEPTION_FILTER =
            new Func1<Throwable,Boolean>()
            {
                @Override
                public Boolean call(Throwable t)
                {
                    if (t instanceof ArchiveTraversalException)
                    {
                        Throwable cause = t.getCause();
                        if (cause instanceof ArchiveException || cause instanceof CompressorException)
                        {
                            return true;
                        }
                        Throwable rootCause = Throwables.getRootCause(cause);
                        if (rootCause instanceof UnsupportedZipFeatureException)
                        {
                            return true;
                        }
                    }
                    return false;
                }
            };
    /**
     * Drops tar PAX global header entries. Entries from non-tar archives have no tar attributes
     * (null), so they are kept.
     */
    private static final Func1<Archive.Entry, Boolean> PAX_GLOBAL_HEADER_FILTER =
            new Func1<Archive.Entry, Boolean>()
            {
                @Override
                public Boolean call(Archive.Entry entry)
                {
                    TarArchiveFileAttribtues attrs = entry.readAttributes(TarArchiveFileAttribtues.class);
                    return attrs == null || !attrs.isGlobalPaxHeader();
                }
            };
    // Mime types we can skip right off the bat. This is just a minor optimization.
    private static final Set<MediaType> NOT_ARCHIVE_TYPES = ImmutableSet.<MediaType>builder()
            // None of the supported formats will start with the PNG signature. This assertion
            // is based on the fact that PNG files are required to HEX as 89504e47 0d0a1a0a:
            // http://www.w3.org/TR/PNG/#5PNG-file-signature
            .add(MediaType.PNG)
            .build();

    private final Configuration config;
    private final Observable.Transformer<Resource, Resource> toScanResource;
    private final int nesting;
    private final Set<HashCode> seenHashCodes;

    ArchiveExpander(Configuration config, Observable.Transformer<Resource, Resource> toScanResource)
    {
        // The outermost expander starts with the configured nesting level and no ancestor hashes.
        this(config, toScanResource, config.nesting(), ImmutableSet.<HashCode>of());
    }

    private ArchiveExpander(Configuration config, Observable.Transformer<Resource, Resource> toScanResource,
                            int nesting, Set<HashCode> seenHashCodes)
    {
        this.config = Preconditions.checkNotNull(config);
        this.toScanResource = Preconditions.checkNotNull(toScanResource);
        this.nesting = nesting;
        // Stores an immutable snapshot, so the union view passed in by recursiveExpansion is
        // copied and does not stay linked to the parent's set.
        this.seenHashCodes = ImmutableSet.copyOf(seenHashCodes);
    }

    /**
     * Expands the archive represented in the passed resource observable, if the resource is an
     * archive.
     */
    @Override
    public Observable<Resource> call(Observable<Resource> resources)
    {
        return resources.compose(toScanResource).flatMap(
                new Func1<Resource, Observable<Resource>>()
                {
                    @Override
                    public Observable<Resource> call(Resource resource)
                    {
                        ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
                        Observable<Resource> result;
                        if (definitelyNotAnArchive(attributes))
                        {
                            result = Observable.just(resource);
                        }
                        else
                        {
                            // Marks the resource as an archive only once Archive.from emits, i.e.
                            // once the content was recognised.
                            Observable<Archive.Entry> entries = Archive.from(attributes.identifier(), resource.content())
                                    .doOnNext(updateResourceAttributeView(resource.getResourceAttributeView()))
                                    .compose(Archive.expand())
                                    .lift(ignoreNotArchiveException());
                            // This checks the configured nesting, not this level's count. With
                            // nesting off, entries are still traversed and dropped, so the archive
                            // flag gets set and real errors still surface, but no entries are
                            // emitted.
                            if (config.nesting() <= 0)
                            {
                                result = entries.ignoreElements().cast(Resource.class);
                            }
                            else
                            {
                                result = entries.filter(PAX_GLOBAL_HEADER_FILTER)
                                        .map(ArchiveEntryResource.toResource())
                                        .compose(toScanResource)
                                        .compose(recursiveExpansion(resource));

                            }
                            // Appending the archive after its entries means downstream always sees
                            // children before their container.
                            result = result.concatWith(Observable.just(resource));
                        }
                        return result;
                    }
                });
    }

    /**
     * Directories and PNG content are never opened. Octet-stream content is always attempted, even
     * when it is listed as a non-archive type.
     */
    private boolean definitelyNotAnArchive(ResourceFileAttributes attributes)
    {
        if (attributes.isDirectory())
        {
            return true;
        }

        MediaType contentType = attributes.contentType();
        // Detecting an archive from an unknown MimeType is pretty tricky, so
        // octet streams always go on to expansion
        if (!contentType.is(MediaType.OCTET_STREAM))
        {
            for (MediaType type : NOT_ARCHIVE_TYPES)
            {
                if (contentType.is(type))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private Action1<Archive> updateResourceAttributeView(final ResourceAttributeView resourceAttributeView)
    {
        return new Action1<Archive>()
        {
            @Override
            public void call(Archive archive)
            {
                resourceAttributeView.setArchive(true);
            }
        };
    }

    /**
     * If extracting of the archive fails because the archive is not supported or corrupt, this error will
     * be suppressed, so that content which is not really an archive doesn't produce error messages.
     */
    private Observable.Operator<Archive.Entry, Archive.Entry> ignoreNotArchiveException()
    {
        return new OperatorSuppressError<>(NOT_ARCHIVE_EXCEPTION_FILTER, Actions.<Throwable>empty());
    }

    /**
     * Performs recursive expansion of a resource's content, if the nest feature is enabled and
     * tracking the number of nested levels so that we don't expand inverted pyramids, e.g.,
     * a 42.zip.
     */
    private Observable.Transformer<Resource, Resource> recursiveExpansion(Resource resource)
    {
        // Counts down per archive level. With config.nesting() = 2, expanders run at levels 2, 1
        // and 0. The level-0 one still opens archives, but it emits their entries without
        // expanding them.
        if (nesting <= 0)
        {
            return RxUtils.noop();
        }

        try
        {
            // The container's hash is passed down, so an entry whose bytes equal an enclosing
            // archive is caught. Only ancestors on the current path are compared, not siblings.
            HashCode hashCode = resource.content().hash(Hashing.sha1());
            if (seenHashCodes.contains(hashCode))
            {
                // This is a quine. Expanding this archive would be catastrophic, skip it.
                return config.errors().forQuineArchive();
            }

            return new ArchiveExpander(
                    config,
                    toScanResource,
                    nesting - 1,
                    Sets.union(ImmutableSet.of(hashCode), seenHashCodes)
            );
        }
        catch (IOException ignored)
        {
            // The content could not be hashed; keep expanding without quine tracking for it.
            return new ArchiveExpander(
                    config,
                    toScanResource,
                    nesting - 1,
                    seenHashCodes
            );
        }
    }
}
