package com.garnorio.core.version;

import com.garnorio.core.page.support.NaturalOrderComparator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ComparisonChain;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a version. A version consists of up to 4 integers: major, minor, micro and nano. Each component
 * is optional, meaning that "1" is interpreted as 1.0.0.0 and "1.2" is interpreted as 1.2.0.0. Additionally, a
 * 'qualifier' can be specified, which further identifies the release and is typically something like "alpha" and "beta".
 */
public final class Version implements Comparable<Version> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Version.class);

    public static final Version EMPTY_VERSION = new Version("");

    public static final String UNSPECIFIED_VERSION_STRING = "<unspecified>";

    public static final Version UNSPECIFIED_VERSION = new Version(UNSPECIFIED_VERSION_STRING);

    private static final int UNSPECIFIED_COMPONENT = -1;

    public static final String UNNAMED_VERSION_STRING = "unnamed";

    private static final String SEPARATOR = ".";

    private static final String QUALIFIER_SEPARATOR = "-";

    private static final Pattern PATTERN;
    static {
        // Pattern: major, delimiter (minor, delimiter (micro, delimiter (nano)))), then optional qualifier
        PATTERN = Pattern
                .compile("(?<major>\\d+)(?:\\s*[\\._]\\s*(?<minor>\\d+)(?:\\s*[\\._]\\s*(?<micro>\\d+)(?:\\s*[\\._]\\s*(?<nano>\\d+))?)?)?\\s*[\\\\/._-]*\\s*(?<qualifier>.+?)?\\s*$");
    }

    /**
     * Parses the specified string to construct a version.
     */
    public static Version parse(@Nonnull String versionString) {
        Objects.requireNonNull(versionString);

        // Trimming keeps surrounding whitespace out of versionString, so " 1.0" equals "1.0".
        versionString = versionString.trim();

        Matcher m = PATTERN.matcher(versionString);
        // find() is not anchored at the start, so leading text is skipped: "v1.2" gives 1.2 while
        // versionString keeps "v1.2". An empty or digitless string does not match.
        if (m.find()) {
            int major = parseComponent(m.group("major"));
            // Major is absent only after overflow, and then the whole string becomes the
            // qualifier, e.g. "40000.1".
            if (major != UNSPECIFIED_COMPONENT) {
                int minor = parseComponent(m.group("minor"));
                int micro = parseComponent(m.group("micro"));
                int nano = parseComponent(m.group("nano"));

                String qualifier = m.group("qualifier");

                return new Version(major, minor, micro, nano, qualifier, versionString);
            }
        }

        LOGGER.debug("Could not parse version string \"{}\"", versionString);
        // If matching fails, treat the whole string as a qualifier
        return new Version(versionString);
    }

    private static int parseComponent(String s) {
        try {
            // Short.parseShort caps each component at 32767, so "40000" yields
            // UNSPECIFIED_COMPONENT; digits-only groups never carry a sign.
            return s != null ? Short.parseShort(s) : UNSPECIFIED_COMPONENT;
        }
        catch (NumberFormatException e) {
            return UNSPECIFIED_COMPONENT;
        }
    }

    // ------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------
    /**
     * The major version component.
     */
    private final int major;

    /**
     * The minor version component.
     */
    private final int minor;

    /**
     * The micro version component.
     */
    private final int micro;

    /**
     * The nano version component.
     */
    private final int nano;

    /**
     * The qualifier. A String representing a qualification over the version. Can not be null.
     */
    @Nonnull
    private final String qualifier;

    private final String versionString;

    public Version(int major, int minor, int micro) {
        this(major, minor, micro, "");
    }

    public Version(int major, int minor, int micro, String qualifier) {
        // Nano stays unspecified, so Version(1, 2, 3) prints "1.2.3" and differs from Version(1,
        // 2, 3, 0) in equals and compareTo.
        this(major, minor, micro, UNSPECIFIED_COMPONENT, qualifier, major + SEPARATOR + minor + SEPARATOR + micro, true);
    }

    public Version(int major, int minor, int micro, int nano) {
        this(major, minor, micro, nano, "");
    }

    public Version(int major, int minor, int micro, int nano, String qualifier) {
        this(major, minor, micro, nano, qualifier, major + SEPARATOR + minor + SEPARATOR + micro + SEPARATOR + nano, true);
    }

    /**
     * Creates a version without numeric components, using the whole string as qualifier and version string.
     */
    protected Version(String unparseableVersionString) {
        major = UNSPECIFIED_COMPONENT;
        minor = UNSPECIFIED_COMPONENT;
        micro = UNSPECIFIED_COMPONENT;
        nano = UNSPECIFIED_COMPONENT;
        // Unlike the other constructors, the qualifier keeps its original case here.
        this.qualifier = unparseableVersionString;
        versionString = unparseableVersionString;
    }

    protected Version(int major, int minor, int micro, int nano, String qualifier, String versionString) {
        this(major, minor, micro, nano, qualifier, versionString, false);
    }

    protected Version(int major, int minor, int micro, int nano, String qualifier, String versionString, boolean appendQualifierToVersionString) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.nano = nano;
        this.qualifier = qualifier != null ? qualifier.toLowerCase() : "";
        // The qualifier field is lowercased but the appended text keeps its case: Version(1, 2, 3,
        // "RC1") prints "1.2.3-RC1" with qualifier "rc1".
        this.versionString = appendQualifierToVersionString && qualifier != null && !qualifier.isEmpty() ? versionString + QUALIFIER_SEPARATOR + qualifier : versionString;
    }

    public int getMajor() {
        return major == UNSPECIFIED_COMPONENT ? 0 : major;
    }

    public int getMinor() {
        return minor == UNSPECIFIED_COMPONENT ? 0 : minor;
    }

    public int getMicro() {
        return micro == UNSPECIFIED_COMPONENT ? 0 : micro;
    }

    public int getNano() {
        return nano == UNSPECIFIED_COMPONENT ? 0 : nano;
    }

    public String getQualifier() {
        return qualifier;
    }

    /**
     * Convert version's major.minor.micro into a key String. Do not use this in cases where you really want to use the
     * version itself.
     *
     * @return the String representation of major, minor and micro without nano or qualifier.
     */
    @JsonIgnore
    public String toKeyString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Unspecified components appear as 0, so "1" gives "1_0_0".
        stringBuilder.append(getMajor()).append('_').append(getMinor()).append('_').append(getMicro());
        return stringBuilder.toString();
    }

    /**
     * Returns the string representation of this {@link Version}.
     */
    @Override
    @JsonValue
    public String toString() {
        return versionString;
    }

    @Override
    public int hashCode() {
        return versionString.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        Version other = (Version) object;
        return versionString.equals(other.versionString);
    }

    public boolean equalsSemantic(Version other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }

        // Getters map unspecified components to 0, so missing trailing components count as zero.
        return other.getMajor() == getMajor() && other.getMinor() == getMinor() && other.getMicro() == getMicro() && other.getNano() == getNano()
                && other.getQualifier().equals(getQualifier());
    }

    @Override
    public int compareTo(@Nonnull Version other) {
        Objects.requireNonNull(other);
        if (other == this) {
            return 0;
        }

        // Raw fields are compared, so an unspecified component (-1) sorts before 0: "1" sorts
        // before "1.0", and unparsed versions sort before all parsed ones.
        return ComparisonChain.start().compare(major, other.major).compare(minor, other.minor).compare(micro, other.micro).compare(nano, other.nano)
                .compare(qualifier, other.qualifier, NaturalOrderComparator.CASE_INSENSITIVE_ORDER)
                .compare(versionString, other.versionString, NaturalOrderComparator.CASE_INSENSITIVE_ORDER).result();
    }

    @JsonCreator
    public static Version valueOf(String version) {
        // A JSON null maps to null rather than EMPTY_VERSION.
        return version == null ? null : parse(version);
    }
}
