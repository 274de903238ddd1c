package com.garnorio.scan;

import static com.garnorio.scan.core.nio.file.MorePaths.all;
import static com.garnorio.scan.core.nio.file.MorePaths.and;
import static com.garnorio.scan.core.nio.file.MorePaths.or;
import static com.garnorio.scan.core.nio.file.MorePaths.unconfigurablePathMatcher;
import static com.garnorio.scan.core.util.concurrent.FutureCallbackList.immutableCopyOf;
import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.of;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.util.concurrent.MoreExecutors.sameThreadExecutor;
import static java.nio.file.FileVisitOption.FOLLOW_LINKS;

import com.garnorio.scan.AssetHandler.Key;
import com.garnorio.scan.core.util.concurrent.FutureCallbackList;
import com.garnorio.scan.core.util.concurrent.FutureCallbacks;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;

import java.nio.file.FileVisitOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A builder of scanner configuration instances; once constructed instances are
 * {@link Configuration} objects.
 * 
 */
public final class ConfigBuilder {
    /**
     * Links are followed unless a configuration says otherwise.
     */
    private static final Set<FileVisitOption> DEFAULT_FILE_VISIT_OPTIONS =
            ImmutableSet.of(FOLLOW_LINKS);
    /**
     * A single empty callback list is shared by every configuration that registers no callbacks.
     */
    private static final FutureCallbackList<Asset> DEFAULT_CALLBACKS =
            FutureCallbackList.immutableCopyOf(
                    FutureCallbackList.<Asset> newFutureCallbackList());

    /**
     * This is the final parent in the chain. A root builder falls back to these values for
     * anything it leaves unset. It has no handler keys and no path sub-configurations.
     */
    public enum DefaultConfiguration implements Configuration {
        INSTANCE {

            @Override
            public Configuration forPath(Path path) {
                return this;
            }

            @Override
            public Map<String, ?> fileSystemEnvironment() {
                return ImmutableMap.of();
            }

            @Override
            public int maxDepth() {
                // Integer.MAX_VALUE stands for unlimited depth.
                return Integer.MAX_VALUE;
            }

            @Override
            public Set<FileVisitOption> fileVisitOptions() {
                return DEFAULT_FILE_VISIT_OPTIONS;
            }

            @Override
            public PathMatcher assetPathMatcher() {
                return all();
            }

            @Override
            public PathMatcher traversalPathMatcher() {
                return all();
            }

            @Override
            public Executor executionPolicy() {
                // Tasks run on the calling thread unless an executor is configured.
                return sameThreadExecutor();
            }

            @Override
            public FutureCallbackList<Asset> callbacks() {
                return DEFAULT_CALLBACKS;
            }

            @Override
            public Iterable<Key<?>> assetHandlerKeys() {
                return ImmutableSet.of();
            }

            @Override
            public <T> AssetHandler<T> assetHandler(Key<T> key) {
                // The key set is empty, so every key is unknown here.
                throw new IllegalArgumentException(
                        "no default asset handlers");
            }
        }
    }

    /**
     * Each value left unset on the builder is taken from the parent passed as defaults. For a root
     * configuration the parent is DefaultConfiguration; for a path configuration it is the
     * enclosing SimpleConfiguration.
     */
    @Immutable
    public static final class SimpleConfiguration implements
            Configuration {
        private final Map<PathMatcher, Configuration> pathConfigurations;
        private final Map<String, ?> fileSystemEnvironment;
        private final int maxDepth;
        private final Set<FileVisitOption> fileVisitOptions;
        private final PathMatcher assetPathMatcher;
        private final PathMatcher traversalPathMatcher;
        private final Executor executionPolicy;
        private final FutureCallbackList<Asset> callbacks;
        private final Map<Key<?>, AssetHandler<?>> assetHandlers;

        private SimpleConfiguration(ConfigBuilder builder,
                                    Configuration defaults) {
            // The map is copied, so env() calls made on the builder after build() do not change
            // this configuration.
            this.fileSystemEnvironment =
                    ImmutableMap.copyOf(builder.fileSystemEnvironment
                            .or(defaults.fileSystemEnvironment()));
            this.maxDepth = builder.maxDepth.or(defaults.maxDepth());
            // An explicit followingLinks or notFollowingLinks wins. Otherwise this inherits
            // whether the parent's options contain FOLLOW_LINKS.
            this.fileVisitOptions = builder.fileVisitOptions(defaults
                    .fileVisitOptions());
            this.assetPathMatcher =
                    unconfigurablePathMatcher(builder.assetPathMatcher
                            .or(defaults.assetPathMatcher()));
            this.traversalPathMatcher =
                    unconfigurablePathMatcher(builder.traversalPathMatcher
                            .or(defaults.traversalPathMatcher()));
            this.executionPolicy =
                    builder.executionPolicy.or(defaults.executionPolicy());
            this.callbacks = immutableCopyOf(
                    builder.callbacks.or(defaults.callbacks()));

            // An absent or empty handler map inherits every parent handler. A non-empty map
            // replaces the parent's handlers entirely; the two are not merged. assetHandlerKeys()
            // on the builder leaves an empty map, so it still inherits.
            if (!builder.assetHandlers.isPresent()
                    || builder.assetHandlers.get().isEmpty()) {
                ImmutableMap.Builder<Key<?>, AssetHandler<?>> assetHandlerBuilder =
                        ImmutableMap.<Key<?>, AssetHandler<?>> builder();
                for (Key<?> key : defaults.assetHandlerKeys()) {
                    assetHandlerBuilder.put(key, defaults.assetHandler(key));
                }
                this.assetHandlers = assetHandlerBuilder.build();
            } else {
                this.assetHandlers = ImmutableMap.copyOf(
                        builder.assetHandlers.get());
            }

            // This loop must stay after every other field is assigned. Each child is built with
            // this object as its defaults and reads those fields through it during construction.
            ImmutableMap.Builder<PathMatcher, Configuration>
                    pathConfigBuilder =
                    ImmutableMap.<PathMatcher, Configuration> builder();
            for (ConfigBuilder childBuilder : builder.pathConfigurations) {
                // A child needs its matcher to serve as its map key. A root builder has none.
                checkState(childBuilder.appliesTo != null,
                           "withTraversalConfiguration(newBuilder()) not"
                           + " supported, use withTraversalConfiguration("
                           + "forPaths(...)) instead");
                // ImmutableMap.Builder.build() throws on duplicate keys, so adding two children
                // with equal matchers makes build() fail.
                pathConfigBuilder.put(childBuilder.appliesTo,
                        new SimpleConfiguration(childBuilder, this));
            }
            // The map keeps insertion order, which forPath relies on.
            this.pathConfigurations = pathConfigBuilder.build();
        }

        @Override
        public Configuration forPath(Path path) {
            // The first matching child wins, in the order the children were added. Only direct
            // children are checked; a grandchild is reached only by calling forPath on the
            // returned child.
            for (Entry<PathMatcher, Configuration> entry : pathConfigurations
                    .entrySet()) {
                if (entry.getKey().matches(path)) {
                    return entry.getValue();
                }
            }

            return this;
        }

        @Override
        public Map<String, ?> fileSystemEnvironment() {
            return fileSystemEnvironment;
        }

        @Override
        public int maxDepth() {
            return maxDepth;
        }

        @Override
        public Set<FileVisitOption> fileVisitOptions() {
            return fileVisitOptions;
        }

        @Override
        public PathMatcher assetPathMatcher() {
            return assetPathMatcher;
        }

        @Override
        public PathMatcher traversalPathMatcher() {
            return traversalPathMatcher;
        }

        @Override
        public Executor executionPolicy() {
            return executionPolicy;
        }

        @Override
        public FutureCallbackList<Asset> callbacks() {
            return callbacks;
        }

        @Override
        public Iterable<Key<?>> assetHandlerKeys() {
            return assetHandlers.keySet();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> AssetHandler<T> assetHandler(Key<T> key) {
            // An unknown key throws IllegalArgumentException rather than returning null.
            checkArgument(assetHandlers.containsKey(key), "unknown key");
            return (AssetHandler<T>) assetHandlers.get(key);
        }
    }

    /**
     * Child builders are held by reference and built only when this builder is built, so later
     * changes to a child still take effect.
     */
    private final List<ConfigBuilder> pathConfigurations = newArrayList();
    /**
     * Absent means the value is inherited from the parent at build time.
     */
    private Optional<Integer> maxDepth = absent();
    private Optional<Boolean> followLinks = absent();
    private Optional<Map<String, ?>> fileSystemEnvironment = absent();
    private Optional<PathMatcher> assetPathMatcher = absent();
    private Optional<PathMatcher> traversalPathMatcher = absent();
    private Optional<Executor> executionPolicy = absent();
    private Optional<FutureCallbackList<Asset>> callbacks = absent();
    private Optional<Map<Key<?>, AssetHandler<?>>> assetHandlers = absent();
    private final PathMatcher appliesTo;

    /**
     * A null appliesTo marks a root builder. Such a builder cannot be added as a path
     * configuration.
     */
    private ConfigBuilder(@Nullable PathMatcher appliesTo) {
        this.appliesTo = appliesTo;
    }

    private Set<FileVisitOption> fileVisitOptions(
            Set<FileVisitOption> defaults) {
        ImmutableSet.Builder<FileVisitOption> builder =
                ImmutableSet.<FileVisitOption> builder();
        // An explicit link setting overrides the inherited one in either direction.
        if (followLinks.or(defaults.contains(FOLLOW_LINKS))) {
            builder.add(FOLLOW_LINKS);
        }
        return builder.build();
    }

    /**
     * Returns the asset handler keys that will be added when
     * {@link #build()} is called.
     * 
     * @return the asset handler keys that will be added when
     *         {@link #build()} is called
     */
    public Iterable<Key<?>> assetHandlerKeys() {
        // The handler map is created here if it does not exist yet. An empty map still inherits
        // the parent's handlers at build time.
        if (!assetHandlers.isPresent()) {
            assetHandlers = of(
                    Maps.<Key<?>, AssetHandler<?>> newLinkedHashMap());
        }
        // This is a live read-only view, so keys added later with producing() appear in it.
        return Collections.unmodifiableSet(assetHandlers.get().keySet());
    }

    /**
     * Constructs a new builder for a root scanner configuration. This
     * configuration acts as a global default configuration for all paths. All
     * other configurations acting on the same path will inherit values from the
     * root configuration. This differs from an ordinary configuration which
     * applies only to a subset of paths and inherits values from its parent
     * configuration.
     * 
     * @return a new root scanner configuration
     */
    public static ConfigBuilder newBuilder() {
        return new ConfigBuilder(null);
    }

    /**
     * Constructs a new builder for a scanner configuration a subset of paths.
     * 
     * @param subPaths the subset of paths
     * @return a new scanner configuration acting on the specified subset of
     *         paths
     */
    public static ConfigBuilder forPaths(PathMatcher subPaths) {
        return new ConfigBuilder(subPaths);
    }

    /**
     * Constructs a scanner configuration.
     * 
     * @return the constructed configuration
     */
    public Configuration build() {
        // A root configuration's parent is always DefaultConfiguration.
        return new SimpleConfiguration(this, DefaultConfiguration.INSTANCE);
    }

    /**
     * Adds a scanner configuration for a subset of paths. The supplied
     * {@link ConfigBuilder} must only operate on a subset of files, as
     * constructed by {@link #forPaths(PathMatcher)}.
     * Configurations are inherited from their parents when a matching
     * traversal configuration cannot be found during traversal. As such,
     * traversal configurations target a subset of all paths.
     * 
     * @param builder a non-null configuration
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     */
    public ConfigBuilder withPathConfiguration(ConfigBuilder builder) {
        checkNotNull(builder);
        // Only builders made by forPaths carry the matcher that selects the paths they govern.
        checkArgument(builder.appliesTo != null,
                      "traversal policy builders must be created using " +
                      "the 'forPaths' method");

        // Adding the same child twice gives two entries with equal matchers, and build() then
        // fails.
        pathConfigurations.add(builder);
        return this;
    }

    /**
     * Specifies the maximum directory depth the scanner should traverse
     * for a particular path configuration. If not specified, the
     * scanner will continue to follow directories until no more files
     * are available.
     * <p>
     * Unless explicitly specified, the {@link ConfigBuilder} will inherit the
     * maximum file depth of the parent configuration.
     * 
     * @param depth the recursive depth to which the scanner should explore
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     */
    public ConfigBuilder maxDepth(int depth) {
        // The depth is stored as given, without a range check.
        this.maxDepth = of(depth);
        return this;
    }

    /**
     * Specifies whether the scanner should traverse logical links for a
     * particular path configuration.
     * <p>
     * Unless explicitly specified, the {@link ConfigBuilder} will inherit
     * whether the parent configuration followed links.
     * 
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     */
    public ConfigBuilder followingLinks() {
        this.followLinks = of(true);
        return this;
    }

    /**
     * Specifies whether the scanner should not traverse logical links for a
     * particular path configuration.
     * 
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     */
    public ConfigBuilder notFollowingLinks() {
        this.followLinks = of(false);
        return this;
    }

    /**
     * Specifies a file system environment property for a particular path
     * configuration.
     * <p>
     * Unless explicitly specified, the {@link ConfigBuilder} will inherit
     * the file system environment of the parent configuration.
     * 
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     */
    @SuppressWarnings("unchecked")
    public ConfigBuilder env(String key, Object value) {
        if (!fileSystemEnvironment.isPresent()) {
            // A LinkedHashMap keeps properties in the order they were set. Setting the same key
            // again overwrites its value. The cast is needed because the field's value type is a
            // wildcard.
            fileSystemEnvironment = of(Maps.<String, Object> newLinkedHashMap());
        }
        ((Map<String, Object>) fileSystemEnvironment.get()).put(key, value);
        return this;
    }

    /**
     * Specifies the {@link PathMatcher} to use to determine whether a file is
     * an asset.
     * <p>
     * Unless explicitly specified, the {@link ConfigBuilder} will inherit the
     * path matcher of the parent configuration.
     * 
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     * @see FileSystem#getPathMatcher(String)
     */
    public ConfigBuilder accepting(PathMatcher filter) {
        this.assetPathMatcher = of(filter);
        return this;
    }

    /**
     * Specifies that the {@link ConfigBuilder} will accept any file that matches
     * at least one of the filters, e.g. in logical-or fashion.
     * <p>
     * Unless explicitly specified, the {@link ConfigBuilder} will inherit the
     * path matcher of the parent configuration.
     * 
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     * @see FileSystem#getPathMatcher(String)
     */
    public ConfigBuilder acceptingAny(PathMatcher... filters) {
        this.assetPathMatcher = of(or(filters));
        return this;
    }

    /**
     * Specifies that the {@link ConfigBuilder} will accept only files that
     * match the all of the filters, e.g. in logical-and fashion.
     * <p>
     * Unless explicitly specified, the {@link ConfigBuilder} will inherit the
     * path matcher of the parent configuration.
     * 
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     * @see FileSystem#getPathMatcher(String)
     */
    public ConfigBuilder acceptingAll(PathMatcher... filters) {
        this.assetPathMatcher = of(and(filters));
        return this;
    }

    /**
     * Specifies the {@link PathMatcher} to use to determine whether a file is
     * traversed.
     * <p>
     * Unless explicitly specified, the {@link ConfigBuilder} will inherit the
     * path matcher of the parent configuration.
     * 
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     * @see FileSystem#getPathMatcher(String)
     */
    public ConfigBuilder traversing(PathMatcher filter) {
        this.traversalPathMatcher = of(filter);
        return this;
    }

    /**
     * Specifies that a particular {@link ConfigBuilder} will traverse all files
     * that match at least one of the filters, e.g. in logical-or fashion.
     * <p>
     * Unless explicitly specified, the {@link ConfigBuilder} will inherit the
     * path matcher of the parent configuration.
     * 
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     * @see FileSystem#getPathMatcher(String)
     */
    public ConfigBuilder traversingAny(PathMatcher... filters) {
        this.traversalPathMatcher = of(or(filters));
        return this;
    }

    /**
     * Specifies that a particular {@link ConfigBuilder} will traverse only
     * files that match the all of the filters, e.g. in logical-and fashion.
     * <p>
     * Unless explicitly specified, the {@link ConfigBuilder} will inherit the
     * path matcher of the parent configuration.
     * 
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     * @see FileSystem#getPathMatcher(String)
     */
    public ConfigBuilder traversingAll(PathMatcher... filters) {
        this.traversalPathMatcher = of(and(filters));
        return this;
    }

    /**
     * Specifies that a particular {@link ConfigBuilder} will execute asynchronous
     * tasks on the specified {@link Executor}.
     * <p>
     * Unless explicitly specified, the {@link ConfigBuilder} will inherit the
     * executor of the parent configuration.
     * 
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     */
    public ConfigBuilder executingWith(Executor executor) {
        this.executionPolicy = of(executor);
        return this;
    }

    /**
     * Specifies that a particular {@link ConfigBuilder} will call the supplied
     * callback on the {@link Executor} once when an asset is available.
     * <p>
     * Unless explicitly specified, the {@link ConfigBuilder} will inherit the
     * callbacks from the parent configuration.
     * 
     * @param callback a non-null completion callback
     * @param executor the executor on which the callback is invoked
     * 
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     */
    public ConfigBuilder calling(FutureCallback<Asset> callback,
                                 Executor executor) {
        if (!this.callbacks.isPresent()) {
            // All calling, callingAll and enqueuing methods add to one list, created on first use
            // and kept in call order. Registering any callback stops inheritance: the parent's
            // callbacks are replaced, not extended.
            this.callbacks = of(FutureCallbackList.<Asset> newFutureCallbackList());
        }
        this.callbacks.get().add(callback, executor);
        return this;
    }

    /**
     * Specifies that a particular {@link ConfigBuilder} will call the provided
     * callback on the executing thread once when an asset is available. If
     * immediate callbacks are not desired, specify a different event executor.
     * 
     * @param callback a non-null completion callback
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     */
    public ConfigBuilder calling(FutureCallback<Asset> callback) {
        if (!callbacks.isPresent()) {
            callbacks = of(FutureCallbackList.<Asset> newFutureCallbackList());
        }
        // The callback runs on whichever thread completes the asset.
        callbacks.get().addInSameThread(callback);
        return this;
    }

    /**
     * Specifies that a particular {@link ConfigBuilder} will call all of the
     * supplied callbacks once when an asset is available.
     * 
     * @param callbacks a non-null list of completion callbacks
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     */
    public ConfigBuilder callingAll(FutureCallbackList<Asset> callbacks) {
        if (!this.callbacks.isPresent()) {
            this.callbacks = of(FutureCallbackList.<Asset> newFutureCallbackList());
        }
        // The entries of the supplied list are appended after any already registered.
        this.callbacks.get().addAll(callbacks);
        return this;
    }

    /**
     * Enqueues an asset to the supplied blocking queue when processing
     * succeeds. Only successfully-scanned assets are added to the queue.
     * 
     * @param queue the BlockingQueue used to enqueue assets
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     */
    public ConfigBuilder enqueuingOnSuccess(BlockingQueue<Asset> queue) {
        if (!callbacks.isPresent()) {
            callbacks = of(FutureCallbackList.<Asset> newFutureCallbackList());
        }
        // Only successful assets reach the queue; failures are not enqueued.
        this.callbacks.get().addInSameThread(
                FutureCallbacks.enqueuingCallback(queue));
        return this;
    }


    /**
     * Enqueues a future to the supplied blocking queue when an asset
     * is available or when scanning fails, regardless of whether or not
     * the scan throws an exception.
     * 
     * @param queue the BlockingQueue used to enqueue assets
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     */
    public ConfigBuilder enqueuingTo(BlockingQueue<Future<Asset>> queue) {
        if (!callbacks.isPresent()) {
            callbacks = of(FutureCallbackList.<Asset> newFutureCallbackList());
        }
        // The future is enqueued on both success and failure, so the consumer must call get() to
        // find out which occurred.
        this.callbacks.get().addInSameThread(
                FutureCallbacks.completionCallback(queue));
        return this;
    }

    /**
     * Applies the supplied {@link AssetHandler} during the scanning
     * process. If the supplied key duplicates the key of an existing handler, then
     * the existing handler will be replaced.
     * <p>
     * To add multiple handlers, a separate call must be made for each key.
     * 
     * @param key a non-null key identifying the produced value
     * @param handler a non-null handler producing the value
     * @param <T> the type of the produced value
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     */
    public <T> ConfigBuilder producing(Key<T> key,
                                       AssetHandler<T> handler) {
        if (!this.assetHandlers.isPresent()) {
            // A LinkedHashMap reports keys in the order handlers were first added. Replacing the
            // handler for an equal key keeps that key's original position.
            this.assetHandlers = of(
                    Maps.<Key<?>, AssetHandler<?>> newLinkedHashMap());
        }
        this.assetHandlers.get().put(checkNotNull(key),
                                     checkNotNull(handler));
        return this;
    }

    /**
     * Applies the associated {@link AssetHandler} during the scanning
     * process. If the supplied key duplicates the key of an existing handler,
     * then the existing handler will be replaced.
     * 
     * @param handler a non-null handler that also serves as its own key
     * @return Returns this object (builder pattern) to enable chaining
     *         of multiple methods
     */
    @SuppressWarnings("unchecked")
    public <T, H extends Key<T> & AssetHandler<T>> ConfigBuilder
            producing(H handler) {
        if (!this.assetHandlers.isPresent()) {
            this.assetHandlers = of(
                    Maps.<Key<?>, AssetHandler<?>> newLinkedHashMap());
        }
        // The handler is its own key, so its equals and hashCode decide whether it replaces an
        // existing entry.
        this.assetHandlers.get().put(checkNotNull(handler), handler);
        return this;
    }
}
