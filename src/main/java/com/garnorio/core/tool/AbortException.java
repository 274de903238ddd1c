package com.garnorio.core.tool;

/**
 * A special exception used to indicate the user aborted execution.
 * <p>
 * An appropriate message will generally be logged. Implementations should generally catch and "ignore" this exception
 * at the top-level to avoid redundant messaging.
 */
public class AbortException extends Exception {
    /**
     * Fixed so serialization does not depend on a computed default value.
     */
    private static final long serialVersionUID = 1L;
}
