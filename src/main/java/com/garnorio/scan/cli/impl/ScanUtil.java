package com.garnorio.scan.cli.impl;

import com.google.common.base.CharMatcher;

/**
 * Names derived from a scan's base directory.
 */
public final class ScanUtil {

    private static final CharMatcher NAME_CHARS = CharMatcher.javaLetterOrDigit().or(CharMatcher.anyOf("-._"));

    private ScanUtil() {
    }

    /**
     * The base directory with every character not fit for a file name turned into '_', and
     * without leading or trailing '_': "/home/u/my dir/" gives "home_u_my_dir".
     */
    public static String generatedScanName(final String baseDir) {
        return CharMatcher.is('_').trimFrom(NAME_CHARS.negate().replaceFrom(baseDir, '_'));
    }
}
