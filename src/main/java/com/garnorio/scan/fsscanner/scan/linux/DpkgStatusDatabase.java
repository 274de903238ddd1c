/*
 * Parses text in dpkg status format into Pkginfo entries, each holding one stanza's fields in file
 * order. parsedb reads line by line with two pieces of state: the current field's key and a buffer
 * for its value. The pending field is written into the current Pkginfo when the next key line, a
 * blank line or the end of input arrives. The Pkginfo accessors then interpret raw values: Status
 * becomes a set of words, and Depends becomes a stream of Depend objects.
 */
package com.garnorio.scan.fsscanner.scan.linux;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Packages in file order, one per stanza ended by a blank line or by the end of the file.
 */
public class DpkgStatusDatabase implements Iterable<DpkgStatusDatabase.Pkginfo> {
    /**
     * One stanza. Getters return null or an empty result when a field is absent, and a key
     * repeated within a stanza keeps only its last value.
     */
    public static final class Pkginfo {
        public static final class Depend {
            private final String name;
            private final @Nullable String requestedVersion;

            /**
             * Example: "libc6 (>= 2.17)" gives name "libc6" and requestedVersion ">= 2.17".
             * Without '(' the whole trimmed value is the name and the version is null. A '(' with
             * no later ')' throws IllegalArgumentException.
             */
            public Depend(String value) {
                int pos = value.indexOf('(');
                if (pos < 0) {
                    name = value.trim();
                    requestedVersion = null;
                } else {
                    int end = value.lastIndexOf(')');
                    Preconditions.checkArgument(end > pos, "invalid dependency string: " + value);
                    name = value.substring(0, pos).trim();
                    requestedVersion = value.substring(pos + 1, end);
                }
            }

            public String name() {
                return name;
            }

            public @Nullable String requestedVersion() {
                return requestedVersion;
            }
        }

        /**
         * Example: "install ok installed" becomes the set {install, ok, installed}.
         */
        private static final Splitter STATUS_SPLITTER = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings();

        /**
         * Alternatives separated by '|' are flattened together with ',' entries. Example: "a | b,
         * c (>= 1)" gives "a", "b" and "c (>= 1)".
         */
        private static final Splitter DEPENDS_SPLITTER = Splitter.on(CharMatcher.is(',').or(CharMatcher.is('|'))).omitEmptyStrings().trimResults();

        private Map<String, String> values;

        private Pkginfo() {
            values = new LinkedHashMap<>();
        }

        public Optional<String> get(String key) {
            return Optional.ofNullable(values.get(key));
        }

        public String getPackage() {
            return get("Package").orElse(null);
        }

        public String getArchitecture() {
            return get("Architecture").orElse(null);
        }

        public String getVersion() {
            return get("Version").orElse(null);
        }

        public String getDescription() {
            return get("Description").orElse(null);
        }

        public String getHomepage() {
            return get("Homepage").orElse(null);
        }

        public Set<String> getStatus() {
            return get("Status")
                    .map(STATUS_SPLITTER::split)
                    .map(ImmutableSet::copyOf)
                    .orElse(ImmutableSet.of());
        }

        /**
         * Depend objects are built lazily, so a malformed entry throws only when the stream is
         * consumed.
         */
        public Stream<Depend> getDepends() {
            return get("Depends")
                    .map(DEPENDS_SPLITTER::split)
                    .map(ImmutableList::copyOf)
                    .orElse(ImmutableList.of())
                    .stream()
                    .map(Depend::new);
        }
    }

    private final List<Pkginfo> packages;

    public DpkgStatusDatabase() {
        packages = new LinkedList<>();
    }

    @Override
    public Iterator<Pkginfo> iterator() {
        return packages.iterator();
    }

    /**
     * Throws IOException for a non-indented line without ':'.
     */
    public static DpkgStatusDatabase parsedb(BufferedReader reader) throws IOException {
        DpkgStatusDatabase result = new DpkgStatusDatabase();

        String line = reader.readLine();
        Pkginfo pkginfo = new Pkginfo();
        String key = null;
        StringBuilder buffer = new StringBuilder();

        while (line != null) {
            String trimmedLine = CharMatcher.whitespace().trimFrom(line);

            // A line that is empty after trimming ends the stanza. The pending field is flushed
            // first so it lands in this Pkginfo, not the next one.
            if (trimmedLine.isEmpty()) {
                // Blank line
                if (key != null) {
                    pkginfo.values.put(key, buffer.toString());
                    buffer.setLength(0);
                    key = null;
                }

                result.packages.add(pkginfo);

                pkginfo = new Pkginfo();
            } else if (CharMatcher.whitespace().matches(line.charAt(0))) {
                // Continued value, must be indented, a '.' marks a blank line in a multiline value
                buffer.append('\n');
                // A lone '.' contributes only the newline, giving an empty line inside the value.
                // Example: "Description: x", " first", " .", " second" gives "x\nfirst\n\nsecond".
                if (!trimmedLine.equals(".")) {
                    buffer.append(trimmedLine);
                }
            } else {
                // 'key: value' line
                if (key != null) {
                    pkginfo.values.put(key, buffer.toString());
                    buffer.setLength(0);
                }

                // Example: "Package: bash" gives key "Package" and value "bash". Text before the
                // first ':' is the key; the rest is trimmed and starts the buffer.
                int pos = trimmedLine.indexOf(':');
                if (pos < 0) {
                    throw new IOException("expected 'key: value'; got: '" + trimmedLine + "'");
                }

                key = trimmedLine.substring(0, pos);
                buffer.append(CharMatcher.whitespace().trimFrom(trimmedLine.substring(pos + 1)));
            }

            line = reader.readLine();
        }

        // The last stanza need not be followed by a blank line.
        if (key != null) {
            pkginfo.values.put(key, buffer.toString());
            result.packages.add(pkginfo);
        }

        return result;
    }
}
