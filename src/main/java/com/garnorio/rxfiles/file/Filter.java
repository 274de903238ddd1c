package com.garnorio.rxfiles.file;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

/**
 * Pattern helpers for ignore lists written in .gitignore form.
 */
public final class Filter {
    private static final Splitter LINES = Splitter.onPattern("\r?\n");
    private static final CharMatcher TRAILING_SPACE = CharMatcher.anyOf(" \t");

    private static final Function<String, ImmutableList<String>> DEFAULT_PATTERN_NORMALIZER =
            new Function<String, ImmutableList<String>>() {
                @Override
                public ImmutableList<String> apply(String patterns) {
                    ImmutableList.Builder<String> result = ImmutableList.builder();
                    for (String line : LINES.split(patterns)) {
                        String pattern = normalize(line);
                        if (!pattern.isEmpty() && !pattern.startsWith("#")) {
                            result.add(pattern);
                        }
                    }
                    return result.build();
                }
            };

    /** Never constructed */
    private Filter() {
    }

    /**
     * Splits its input into lines and returns one pattern per line, dropping blank lines and
     * "#" comments. Trailing spaces are cut unless escaped with a backslash. Since a pattern
     * without a slash already matches at any depth, a leading "**&#47;" is dropped, and a trailing
     * "/**" (everything in a folder) becomes the folder pattern "/". Other text, such as a leading
     * "!" or "\!", is kept for the caller.
     */
    public static Function<String, ImmutableList<String>> defaultPatternNormalizer() {
        return DEFAULT_PATTERN_NORMALIZER;
    }

    private static String normalize(String line) {
        String pattern = TRAILING_SPACE.trimTrailingFrom(line);
        if (pattern.endsWith("\\") && pattern.length() < line.length()) {
            // "a\ " keeps its escaped space
            pattern = pattern.substring(0, pattern.length() - 1) + line.charAt(pattern.length());
        }
        while (pattern.startsWith("**/")) {
            pattern = pattern.substring(3);
        }
        if (pattern.endsWith("/**")) {
            pattern = pattern.substring(0, pattern.length() - 2);
        }
        return pattern;
    }
}
