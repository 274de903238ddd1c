package com.garnorio.scan.api.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

public final class ContextPathUtil {

    private ContextPathUtil() {
    }

    /**
     * Gives the context as a path to put right after the port: "" for none, otherwise one leading slash and no
     * trailing one, so "hub", "/hub" and "/hub/" all give "/hub".
     */
    public static String fixUpContextPath(final String context) {
        final String trimmed = CharMatcher.is('/').trimFrom(Strings.nullToEmpty(context).trim());
        return trimmed.isEmpty() ? "" : "/" + trimmed;
    }
}
