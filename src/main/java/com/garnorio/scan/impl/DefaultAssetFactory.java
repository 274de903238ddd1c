/*
 * Builds an asset for a path by running each configured handler in turn on the calling thread.
 * Each handler's outcome is stored under its key as an already completed future. An
 * AssetHandlingException becomes a failed future, so one failing handler does not stop the others;
 * any other exception propagates out of newAsset. One shared instance is exposed because the
 * factory keeps no state.
 */
package com.garnorio.scan.impl;

import static com.google.common.base.Preconditions.checkState;
import static com.google.common.util.concurrent.Futures.immediateFailedFuture;
import static com.google.common.util.concurrent.Futures.immediateFuture;

import com.garnorio.scan.Asset;
import com.garnorio.scan.AssetHandler;
import com.garnorio.scan.AssetHandlingException;
import com.garnorio.scan.AssetMetadata;
import com.garnorio.scan.Configuration;
import com.google.common.io.InputSupplier;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.concurrent.Callable;

public final class DefaultAssetFactory implements AssetFactory {
    private static final DefaultAssetFactory INSTANCE = new DefaultAssetFactory();

    /**
     * Pairs a key with the handler that the configuration returns for it at construction time,
     * together with the inputs the handler will be applied to.
     */
    private static final class AssetHandlerTask<T> implements Callable<T> {
        private final AssetHandler.Key<T> key;
        private final AssetHandler<T> handler;
        private final Path path;
        private final AssetMetadata metadata;
        private final InputSupplier<? extends InputStream> content;

        private AssetHandlerTask(
                AssetHandler.Key<T> key,
                Configuration config,
                Path path,
                AssetMetadata metadata,
                InputSupplier<? extends InputStream> content) {
            this.key = key;
            this.handler = config.assetHandler(key);
            // A key the configuration lists but has no handler for fails here with
            // IllegalStateException, which aborts the whole asset.
            checkState(this.handler != null, "null handler");
            this.path = path;
            this.metadata = metadata;
            this.content = content;
        }

        protected AssetHandler.Key<T> key() {
            return key;
        }

        @Override
        public T call() throws AssetHandlingException {
            return handler.apply(path, metadata, content);
        }
    }

    private DefaultAssetFactory() {
    }

    public static DefaultAssetFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Asset newAsset(
            Configuration config,
            Path path,
            AssetMetadata metadata,
            InputSupplier<? extends InputStream> content) {
        final Asset asset = new Asset(path.toUri());
        for (final AssetHandler.Key<?> key : config.assetHandlerKeys()) {
            execute(asset, new AssetHandlerTask<>(key, config, path, metadata, content));
            // Checked after each handler, so an interrupted scan stops running handlers. The asset
            // is still returned, holding only the results gathered so far.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
        }
        return asset;
    }

    private <T> void execute(Asset asset, AssetHandlerTask<T> task) {
        ListenableFuture<T> future;
        try {
            // the handler runs synchronously, so its outcome is wrapped in an immediate future
            future = immediateFuture(task.call());
        } catch (AssetHandlingException e) {
            future = immediateFailedFuture(e);
        }
        asset.put(task.key(), future);
    }
}
