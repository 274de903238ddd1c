package com.garnorio.core.exception;

/**
 * Unchecked base exception; subclasses such as ScanCliException are thrown without being declared.
 */
public class GarnoRioException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GarnoRioException(final Throwable cause) {
        super(cause);
    }

    public GarnoRioException(final String message) {
        super(message);
    }

    public GarnoRioException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
