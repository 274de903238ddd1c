/*
 * Walks a file tree and, for each directory or file that the context configuration's asset matcher
 * accepts, wraps asset creation in a listenable task, attaches the configured callbacks and hands
 * the task to the configured executor. Directories get empty content, while files get a supplier
 * that reads the file. The configuration is read from ContextConfiguration on every visit, so a
 * context must already be pushed on the walking thread. Traversal goes into a path only if the
 * traversal matcher also accepts it; otherwise its subtree is skipped.
 */
package com.garnorio.scan.impl;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.FileVisitResult.SKIP_SUBTREE;

import com.garnorio.scan.Asset;
import com.garnorio.scan.AssetMetadata;
import com.garnorio.scan.Configuration;
import com.garnorio.scan.core.nio.file.MorePaths;
import com.google.common.io.ByteStreams;
import com.google.common.io.InputSupplier;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.Callable;

/**
 * Visits a file tree, submitting an asset creation task for each matching path.
 */
public final class AssetFileVisitor extends SimpleFileVisitor<Path> {
    /**
     * Defers the factory call until the executor runs the task. It holds the configuration
     * captured at visit time, so the task keeps those settings even if it runs after that context
     * has been popped.
     */
    private final class AssetTask implements Callable<Asset> {
        private final Configuration config;
        private final Path path;
        private final AssetMetadata metadata;
        private final InputSupplier<? extends InputStream> content;

        protected AssetTask(
                Configuration config,
                Path path,
                AssetMetadata metadata,
                InputSupplier<? extends InputStream> content) {
            this.config = checkNotNull(config);
            this.path = checkNotNull(path);
            this.metadata = checkNotNull(metadata);
            this.content = content;
        }

        @Override
        public Asset call() {
            // A null asset fails the task with a NullPointerException carrying this message, so
            // callbacks see a failure and never a null success.
            return checkNotNull(assetFactory.newAsset(config, path, metadata, content), "null asset is reserved");
        }
    }

    private final Path root;
    private final AssetFactory assetFactory;

    /**
     * @param root the directory from which recursion starts.
     * @param assetFactory the {@link AssetFactory}.
     */
    public AssetFileVisitor(Path root, AssetFactory assetFactory) {
        this.root = checkNotNull(root, "root: null");
        this.assetFactory = checkNotNull(assetFactory, "assetFactory: null");
    }

    /** {@inheritDoc} */
    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        return visitPath(
                dir,
                new AssetMetadata(root, dir, attrs),
                ByteStreams.newInputStreamSupplier(new byte[0]));
    }

    /** {@inheritDoc} */
    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        return visitPath(file, new AssetMetadata(root, file, attrs), MorePaths.newInputStreamSupplier(file));
    }

    private FileVisitResult visitPath(
            Path path,
            AssetMetadata metadata,
            InputSupplier<? extends InputStream> content) {
        // Looked up per visit because every walk task, including nested pseudo file-system walks,
        // pushes its own configuration as the thread's context.
        final Configuration config = ContextConfiguration.get();
        if (config.assetPathMatcher().matches(path)) {
            final ListenableFutureTask<Asset> assetTask =
                    ListenableFutureTask.create(new AssetTask(config, path, metadata, content));
            // Callbacks are attached before the task reaches the executor, which may run it
            // immediately on this thread.
            config.callbacks().addCallbacks(assetTask);
            config.executionPolicy().execute(assetTask);
        }

        // Also applies to files. Files.walkFileTree treats SKIP_SUBTREE from visitFile like
        // CONTINUE, but PseudoFileSystemVisitor only opens a file as a file system when it gets
        // CONTINUE.
        return config.traversalPathMatcher().matches(path) ? CONTINUE : SKIP_SUBTREE;
    }
}
