package com.garnorio.scanframework;

import java.io.IOException;

/**
 * Thrown while reading a resource whose content goes past the configured maximum size.
 */
public class ResourceSizeLimitExceededException extends IOException {

    private static final long serialVersionUID = 1L;

    public ResourceSizeLimitExceededException(final long maxResourceSize, final long size) {
        super("resource of size " + size + " exceeds the limit of " + maxResourceSize + " bytes");
    }
}
