/*
 * Assembles the default Scanner. A scan opens a file system for the root URI, resolves the start
 * path, and starts a DefaultWalker whose walk uses an AssetFileVisitor backed by the shared
 * DefaultAssetFactory. The walker's phaser is returned as the ScanResult. newScanner supplies a
 * same-thread executor, so walks run inside scan before it returns; asset tasks run on the
 * configuration's own execution policy.
 */
package com.garnorio.scan.impl;

import com.garnorio.scan.Configuration;
import com.garnorio.scan.ScanResult;
import com.garnorio.scan.Scanner;
import com.garnorio.scan.core.nio.file.MoreFileSystems;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

public final class ScannerFactory {
    private static final class DefaultScanner extends Scanner {
        private final Supplier<ExecutorService> executorFactory;
        private final AssetFactory assetFactory;

        private DefaultScanner(
                Supplier<ExecutorService> executorFactory,
                AssetFactory assetFactory) {
            this.executorFactory = executorFactory;
            this.assetFactory = assetFactory;
        }

        @Override
        public ScanResult scan(URI root, Configuration config) throws IOException {
            final FileSystem fileSystem = MoreFileSystems.newFileSystem(root, config.fileSystemEnvironment());
            final Path start = fileSystem.provider().getPath(root);
            final FileVisitor<Path> visitor = new AssetFileVisitor(start, assetFactory);
            // Takes a new executor for each scan, because the walker shuts its executor down once
            // its walks finish.
            final DefaultWalker walker = new DefaultWalker(executorFactory.get());

            walker.walkFileTree(start, config, visitor);

            return walker.result();
        }
    }


    private ScannerFactory() {
    }

    public static Scanner newScanner() {
        return new DefaultScanner(
                new Supplier<ExecutorService>() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public ExecutorService get() {
                        // Each walk task runs inside execute on the calling thread, so nested
                        // walks run recursively on that same thread.
                        return MoreExecutors.sameThreadExecutor();
                    }
                },
                DefaultAssetFactory.getInstance());
    }
}
