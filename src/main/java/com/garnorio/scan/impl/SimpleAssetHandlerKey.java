/*
 * Identifies an asset handler by its class. The name is the class's binary name, and two keys are
 * equal exactly when they wrap the same Class object, so keys created separately for one handler
 * class compare equal and hash alike.
 */
package com.garnorio.scan.impl;

import com.garnorio.scan.AssetHandler;

import javax.annotation.concurrent.Immutable;

/**
 * A {@link AssetHandler.Key} whose name is determined by its {@link AssetHandler} {@link Class}.
 * 
 * @param <T> the result type of the handler.
 */
@Immutable
public class SimpleAssetHandlerKey<T> implements AssetHandler.Key<T> {
    private final Class<? extends AssetHandler<T>> assetHandlerType;

    protected SimpleAssetHandlerKey(Class<? extends AssetHandler<T>> assetHandlerType) {
        this.assetHandlerType = assetHandlerType;
    }

    public static <T> AssetHandler.Key<T> create(Class<? extends AssetHandler<T>> assetHandlerType) {
        return new SimpleAssetHandlerKey<>(assetHandlerType);
    }

    @Override
    public String name() {
        return assetHandlerType.getName();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return assetHandlerType.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // The instanceof check also accepts subclass instances, which compare equal when they wrap
        // the same class.
        if (!(obj instanceof SimpleAssetHandlerKey<?>)) {
            return false;
        }
        @SuppressWarnings("unchecked")
        final SimpleAssetHandlerKey<T> castObj = (SimpleAssetHandlerKey<T>) obj;
        return assetHandlerType.equals(castObj.assetHandlerType);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return name();
    }
}
