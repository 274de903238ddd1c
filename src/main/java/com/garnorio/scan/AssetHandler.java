package com.garnorio.scan;

import com.google.common.io.InputSupplier;

import java.io.InputStream;
import java.nio.file.Path;

import javax.annotation.Nullable;

/**
 * Represents a function that takes a file and produces a value.
 * 
 * @param <T> the type of result this handler will produce
 * 
 */
public interface AssetHandler<T> {

    /**
     * A key, consisting of a name and type, that is used to uniquely
     * identify an {@link Asset} value.
     * 
     * @param <T> the type of data associated with a key
     */
    public interface Key<T> {
        /**
         * Returns the name of this key.
         * 
         * @return the name of this key
         */
        String name();

        /**
         * Returns true if two keys are equivalent.
         */
        @Override
        boolean equals(Object other);

        /**
         * Returns a hash code for the key.
         */
        @Override
        int hashCode();
    }

    /**
     * Applies this {@link AssetHandler} to the provided data and returns
     * the value associated with the asset. The parameters to this function
     * are only valid during the execution of this method and should not be
     * stored.
     * 
     * @param path the path being processed
     * @param metadata a basic view of the asset, additional views may be
     *                 available on the asset based on the file system
     * @param inputSupplier a supplier of the data associated with the
     *                      asset, or null if the asset does not have
     *                      an associated stream of data
     * @return the value associated with the Asset and the declared
     *         {@link Key} of this handler
     * @throws AssetHandlingException if an exception occurs determining the
     *                                value the key represents
     * @see AssetMetadata
     */
    T apply(Path path, AssetMetadata metadata,
            @Nullable InputSupplier<? extends InputStream> inputSupplier)
                  throws AssetHandlingException;

}
