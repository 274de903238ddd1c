package com.garnorio.scan;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Throwables.propagateIfPossible;
import static java.lang.Thread.currentThread;

import com.garnorio.scan.AssetHandler.Key;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * An {@link Asset} object represents a file being scanned and any product
 * of the scan.
 * @see AssetMetadata
 * 
 */
public final class Asset {
    /**
     * The identifier must not be null; the constructor rejects a null URI.
     */
    private final URI identifier;
    /**
     * Values are held as futures, so a value can be stored while it is still being produced; an
     * equal key replaces the earlier future.
     */
    private final Map<Key<?>, Future<?>> values = Maps.newHashMap();

    public Asset(URI identifier) {
        this.identifier = checkNotNull(identifier);
    }

    /**
     * Returns a URI that uniquely identifies the asset. The URI need not
     * complete, but must be sufficient to uniquely identify the asset within
     * the scope of an individual scan.
     * @return a URI that uniquely identifies the asset.
     */
    public URI identifier() {
        return identifier;
    }

    /**
     * Returns the value associated with the given key, waiting for it to be
     * produced if necessary. Returns absent if no value is associated with
     * the key or if the current thread is interrupted while waiting.
     * @param key a non-null key used to order to obtain the value
     * @return an Optional containing the value associated with this key
     * @throws AssetHandlingException when the asset handler failed to
     *         produce the indicated value
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> value(Key<T> key) throws AssetHandlingException {
        try {
            Future<T> value = unsafeGet(key);
            if (value != null) {
                // A future that completes with null gives absent, the same as a key with no value.
                return fromNullable(value.get());
            }
            return absent();
        } catch (InterruptedException e) {
            // Restore the interrupt flag so callers still see the interruption, since it is
            // reported here only as an absent value.
            currentThread().interrupt();
            return absent();
        } catch (ExecutionException e) {
            // A handler failure arrives wrapped in ExecutionException. An AssetHandlingException
            // or an unchecked cause is rethrown as is; any other checked cause is wrapped so it is
            // not thrown undeclared.
            propagateIfPossible(e.getCause(), AssetHandlingException.class);
            throw new UndeclaredThrowableException(e.getCause());
        }
    }

    /**
     * Returns the value associated with the given key if the value has been
     * obtained.
     * @param key a non-null key used to order to obtain the value
     * @return an Optional containing the value associated with this key
     * @throws UncheckedExecutionException when the asset handler failed to
     *         produce the indicated value
     */
    public <T> Optional<T> valueUnchecked(Key<T> key) {
        try {
            return value(key);
        } catch (AssetHandlingException e) {
            throw new UncheckedExecutionException(e);
        }
    }

    /**
     * Associates a value with this asset. This method should generally be used
     * internally.
     * @param key The key and type of the value
     * @param value a non-null value
     * @return this asset
     */
    public <T> Asset put(Key<T> key, Future<T> value) {
        // Both arguments must be non-null. A key equal to one already present replaces its future.
        values.put(checkNotNull(key, "key: null"),
                   checkNotNull(value, "value: null"));
        return this;
    }

    /**
     * The unchecked cast holds only because put always pairs a Key<T> with a Future<T>.
     */
    private <T> Future<T> unsafeGet(Key<T> key) {
        return (Future<T>) values.get(checkNotNull(key));
    }
}
