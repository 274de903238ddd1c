/*
 * Models Ruby gem versions and platforms so that scanned gems can be compared and matched. Version
 * normalizes a version string, keeps instances in a shared concurrent cache reached through
 * create, and orders versions by splitting their text into numeric and alphabetic segments.
 * Platform turns an architecture string, a list or another Platform into cpu, os and version
 * fields, mapping os names through the first-match case table from RubyUtil. The static local
 * platform is built from RubyUtil.CONFIG when the class initializes. Dependency only pairs a name
 * with its version constraint strings.
 */
package com.garnorio.scan.fsscanner.scan.ruby;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Gem {
    static class Version implements Comparable<Version> {
        /**
         * A leading digit run, then dot-separated alphanumeric parts, then an optional hyphen
         * suffix of dot-separated parts; for example 1.2.3 and 1.0-rc.1 both fit.
         */
        private static final String VERSION_PATTERN = "[0-9]+(?>\\.[0-9a-zA-Z]+)*(-[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*)?";
        /**
         * Surrounding whitespace is allowed here and trimmed by the constructor, and the whole
         * version group is optional.
         */
        private static final Pattern ANCHORED_VERSION_PATTERN = Pattern.compile("\\A\\s*(" + VERSION_PATTERN + ")?\\s*\\z");
        /**
         * Cache shared across threads and keyed by the raw text passed to create, so " 1.0" and
         * "1.0" get separate entries that are equal but not identical.
         */
        private static ConcurrentMap<String, Version> all = new ConcurrentHashMap<>();
        /**
         * Splits a version into runs of digits or runs of letters; dots and any other characters
         * only separate the runs.
         */
        private static Pattern SEGMENT = Pattern.compile("[0-9]+|[a-z]+", Pattern.CASE_INSENSITIVE);

        private final String version;

        Version(String version) {
            Preconditions.checkArgument(correct(version), "Malformed version number string %s", version);
            // A hyphen suffix becomes a .pre. segment, so 1.0-rc1 is stored as 1.0.pre.rc1, and
            // its letter segments make it sort before 1.0 in compareTo.
            this.version = version.trim().replace("-", ".pre.");
        }

        @Override
        public String toString() {
            return version;
        }

        static boolean correct(String version) {
            return ANCHORED_VERSION_PATTERN.matcher(version).matches();
        }

        /**
         * Returns a Version unchanged and null as null; any other object goes through its toString
         * and the cache. Malformed text throws IllegalArgumentException from the constructor, and
         * nothing is cached in that case.
         */
        static Version create(Object input) {
            if (input instanceof Version) {
                return (Version) input;
            }
            if (input == null) {
                return null;
            }
            String version = input.toString();
            Version result = all.get(version);
            if (result == null) {
                // Using putIfAbsent and then a second get means racing callers all receive the
                // instance that won the insert, even when this thread built an extra one.
                all.putIfAbsent(version, new Version(version));
            }
            return all.get(version);
        }

        /**
         * Compares the normalized text, so 1.0-rc and 1.0.pre.rc are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Version) {
                return Objects.equals(version, ((Version) obj).version);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(version);
        }

        private transient List<Object> _segments;

        /**
         * Walks both segment lists in step and treats a missing segment as 0, so 1.0 and 1.0.0
         * compare as 0. At the first difference, a String segment sorts below a number. This puts
         * 1.0.pre.rc1, with segments [1, 0, pre, rc, 1], below 1.0, because pre meets the padded
         * 0. Two numbers or two strings use their natural order, and strings compare
         * case-sensitively.
         */
        @SuppressWarnings("unchecked")
        @Override
        public int compareTo(Version other) {
            if (version.equals(other.version))
                return 0;
            List<Object> lhsegments = segments();
            List<Object> rhsegments = other.segments();

            int limit = Math.max(lhsegments.size(), rhsegments.size());
            for (int i = 0; i <= limit; i++) {
                Object lhs = Iterables.get(lhsegments, i, 0);
                Object rhs = Iterables.get(rhsegments, i, 0);
                if (lhs.equals(rhs)) {
                    continue;
                }

                if (lhs instanceof String && rhs instanceof Number) {
                    return -1;
                }

                if (lhs instanceof Number && rhs instanceof String) {
                    return 1;
                }

                return ((Comparable<Object>) lhs).compareTo(rhs);
            }
            return 0;
        }

        /**
         * Computes the segments once per instance and keeps them in _segments. Digit runs become
         * Integer and letter runs stay String; a digit run too large for an int also stays a
         * String.
         */
        private List<Object> segments() {
            if (_segments == null) {
                _segments = RubyUtil.scan(SEGMENT, version).transform(new Function<String, Object>() {
                    @Override
                    public Object apply(String s) {
                        try {
                            return Integer.valueOf(s);
                        } catch (NumberFormatException e) {
                            return s;
                        }
                    }
                }).toList();
            }
            return _segments;
        }
    }

    /**
     * Holds a gem name and its list of version constraint strings, both stored exactly as given.
     */
    static class Dependency {
        String name;
        List<String> version;

        Dependency(String name, List<String> version) {
            this.name = name;
            this.version = version;
        }
    }

    static class Platform {
        /**
         * Platform of the running JVM, built from the arch entry of RubyUtil.CONFIG; when os.arch
         * is amd64 and the specification version is 17, it gets cpu amd64, os java and version 17.
         */
        static final Platform local;
        static final Platform RUBY;
        static final Platform CURRENT;

        static {
            String arch = RubyUtil.CONFIG().get("arch");
            local = new Platform(arch);
            // RUBY keeps all three fields null and differs only in toString; because equals
            // compares fields, RUBY and CURRENT are equal to each other.
            RUBY = new Platform() {
                @Override
                public String toString() {
                    return "ruby";
                }
            };
            // CURRENT serves as a marker, which _new maps by identity to local.
            CURRENT = new Platform();
        }

        String cpu;
        String os;
        String version;

        private Platform() {

        }

        /**
         * Accepts an Iterable whose first three elements become cpu, os and version, a
         * dash-separated String, or another Platform to copy. Anything else, null included, throws
         * IllegalArgumentException.
         */
        Platform(Object arch) {
            if (arch instanceof Iterable) {
                // Missing elements leave the field null, and present ones are stored as their
                // toString.
                cpu = Objects.toString(Iterables.get((Iterable<?>) arch, 0, null), null);
                os = Objects.toString(Iterables.get((Iterable<?>) arch, 1, null), null);
                version = Objects.toString(Iterables.get((Iterable<?>) arch, 2, null), null);
            } else if (arch instanceof String) {
                try {
                    // Splits on dashes; for example x86_64-linux gives [x86_64, linux], which ends
                    // as cpu x86_64, os linux and no version.
                    LinkedList<String> archList = new LinkedList<String>(Splitter.on('-').splitToList((String) arch));
                    if (archList.size() > 2 && CharMatcher.DIGIT.matchesNoneOf(archList.getLast())) { // cpu-os-extended -> cpu, os-extended
                        String extra = archList.removeLast();
                        archList.add(archList.removeLast() + '-' + extra);
                    }

                    cpu = archList.removeFirst();
                    // Any i?86 cpu is normalized, so i686-darwin10 parses to cpu x86, os darwin
                    // and version 10.
                    if (cpu.matches("i\\d86")) {
                        cpu = "x86";
                    }

                    // os-version
                    if (archList.size() == 2 && Pattern.compile("^\\d+(\\.\\d+)?$").matcher(archList.getLast()).matches()) {
                        os = archList.removeFirst();
                        version = archList.removeFirst();
                        return;
                    }
                    // A single part, such as "java", is the os with no cpu.
                    if (archList.isEmpty()) {
                        archList.add(cpu);
                        cpu = null;
                    }
                    os = archList.removeFirst();

                    String[] osAndVersion;
                    // Each pattern must match the whole os string, because CaseEvaluator uses
                    // Matcher.matches, and the first matching pattern wins; names that match none
                    // become os unknown with no version. A $n placeholder takes group n of the
                    // match, and an empty or absent group yields null, so darwin on its own gives
                    // version null.
                    RubyUtil.CaseEvaluator<String[]> caseEvaluator = RubyUtil.<String[]>caseOn(os)
                            .when("aix(\\d+)?").then(RubyUtil.m("aix", "$1"))
                            .when("cygwin").then(RubyUtil.m("cygwin", null))
                            .when("darwin(\\d+)?").then(RubyUtil.m("darwin", "$1"))
                            .when("^macruby$").then(RubyUtil.m("macruby", null))
                            .when("freebsd(\\d+)?").then(RubyUtil.m("freebsd", "$1"))
                            .when("hpux(\\d+)?").then(RubyUtil.m("hpux", "$1"))
                            .when("^java$", "^jruby$").then(RubyUtil.m("java", null))
                            .when("^java([\\d.]*)").then(RubyUtil.m("java", "$1"))
                            .when("^dalvik(\\d+)?$").then(RubyUtil.m("dalvik", "$1"))
                            .when("^dotnet$").then(RubyUtil.m("dotnet", null))
                            .when("^dotnet([\\d.]*)").then(RubyUtil.m("dotnet", "$1"))
                            .when("linux").then(RubyUtil.m("linux", null))
                            .when("mingw32").then(RubyUtil.m("mingw32", null))
                            .when("(mswin\\d+)(\\_(\\d+))?").then(new Function<Matcher, String[]>() {
                                    // Sets the fields directly and also returns them. For
                                    // x86-mswin32_60 this gives os mswin32 and version 60, and a
                                    // bare mswin32 with no cpu part gets cpu x86.
                                    @Override
                                    public String[] apply(Matcher input) {
                                        os = input.group(1);
                                        version = input.group(3);
                                        if (cpu == null && os.endsWith("32")) {
                                            cpu = "x86";
                                        }
                                        return new String[] { os, version };
                                    }
                                })
                            .when("netbsdelf").then(RubyUtil.m("netbsdelf", null))
                            .when("openbsd(\\d+\\.\\d+)?").then(RubyUtil.m("openbsd", "$1"))
                            .when("bitrig(\\d+\\.\\d+)?").then(RubyUtil.m("bitrig", "$1"))
                            .when("solaris(\\d+\\.\\d+)?").then(RubyUtil.m("solaris", "$1"))
                            .when("^(\\w+_platform)(\\d+)?").then(RubyUtil.m("$1", "$2"))
                            .orElse(new String[] { "unknown", null });
                    // end cannot throw here, because orElse guarantees a result.
                    osAndVersion = caseEvaluator.end();
                    os = osAndVersion[0];
                    version = osAndVersion[1];
                } catch (RuntimeException e) {
                    // Any runtime failure while parsing is rethrown as IllegalArgumentException
                    // that carries the input text.
                    throw new IllegalArgumentException("invalid argument " + arch, e);
                }
            } else if (arch instanceof Platform) {
                cpu = ((Platform) arch).cpu;
                os = ((Platform) arch).os;
                version = ((Platform) arch).version;
            } else {
                throw new IllegalArgumentException("invalid argument " + arch);
            }
        }

        /**
         * Maps CURRENT or "current" to local, and maps null, the empty string, "ruby" or RUBY to
         * RUBY; only other inputs are parsed into a new Platform.
         */
        static Platform _new(Object arch) {
            if (arch == CURRENT || Objects.equals(arch, "current"))
                return local;
            if (arch == RUBY || arch == null || arch.equals("") || arch.equals(RUBY.toString()))
                return RUBY;
            return new Platform(arch);
        }

        public String[] toArray() {
            return new String[] { cpu, os, version };
        }

        @Override
        public String toString() {
            // Joins the non-null fields with dashes, so local prints as amd64-java-17 and a
            // platform that has only an os prints as that os alone.
            return Joiner.on('-').skipNulls().join(toArray());
        }

        @Override
        public boolean equals(Object obj) {
            // Compares cpu, os and version field by field; hashCode hashes the same three values,
            // which keeps the two consistent.
            if (obj instanceof Platform) {
                return obj == this || Objects.deepEquals(this.toArray(), ((Platform) obj).toArray());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash((Object[]) toArray());
        }
    }
}
