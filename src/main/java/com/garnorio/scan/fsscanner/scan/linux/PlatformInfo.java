package com.garnorio.scan.fsscanner.scan.linux;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Aggregated platform-specific information.
 */
public final class PlatformInfo {
    /**
     * Digits and dots only; the empty string also matches.
     */
    private static final CharMatcher VERSION_CHARS = CharMatcher.inRange('0', '9').or(CharMatcher.is('.'));

    private final String id;

    private final @Nullable String versionId;

    private final @Nullable String name;

    private final @Nullable String version;

    /**
     * Only id is required; the other three may be null.
     */
    public PlatformInfo(String id, String versionId, String name, String version) {
        this.id = Preconditions.checkNotNull(id);
        this.versionId = versionId;
        this.name = name;
        this.version = version;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, versionId, name, version);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PlatformInfo) {
            PlatformInfo other = (PlatformInfo) obj;
            return id.equals(other.id) &&
                    Objects.equals(versionId, other.versionId) &&
                    Objects.equals(name, other.name) &&
                    Objects.equals(version, other.version);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("id", id)
                .add("versionId", versionId)
                .add("name", name)
                .add("version", version)
                .toString();
    }

    public String id() {
        return id;
    }

    public @Nullable String versionId() {
        return versionId;
    }

    public @Nullable String name() {
        return name;
    }

    public @Nullable String version() {
        return version;
    }

    /**
     * Merge this object with a second object provided by a separate data source.
     *
     * @param other PlatformInfo object from a separate data source to merge
     *              with this object.
     * @return A new PlatformInfo object from the merged values of this and
     * other, or this object if other is {@code null}
     */
    public PlatformInfo merge(@Nullable PlatformInfo other) {
        // The merged id is never null, since both ids are non-null.
        if (other != null) {
            String id = merge(this.id, other.id);
            String versionId = merge(this.versionId, other.versionId);
            String name = merge(this.name, other.name);
            String version = merge(this.version, other.version);

            return new PlatformInfo(id, versionId, name, version);
        } else {
            return this;
        }
    }

    /**
     * Rules apply in order. Null or equal values give value2. Debian and Ubuntu, in any case,
     * combine to "ubuntu". A value ending in "/sid" yields to the other. Of two numeric versions
     * of different length, the longer wins ("9" and "9.13" give "9.13"). Otherwise the
     * slash-separated parts are sorted and joined ("stretch" and "buster" give "buster/stretch",
     * "9.1" and "9.2" give "9.1/9.2").
     */
    private static @Nullable String merge(@Nullable String value1, @Nullable String value2) {
        if ((value1 == null) || value1.equals(value2)) {
            return value2;
        } else if (value2 == null) {
            return value1;
        } else if ((value1.equalsIgnoreCase("debian") && value2.equalsIgnoreCase("ubuntu")) ||
                (value1.equalsIgnoreCase("ubuntu") && value2.equalsIgnoreCase("debian")) ||
                (value1.equalsIgnoreCase("ubuntu") && value2.equalsIgnoreCase("ubuntu")))
        {
            return "ubuntu";
        } else if (value1.endsWith("/sid")) {
            return value2;
        } else if (value2.endsWith("/sid")) {
            return value1;
        } else if (VERSION_CHARS.matchesAllOf(value1) && VERSION_CHARS.matchesAllOf(value2) && (value1.length() != value2.length())) {
            return (value1.length() > value2.length()) ? value1 : value2;
        } else {
            return Stream.concat(Stream.of(value1.split("/")), Stream.of(value2.split("/")))
                    .sorted()
                    .collect(Collectors.joining("/"));
        }
    }

    private static @Nullable String unquote(@Nullable String value) {
        // More than two characters are needed, so a bare pair of quotes is returned unchanged
        // while "\"x\"" becomes x. Escaped quotes inside are unescaped.
        if ((value != null) && (value.length() > 2) && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1).replace("\\\"", "\"");
        } else {
            return value;
        }
    }

    /**
     * @param fileName name of the release file, e.g. {@code os-release} or {@code lsb-release}
     * @param content contents of the release file
     *
     * @return {@code null} if {@code content} is ill-formed
     */
    public static @Nullable PlatformInfo parse(String fileName, String content) {
        try {
            switch (fileName) {
                case "os-release":
                    return osRelease(content);

                case "lsb-release":
                    return lsbRelease(content);

                default:
                    return generic(fileName, content);
            }
        } catch (IllegalArgumentException e) {
            // Thrown by the map splitter for ill-formed content
            return null;
        }
    }

    private static @Nullable PlatformInfo osRelease(String content) {
        // Guava's map splitter throws IllegalArgumentException, which parse turns into null, for a
        // line without exactly one '=' or for a repeated key.
        Map<String, String> values = Splitter.on('\n').trimResults().omitEmptyStrings().withKeyValueSeparator('=').split(content);

        String id = unquote(values.get("ID"));
        if (id == null) {
            return null;
        }

        String versionId = unquote(values.get("VERSION_ID"));
        String name = unquote(values.get("NAME"));
        String version = unquote(values.get("VERSION"));

        return new PlatformInfo(id, versionId, name, version);
    }

    /**
     * Both DISTRIB_ID and DISTRIB_RELEASE must be present, or the result is null.
     */
    private static @Nullable PlatformInfo lsbRelease(String content) {
        Map<String, String> values = Splitter.on('\n').trimResults().omitEmptyStrings().withKeyValueSeparator('=').split(content);

        String id = unquote(values.get("DISTRIB_ID"));
        if (id == null) {
            return null;
        }

        String versionId = unquote(values.get("DISTRIB_RELEASE"));
        if (versionId == null) {
            return null;
        }

        return new PlatformInfo(id, versionId, null, null);
    }

    private static @Nullable PlatformInfo generic(String fileName, String content) {
        // E.g., /etc/redhat-release
        String id;

        if (fileName.endsWith("-release") || fileName.endsWith("_version")) {
            // Both suffixes are eight characters long, so "redhat-release" gives "redhat" and
            // "debian_version" gives "debian".
            id = fileName.substring(0, fileName.length() - "-release".length());
        } else {
            id = fileName;
        }

        // First, try the general case of someone simply not following a standard...
        String trimmed = content.trim();

        // "11.7\n" gives versionId "11.7", and empty content gives a null versionId. Other text
        // without '=' is kept whole as the versionId.
        if (VERSION_CHARS.matchesAllOf(trimmed)) {
            return new PlatformInfo(id, Strings.emptyToNull(trimmed), null, null);
        } else if (content.indexOf('=') < 0) {
            // Not a key-value pair
            return new PlatformInfo(id, trimmed, null, null);
        }

        // Similar to os-release, but inaccurate as the content of the file is
        // supposed to be a one-word distribution name
        Map<String, String> values = Splitter.on('\n').trimResults().omitEmptyStrings().withKeyValueSeparator('=').split(content);

        // Falls back from VERSION_ID to VERSION to lowercase version. The result is null only when
        // none of them is present.
        String versionId = values.get("VERSION_ID");
        if (versionId == null) {
            versionId = values.get("VERSION");
        }
        if (versionId == null) {
            versionId = values.get("version");
        }
        if (versionId != null) {
            return new PlatformInfo(id, versionId, null, null);
        }

        return null;
    }
}
