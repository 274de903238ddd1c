package com.garnorio.scanframework;

import com.garnorio.rxfiles.archive.Archive;
import com.garnorio.rxfiles.archive.reader.ArchiveEntryFileAttributes;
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

final class ArchiveEntryResource extends Resource
{
    static Func1<Archive.Entry, Resource> toResource()
    {
        return new Func1<Archive.Entry, Resource>()
        {
            @Override
            public Resource call(Archive.Entry entry)
            {
                return new ArchiveEntryResource(entry);
            }
        };
    }

    private final Archive.Entry entry;
    private final ByteSource content;

    @Override
    protected <A extends BasicFileAttributes> A readAttributes(Class<A> type)
    {
        return entry.readAttributes(type);
    }

    @Override
    public ByteSource content()
    {
        return content;
    }

    private ArchiveEntryResource(Archive.Entry entry)
    {
        super(new ArchiveEntryResourceAttributeView(entry));

        this.entry = Preconditions.checkNotNull(entry);
        // The entry's stream is taken once, when the resource is built, so this content can be
        // opened only once. A second openStream fails with an IOException.
        this.content = new SingleUseByteSource(entry.getInputStream());
    }

    /**
     * getAndSet(null) hands the stream to exactly one caller, even when callers race. Every later
     * caller gets null and fails.
     */
    private final class SingleUseByteSource extends ByteSource
    {
        private final AtomicReference<InputStream> stream;

        private SingleUseByteSource(InputStream stream)
        {
            this.stream = new AtomicReference<>(stream);
        }

        @Override
        public InputStream openStream() throws IOException
        {
            InputStream stream = this.stream.getAndSet(null);
            if (stream == null)
            {
                throw new IOException("single use stream is already consumed");
            }
            return stream;
        }
    }

    private static final class ArchiveEntryResourceAttributeView extends ResourceAttributeView
    {

        private ArchiveEntryResourceAttributeView(final Archive.Entry entry)
        {
            super(buildIdentifier(entry), new Supplier<BasicFileAttributes>()
            {
                @Override
                public BasicFileAttributes get()
                {
                    return entry.readAttributes(BasicFileAttributes.class);
                }
            });
        }

        private static URI buildIdentifier(Archive.Entry entry)
        {
            try
            {
                ArchiveEntryFileAttributes attrs = entry.readAttributes(ArchiveEntryFileAttributes.class);

                String scheme = attrs.archiverName();
                // A URI scheme must begin with a letter, so "7z" would make new URI throw
                // URISyntaxException.
                if (scheme.equals("7z"))
                {
                    scheme = "sevenZ";
                }
                // Builds scheme:identifier#name, escaping the identifier as a path segment and the
                // name as a fragment. For example, "zip", "a b" and "c d" give "zip:a%20b#c%20d".
                return new URI(
                        scheme + ':' +
                                UrlEscapers.urlPathSegmentEscaper().escape(attrs.archiveIdentifier().toString()) + '#' +
                                UrlEscapers.urlFragmentEscaper().escape(attrs.name()));
            } catch (URISyntaxException e)
            {
                throw new IllegalStateException("failed to construct URI", e);
            }
        }
    }
}
