/*
 * Wraps scanned resources so that their content is read in one pass up front. During that pass the
 * bytes feed the stream attribute handlers, a head buffer used for content-type detection, a SHA-1
 * hasher and a zip detector, and, where needed, a buffer from which the content is read back
 * later. wrap converts incoming resources, ScanResourceAssetAttributeHandler later exposes the
 * attributes the handlers produced, and release returns an action that drops the buffered content.
 * An IOException during the read is captured as a byte source that throws when opened, rather than
 * escaping from create.
 */
package com.garnorio.scanframework;

import com.garnorio.rxfiles.archivers.zip.ZipDetector;
import com.garnorio.rxfiles.io.ForwardingByteSource;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.garnorio.rxfiles.io.SimpleResourceByteSource;
import com.garnorio.scanframework.io.FileBackedOutputStream;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.net.MediaType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MimeTypes;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;

class ScanResource extends Resource
{

    /**
     * Null resources are dropped and already wrapped ones pass through unchanged, so applying the
     * function twice does not read the content twice.
     */
    static Func1<Resource,Observable<Resource>> wrap(final Configuration config)
    {
        return new Func1<Resource, Observable<Resource>>()
        {
            @Override
            public Observable<Resource> call(@Nullable Resource resource)
            {
                if (resource instanceof ScanResource)
                {
                    return Observable.just(resource);
                }
                else if (resource != null)
                {
                    return Observable.just(ScanResource.create(resource, config));
                }
                else
                {
                    return Observable.empty();
                }
            }
        };
    }

    /**
     * After the returned action runs, opening the content throws an IOException; for anything
     * other than a ScanResource the action does nothing.
     */
    static Action0 release(Resource resource)
    {
        if (resource instanceof ScanResource)
        {
            final ScanResource scanResource = (ScanResource) resource;
            return new Action0()
            {
                @Override
                public void call()
                {
                    if (scanResource.content instanceof ReleaseableByteSource)
                    {
                        ((ReleaseableByteSource)scanResource.content).release();
                    }
                }
            };
        }
        else
        {
            return Actions.empty();
        }
    }

    static final class ScanResourceAssetAttributeHandler implements Func1<Resource, Observable<AssetAttribute>>
    {
        @Override
        public Observable<AssetAttribute> call(Resource resource)
        {
            // Other resources contribute no attributes, since only create runs the stream
            // handlers.
            if (resource instanceof ScanResource)
            {
                return ((ScanResource)resource).assetAttributes;
            }
            return Observable.empty();
        }
    }

    // Forwards to the delegate until released; after that, opening the content fails and the
    // release action has been run on the former delegate.
    private static final class ReleaseableByteSource extends ForwardingByteSource
    {
        /**
         * Shared sentinel; release compares against it by identity to tell whether the source was
         * already released.
         */
        private static final ByteSource RELEASED = new FailedScanByteSource(new Supplier<IOException>()
        {
            @Override
            public IOException get()
            {
                return new IOException("Byte source was released");
            }
        });

        private final AtomicReference<ByteSource> delegate;
        private final Action1<ByteSource> onRelease;

        private ReleaseableByteSource(ByteSource delegate, Action1<ByteSource> onRelease)
        {
            this.delegate = new AtomicReference<>(Preconditions.checkNotNull(delegate));
            this.onRelease = Preconditions.checkNotNull(onRelease);
        }

        @Override
        protected ByteSource delegate()
        {
            return delegate.get();
        }

        public void release()
        {
            // getAndSet makes the swap atomic, so the release action runs at most once even when
            // release is called repeatedly or concurrently.
            ByteSource released = delegate.getAndSet(RELEASED);
            if (released != RELEASED)
            {
                onRelease.call(released);
            }
        }
    }

    private static class FailedScanByteSource extends SimpleResourceByteSource
    {
        private final Supplier<IOException> failureFactory;

        protected FailedScanByteSource(Supplier<IOException> failureFactory)
        {
            // openStream ignores this empty source and always throws.
            super(ByteSource.empty());
            this.failureFactory = Preconditions.checkNotNull(failureFactory);
        }

        @Override
        public InputStream openStream() throws IOException
        {
            // A new exception is built for every open, and fillInStackTrace records the stack of
            // this call.
            IOException toThrow = failureFactory.get();
            toThrow.fillInStackTrace();
            throw toThrow;
        }
    }

    private static final class ResourceTempFileFactory extends FileBackedOutputStream.TemporaryFileFactory
    {
        private static final CharMatcher REPLACE = CharMatcher.anyOf(".");

        private final ResourceFileAttributes attributes;

        protected ResourceTempFileFactory(ResourceFileAttributes attributes)
        {
            this.attributes = Preconditions.checkNotNull(attributes);
        }

        @Override
        protected String prefix()
        {
            // Runs of dots in the name become a single dash, so "app.tar.gz" gives the prefix
            // "ResourceBuffer-app-tar-gz.".
            return "ResourceBuffer-" + REPLACE.collapseFrom(attributes.hierarchicalIdentifier().getName(), '-') + '.';
        }
    }

    private final Resource resource;
    private final ByteSource content;
    private final Observable<AssetAttribute> assetAttributes;

    @Override
    public <A extends BasicFileAttributes> A readAttributes(Class<A> type)
    {
        return resource.attributes(type);
    }

    @Override
    public ByteSource content()
    {
        // Returns the current delegate rather than the wrapper, so callers get the source built in
        // create or, once it is released, the failing sentinel.
        if (content instanceof ReleaseableByteSource)
        {
            return ((ReleaseableByteSource) content).delegate();
        }
        else
        {
            return content;
        }
    }

    private ScanResource(Resource resource, ByteSource content, Observable<AssetAttribute> assetAttributes)
    {
        super(resource.getResourceAttributeView());

        this.resource = Preconditions.checkNotNull(resource);
        this.content = Preconditions.checkNotNull(content);
        this.assetAttributes = Preconditions.checkNotNull(assetAttributes);
    }

    private static ScanResource create(final Resource resource, Configuration config)
    {
        final ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
        Observable<AssetAttribute> assetAttributes = Observable.empty();

        Action1<ByteSource> onContentRelease = Actions.empty();
        ByteSource source;
        // Directories have no content; opening theirs throws FileNotFoundException naming the
        // path.
        if (attributes.isDirectory())
        {
            source = new FailedScanByteSource(new Supplier<IOException>()
                                              {
                                                  @Override
                                                  public IOException get()
                                                  {
                                                      return new FileNotFoundException(attributes.hierarchicalIdentifier().getPath() + " (Is a directory)");
                                                  }
                                              }
            );
        }
        else
        {
            final long size = attributes.size();
            final int headSize = headSize(config.contentTypeDetector());
            final long maxResourceSize = config.maxResourceSize();

            int resourceBufferSize = config.resourceBufferSize();
            boolean needsBuffer = true;
            // Example with a buffer size of 1,048,576: a 500,000-byte resource is buffered at that
            // size. A 5,000,000-byte PathResource gets no buffer and is read again from its own
            // content, and any other resource of that size gets a buffer created with size 0.
            if (size > resourceBufferSize)
            {
                // For a path system, we can just reopen the stream. This can act as our resource buffer of sorts.
                if (resource instanceof PathResource)
                {
                    needsBuffer = false;
                }
                else
                {
                    resourceBufferSize = 0;
                }
            }

            final OutputStream streamTo;
            ByteSource readBack;
            if (needsBuffer)
            {
                final FileBackedOutputStream resourceBuffer = new FileBackedOutputStream(
                        resourceBufferSize,
                        false,
                        new ResourceTempFileFactory(attributes));
                streamTo = resourceBuffer;
                readBack = resourceBuffer.asByteSource();
                // A failing reset is swallowed here, so running the release action never throws.
                onContentRelease = new Action1<ByteSource>()
                {
                    @Override
                    public void call(ByteSource ignored)
                    {
                        // Release our temporary file and reset the stream back to the head
                        try
                        {
                            resourceBuffer.reset();
                        }
                        catch (IOException ignoredException)
                        {
                        }
                    }
                };
            }
            else
            {
                // Without a buffer the copy goes nowhere, and later reads reopen the resource's
                // own content.
                streamTo = ByteStreams.nullOutputStream();
                readBack = resource.content();
            }

            source = ResourceByteSource.create(readBack);
            // Bytes written to head become the source's head, which is read back below for
            // content-type detection.
            OutputStream head = ((ResourceByteSource) source).resetHeadBuffer(headSize);
            Hasher sha1 = Hashing.sha1().newHasher();

            byte[] buffer = new byte[4096];
            ZipDetector zip = ZipDetector.create();

            // The handlers wrap streamTo, so every byte written reaches both the handlers and the
            // buffer or null stream.
            try (StreamAssetAttributeHandler.AssetAttributeHandlerOutputStream out =
                         StreamAssetAttributeHandler.AssetAttributeHandlerOutputStream.create(streamTo, config.streamAssetAttributeHandlers()))
            {
                // The handlers' output is closed before their asset attributes are collected
                try
                {
                    try (InputStream in = resource.content().openStream())
                    {
                        int read;
                        long totalRead = 0;

                        while ((read = in.read(buffer)) != -1)
                        {
                            // The limit is checked on bytes actually read, not on the reported
                            // size, so a resource larger than its attributes claim is still
                            // stopped. With a limit of 100 and chunks of 60, the second chunk
                            // brings the total to 120 and throws before it is written anywhere.
                            totalRead = totalRead + read;
                            if (totalRead > maxResourceSize)
                            {
                                throw new ResourceSizeLimitExceededException(maxResourceSize, size);
                            }

                            out.write(buffer, 0, read);
                            head.write(buffer, 0, read);

                            sha1.putBytes(buffer, 0, read);
                            zip.putBytes(buffer, 0, read);
                        }

                        out.flush();
                        head.flush();
                    }
                }
                finally
                {
                    out.close();
                }

                // Attributes are collected only after close, and stay empty if the read above
                // throws.
                assetAttributes = out.assetAttributes();

                // Detection reads only the head, so it does not reopen the resource.
                detectAllTheThings(resource.getResourceAttributeView(), ((ResourceByteSource) source).head(), config);

                // Hands the zip detector's result and the SHA-1 from the single pass to the
                // source, so neither needs a second read.
                zip.writeSignature((ResourceByteSource) source);
                ((ResourceByteSource) source).precomputeHash(Hashing.sha1(), sha1.hash());
            } catch (final IOException e)
            {
                // If this fails because the input buffer is on disk, remove it. Otherwise we leak it.
                if (streamTo instanceof FileBackedOutputStream)
                {
                    // Resetting removes an on-disk buffer; a failing reset is kept as a suppressed
                    // exception on the original.
                    try
                    {
                        ((FileBackedOutputStream)streamTo).reset();
                    }
                    catch (IOException resetException)
                    {
                        e.addSuppressed(resetException);
                    }
                }
                // Every later open throws a new IOException wrapping the original, so the failure
                // surfaces when the content is read rather than from create.
                source = new FailedScanByteSource(
                        new Supplier<IOException>()
                        {
                            @Override
                            public IOException get()
                            {
                                return new IOException(e.getMessage(), e);
                            }
                        }
                );
            }
        }

        // Every result wraps its source, including directories and failed reads, so release works
        // the same way for all of them; the release action is either empty or resets the buffer.
        return new ScanResource(resource, new ReleaseableByteSource(source, onContentRelease), assetAttributes);
    }

    /**
     * Example: a detector reporting 100 bytes gets 512, and an unknown detector gets 64,000.
     */
    private static int headSize(Detector detector)
    {
        int minLength;
        if (detector instanceof MinimalDetector)
        {
            minLength = ((MinimalDetector) detector).getMinLength();
        }
        else if (detector instanceof MimeTypes)
        {
            minLength = ((MimeTypes) detector).getMinLength();
        }
        else
        {
            // Unknown detectors get a generous head buffer
            minLength = 64_000;
        }

        // Never use a head buffer smaller than 512 bytes
        return Math.max(minLength, 512);
    }

    private static void detectAllTheThings(ResourceAttributeView attributeView, InputStream input, Configuration config)
    {
        ResourceFileAttributes attributes = attributeView.readAttributes();

        Metadata metadata = new Metadata();
        metadata.set(Metadata.RESOURCE_NAME_KEY, attributes.hierarchicalIdentifier().getName());
        // Clearing the content type leaves the name and the bytes as the only hints for the
        // detector.
        metadata.set(Metadata.CONTENT_TYPE, null);

        try
        {
            // Tika's media type is converted to Guava's through its string form; an IOException
            // from detection falls back to application/octet-stream.
            MediaType contentType = MediaType.parse(config.contentTypeDetector().detect(input, metadata).toString());
            attributeView.setContentType(contentType);
        }
        catch (IOException e)
        {
            attributeView.setContentType(MediaType.OCTET_STREAM);
        }
    }
}
