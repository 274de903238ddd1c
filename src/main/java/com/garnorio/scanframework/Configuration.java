/*
 * Holds the scan settings and handler registries that the scanning stages read. Each setting lives
 * in an atomic or concurrent container, so it can be changed and read from different threads. The
 * handler collections are exposed as Observables built once over the live collections, so each new
 * subscription sees the handlers added up to that moment. Getters return the value current at call
 * time. The protected setters are the only way to change settings after construction.
 */
package com.garnorio.scanframework;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.tika.detect.Detector;

import rx.Observable;
import rx.functions.Func1;

class Configuration {

    /**
     * 65536.
     */
    private static final int DEFAULT_RESOURCE_BUFFER_SIZE = 64 * 1024;

    /**
     * Long.MAX_VALUE by default, effectively no size limit.
     */
    private static final long DEFAULT_MAX_RESOURCE_SIZE = Long.MAX_VALUE;

    /**
     * Integer.MAX_VALUE by default, effectively unlimited. ArchiveExpander counts this down one
     * level per nested archive.
     */
    private static final int DEFAULT_NESTING = Integer.MAX_VALUE;

    private final AtomicReference<ErrorHandler> errors;

    private final Collection<Func1<Resource, Observable<AssetAttribute>>> assetAttributeHandlers;

    private final Collection<StreamAssetAttributeHandler<?, ?>> streamAssetAttributeHandlers;

    /**
     * The same set instance is passed to the standard handler and the standard stream handlers,
     * and addStandardAssetAttribute adds into that instance.
     */
    private final Set<StandardAssetAttributes.StandardKey<?>> standardAssetAttributeKeys;

    private final AtomicInteger resourceBufferSize;

    private final AtomicLong maxResourceSize;

    private final AtomicInteger nesting;

    private final AtomicReference<Detector> contentTypeDetector;

    private final Observable<Func1<Resource, Observable<AssetAttribute>>> assetAttributeHandlersView;

    private final Observable<StreamAssetAttributeHandler<?, ?>> streamAssetAttributeHandlersView;

    Configuration() {
        errors = new AtomicReference<ErrorHandler>(new ErrorHandler());

        // Concurrent deques keep insertion order and tolerate adds during iteration. The two
        // built-in handlers added below always come first.
        assetAttributeHandlers = new ConcurrentLinkedDeque<>();
        streamAssetAttributeHandlers = new ConcurrentLinkedDeque<>();
        standardAssetAttributeKeys = new CopyOnWriteArraySet<>();
        assetAttributeHandlers.add(new StandardAssetAttributes.StandardAssetAttributeHandler(standardAssetAttributeKeys));
        assetAttributeHandlers.add(new ScanResource.ScanResourceAssetAttributeHandler());

        // Observable.from iterates the deque on each subscription rather than now, so handlers
        // added later are included.
        assetAttributeHandlersView = Observable.from(assetAttributeHandlers);

        // The standard stream handlers are emitted merged with the ones added through
        // addStreamAssetAttributeHandler.
        streamAssetAttributeHandlersView = StandardAssetAttributes
                .standardStreamAssetAttributeHandlers(standardAssetAttributeKeys)
                .mergeWith(Observable.from(streamAssetAttributeHandlers));

        resourceBufferSize = new AtomicInteger(DEFAULT_RESOURCE_BUFFER_SIZE);

        maxResourceSize = new AtomicLong(DEFAULT_MAX_RESOURCE_SIZE);

        nesting = new AtomicInteger(DEFAULT_NESTING);

        contentTypeDetector = new AtomicReference<Detector>(new MinimalDetector());
    }

    public ErrorHandler errors() {
        return errors.get();
    }

    public Observable<Func1<Resource, Observable<AssetAttribute>>> assetAttributeHandlers() {
        return assetAttributeHandlersView;
    }

    public Observable<StreamAssetAttributeHandler<?, ?>> streamAssetAttributeHandlers() {
        return streamAssetAttributeHandlersView;
    }

    public int resourceBufferSize() {
        return resourceBufferSize.get();
    }

    public long maxResourceSize() {
        return maxResourceSize.get();
    }

    public int nesting() {
        return nesting.get();
    }

    public Detector contentTypeDetector() {
        return contentTypeDetector.get();
    }

    /**
     * Unlike the other reference setters, this one performs no null check.
     */
    protected void setErrors(final ErrorHandler errors) {
        this.errors.set(errors);
    }

    protected void addAssetAttributeHandler(final AssetAttributeHandler<?> handler) {
        assetAttributeHandlers.add(Preconditions.checkNotNull(handler));
    }

    protected void addStreamAssetAttributeHandler(final StreamAssetAttributeHandler<?, ?> handler) {
        streamAssetAttributeHandlers.add(Preconditions.checkNotNull(handler));
    }

    protected void addStandardAssetAttribute(final StandardAssetAttributes.StandardKey<?> key) {
        standardAssetAttributeKeys.add(Preconditions.checkNotNull(key));
    }

    protected void setResourceBufferSize(final int resourceBufferSize) {
        this.resourceBufferSize.set(resourceBufferSize);
    }

    protected void setMaxResourceSize(final long maxResourceSize) {
        this.maxResourceSize.set(maxResourceSize);
    }

    /**
     * With a value of 0 or less, ArchiveExpander still reads archives to settle the archive flag
     * but emits none of their entries.
     */
    protected void setNesting(final int nesting) {
        this.nesting.set(nesting);
    }

    protected void setContentTypeDetector(final Detector contentTypeDetector) {
        this.contentTypeDetector.set(Preconditions.checkNotNull(contentTypeDetector));
    }
}
