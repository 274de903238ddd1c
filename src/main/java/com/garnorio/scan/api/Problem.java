package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * A failure recorded during a scan: exception class name, direct cause, message, rendered stack
 * and the time it happened (epoch milliseconds).
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class Problem {

    private final String exceptionType;

    private final String cause;

    private final String message;

    private final String stack;

    private final long errorTime;

    @JsonCreator
    public Problem(@JsonProperty("exceptionType") final String exceptionType, @JsonProperty("cause") final String cause,
            @JsonProperty("message") final String message, @JsonProperty("stack") final String stack,
            @JsonProperty("errorTime") final long errorTime) {
        this.exceptionType = exceptionType;
        this.cause = cause;
        this.message = message;
        this.stack = stack;
        this.errorTime = errorTime;
    }

    /**
     * Canonical class name of the exception; null for anonymous and local classes.
     */
    public String getExceptionType() {
        return exceptionType;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("exceptionType", exceptionType)
                .add("cause", cause)
                .add("message", message)
                .add("errorTime", errorTime)
                .toString();
    }
}
