/*
 * Base class for scan commands that holds a fixed name and an insertion-ordered registry pairing
 * each asset handler key with its handler. Subclasses register or remove handlers through the
 * protected methods and supply the callbacks. configure passes those callbacks to the builder,
 * then calls producing once for each registered key with that key's handler. Registering a key
 * that is already present replaces its handler but keeps its original position.
 */
package com.garnorio.scan.spi;

import com.garnorio.scan.Asset;
import com.garnorio.scan.AssetHandler;
import com.garnorio.scan.ConfigBuilder;
import com.garnorio.scan.core.util.concurrent.FutureCallbackList;
import com.garnorio.scan.handlers.HandlerLoader;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

public abstract class AbstractScanCommand implements ScanCommand {
    private final String name;
    /**
     * Linked map, so configure visits keys in the order they were first added.
     */
    private final Map<AssetHandler.Key<?>, AssetHandler<?>> assetHandlers;

    protected AbstractScanCommand(String name) {
        this.name = name;
        assetHandlers = Maps.newLinkedHashMap();
    }

    @Override
    public final String name() {
        return name;
    }

    @Override
    public ConfigBuilder configure(ConfigBuilder builder) {
        // Callbacks are handed over before any producer is registered.
        builder.callingAll(callbacks());
        for (AssetHandler.Key<?> assetHandlerKey : assetHandlerKeys()) {
            producing(builder, assetHandlerKey);
        }
        return builder;
    }

    /**
     * Captures the wildcard key's type so the key and the looked-up handler share one T in the
     * producing call.
     */
    private <T> void producing(ConfigBuilder builder, AssetHandler.Key<T> key) {
        builder.producing(key, assetHandler(key));
    }

    protected abstract FutureCallbackList<Asset> callbacks();

    /**
     * Read-only view of the live key set, so later adds and removes show through it.
     */
    protected final Iterable<AssetHandler.Key<?>> assetHandlerKeys() {
        return Collections.unmodifiableSet(assetHandlers.keySet());
    }

    @SuppressWarnings("unchecked")
    protected final <T> AssetHandler<T> assetHandler(AssetHandler.Key<T> key) {
        return (AssetHandler<T>) assetHandlers.get(key);
    }

    /**
     * For an object that serves as both its own key and its handler.
     */
    protected final <T, H extends AssetHandler.Key<T> & AssetHandler<T>> void addAssetHandler(H assetHandler) {
        addAssetHandler(assetHandler, assetHandler);
    }

    /**
     * The loader is asked for the handler now, at registration, not later in configure.
     */
    protected final <T> void addAssetHandler(AssetHandler.Key<T> key, HandlerLoader loader) {
        addAssetHandler(key, loader.handler(key));
    }

    protected final <T> void addAssetHandler(AssetHandler.Key<T> key, AssetHandler<T> assetHandler) {
        assetHandlers.put(key, assetHandler);
    }

    protected final void removeAssetHandler(AssetHandler.Key<?> key) {
        assetHandlers.remove(key);
    }
}
