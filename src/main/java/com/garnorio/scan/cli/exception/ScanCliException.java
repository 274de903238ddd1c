/*
 * Wraps failures of the scan command-line client in the GarnoRioException hierarchy, with a
 * message, a cause or both.
 */
package com.garnorio.scan.cli.exception;

import com.garnorio.core.exception.GarnoRioException;

public class ScanCliException extends GarnoRioException {

    public ScanCliException(final Throwable cause) {
        super(cause);
    }

    public ScanCliException(final String message) {
        super(message);
    }

    public ScanCliException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
