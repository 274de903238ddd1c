/*
 * Unchecked exception for a REST call answered with an error status; it keeps that status so
 * callers can read it.
 */
package com.garnorio.core.rest.exception;

import org.springframework.http.HttpStatus;

/**
 * A REST call the server answered with an error status.
 */
public class RestException extends RuntimeException {

    private final HttpStatus httpStatus;

    public RestException(final HttpStatus httpStatus, final String message, final Throwable cause) {
        super(message, cause);
        this.httpStatus = httpStatus;
    }

    /**
     * Delegates with a null cause, for errors that do not wrap another exception.
     */
    public RestException(final HttpStatus httpStatus, final String message) {
        this(httpStatus, message, null);
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
