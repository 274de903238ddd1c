/*
 * Implements Configuration by passing every call, unchanged, to the object returned by delegate(),
 * which subclasses supply. Overriding a single method changes just that behaviour. Because
 * delegate() is called again for every method, the target may differ between calls, as in
 * ContextConfiguration, which returns the current thread's context. SimpleForwardingConfiguration
 * fixes the target once at construction and makes delegate() final.
 */
package com.garnorio.scan.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import com.garnorio.scan.Asset;
import com.garnorio.scan.AssetHandler;
import com.garnorio.scan.Configuration;
import com.garnorio.scan.core.util.concurrent.FutureCallbackList;
import com.google.common.collect.ForwardingObject;

import java.nio.file.FileVisitOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * {@link Configuration} forwarding class.
 */
public abstract class ForwardingConfiguration extends ForwardingObject implements Configuration {
    /**
     * Single-instance convenience class.
     */
    public abstract static class SimpleForwardingConfiguration extends ForwardingConfiguration {
        /**
         * Required non-null; fixed for the life of the forwarder.
         */
        private final Configuration delegate;

        protected SimpleForwardingConfiguration(Configuration delegate) {
            this.delegate = checkNotNull(delegate);
        }

        @Override
        protected final Configuration delegate() {
            return delegate;
        }
    }

    protected ForwardingConfiguration() {
    }

    @Override
    protected abstract Configuration delegate();

    @Override
    public Configuration forPath(Path path) {
        return delegate().forPath(path);
    }

    @Override
    public Map<String, ?> fileSystemEnvironment() {
        return delegate().fileSystemEnvironment();
    }

    @Override
    public int maxDepth() {
        return delegate().maxDepth();
    }

    @Override
    public Set<FileVisitOption> fileVisitOptions() {
        return delegate().fileVisitOptions();
    }

    @Override
    public PathMatcher assetPathMatcher() {
        return delegate().assetPathMatcher();
    }

    @Override
    public PathMatcher traversalPathMatcher() {
        return delegate().traversalPathMatcher();
    }

    @Override
    public Executor executionPolicy() {
        return delegate().executionPolicy();
    }

    @Override
    public FutureCallbackList<Asset> callbacks() {
        return delegate().callbacks();
    }

    @Override
    public Iterable<AssetHandler.Key<?>> assetHandlerKeys() {
        return delegate().assetHandlerKeys();
    }

    @Override
    public <T> AssetHandler<T> assetHandler(AssetHandler.Key<T> key) {
        return delegate().assetHandler(key);
    }
}
