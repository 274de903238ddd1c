/*
 * Looks up the local host name, and when that lookup throws UnknownHostException it logs a warning
 * and returns the loopback address's name instead of failing.
 */
package com.garnorio.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(HostUtil.class);

    private HostUtil() {
    }

    /**
     * The local host name; when it cannot be resolved, the loopback name ("localhost").
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (final UnknownHostException e) {
            // Logs only the exception message, without the stack trace, at warn level.
            LOGGER.warn("Unable to resolve the local host name: {}", e.getMessage());
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }
}
