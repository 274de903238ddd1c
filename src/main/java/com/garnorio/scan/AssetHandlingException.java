package com.garnorio.scan;

import javax.annotation.concurrent.Immutable;

/**
 * An exception thrown when an exception occurs handling an asset.
 * 
 */
@Immutable
public class AssetHandlingException extends Exception {

    /**
     * Instantiates a new {@link AssetHandlingException} with a overriding
     * message for an internal exception.
     */
    public AssetHandlingException(String message, Throwable cause) {
        // There is no single-argument form, so both message and cause must be supplied.
        super(message, cause);
    }

}
