/*
 * Small helpers that mimic Ruby idioms for the gem code: a configuration map describing the
 * running JVM, Array-style wrapping, regex scanning, nullable wrappers and a fluent first-match
 * case construct. caseOn starts an Unmatched evaluator, and each when(...).then(...) pair tests
 * its patterns against the whole input. The first hit switches to a Matched evaluator that ignores
 * every later case. end then returns that result, or throws IllegalStateException when nothing
 * matched and no orElse was given. m builds the result functions that these cases apply to the
 * winning Matcher.
 */
package com.garnorio.scan.fsscanner.scan.ruby;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Strings;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RubyUtil {

    private RubyUtil() {
    }

    /**
     *
     * @return a {Hash} of compile-time configurations
     */
    static Map<String, String> CONFIG() {
        // Builds a new map on each call; arch is os.arch, the literal java and the Java
        // specification version joined by dashes, such as amd64-java-17.
        return ImmutableMap.<String, String>builder()
                .put("arch", String.format("%s-%s-%s", StandardSystemProperty.OS_ARCH.value(), "java", StandardSystemProperty.JAVA_SPECIFICATION_VERSION.value()))
                .build();
    }

    /**
     * @return value itself if it is a {List}, a single element list if it is not null, otherwise an empty list
     */
    static <T> List<T> Array(T value) {
        // A List argument is returned as the same instance rather than a copy, so changes made
        // through the result reach the caller's list.
        if (value instanceof List) {
            return (List<T>) value;
        }
        if (value != null) {
            return Lists.newArrayList(value);
        }
        return new ArrayList<T>();
    }

    /**
     * Lazily yields each successive find() match of pattern in value. Every iteration starts a
     * fresh Matcher, so the result can be iterated more than once; for example SEGMENT over
     * 1.0.pre.rc1 yields 1, 0, pre, rc, 1.
     */
    static FluentIterable<String> scan(final Pattern pattern, final String value) {
        return FluentIterable.from(new Iterable<String>() {
            @Override
            public Iterator<String> iterator() {
                return new AbstractIterator<String>() {
                    private Matcher m = pattern.matcher(value);

                    @Override
                    protected String computeNext() {
                        if (m.find()) {
                            return m.group();
                        }
                        return endOfData();
                    }
                };
            }
        });
    }

    /**
     * Mutates and returns m: a non-null value is stored, and a null value removes the key.
     */
    static <K, V> Map<K, V> merge(Map<K, V> m, K k, V v) {
        if (v != null) {
            m.put(k, v);
        } else {
            m.remove(k);
        }
        return m;
    }

    static Optional<Object> o(Object value) {
        return Optional.fromNullable(value);
    }

    /**
     * Casts before wrapping, so a non-String value throws ClassCastException; b behaves the same
     * way for Boolean.
     */
    static Optional<String> s(Object value) {
        return Optional.fromNullable((String)value);
    }

    static Optional<Boolean> b(Object value) {
        return Optional.fromNullable((Boolean)value);
    }

    private final static Pattern PLACEHOLDER = Pattern.compile("\\$(\\d+)");

    /**
     * Each $n in an item is replaced by group n of the matcher, with an absent group treated as
     * empty. An item that ends up empty becomes null, and null items stay null. With darwin(\d+)?,
     * m("darwin", "$1") yields [darwin, 10] for darwin10 and [darwin, null] for plain darwin. A
     * group number beyond the pattern's groups throws IndexOutOfBoundsException.
     */
    static Function<Matcher, String[]> m(final String ... items) {
        return new Function<Matcher, String[]>() {
            @Override
            public String[] apply(Matcher matcher) {
                // The template is copied so that the function can be applied repeatedly without
                // changing items.
                String[] result = Arrays.copyOf(items, items.length);
                for (int i = 0; i < result.length; i++) {
                    if (result[i] != null) {
                        Matcher m = PLACEHOLDER.matcher(result[i]);
                        StringBuffer resultBuffer = new StringBuffer();
                        while (m.find()) {
                            m.appendReplacement(resultBuffer, Strings.nullToEmpty(matcher.group(Integer.parseInt(m.group(1)))));
                        }
                        result[i] = Strings.emptyToNull(m.appendTail(resultBuffer).toString());
                    }
                }
                return result;
            }
        };
    }

    static <T> CaseEvaluator<T> caseOn(CharSequence input) {
        return new CaseEvaluator.Unmatched<T>(input);
    }

    static abstract class CaseEvaluator<T> {
        class CaseValue {
            /**
             * Default then, used by a case that did not match and by Matched; it returns the
             * evaluator unchanged.
             */
            CaseEvaluator<T> then(Function<Matcher, T> consumer) {
                return CaseEvaluator.this;
            }
        }

        abstract CaseValue when(String ... patterns);

        abstract CaseEvaluator<T> orElse(T result);

        abstract T end();

        private final static class Unmatched<T> extends CaseEvaluator<T> {
            private final CharSequence input;

            private Unmatched(CharSequence input) {
                this.input = input;
            }

            @Override
            CaseValue when(final String ... patterns) {
                return new CaseValue() {
                    @Override
                    CaseEvaluator<T> then(Function<Matcher, T> consumer) {
                        for (String pattern : patterns) {
                            // matches() requires the whole input to fit, so linux does not match
                            // linux-gnu; the patterns are compiled again on every call.
                            Matcher matcher = Pattern.compile(pattern).matcher(input);
                            if (matcher.matches()) {
                                // consumer runs only for the winning case, so side effects such as
                                // those in Platform's mswin case happen at most once per
                                // evaluator.
                                return new Matched<T>(consumer.apply(matcher));
                            }
                        }
                        return super.then(consumer);
                    }
                };
            }

            @Override
            CaseEvaluator<T> orElse(T result) {
                // Turns a still-unmatched evaluator into a Matched one that holds the default;
                // Matched ignores orElse, so the default applies only when no earlier case
                // matched.
                return new Matched<T>(result);
            }

            @Override
            T end() {
                // Reached only when no case matched and no orElse was given.
                throw new IllegalStateException("Unmatched input: '" + input + "'");
            }
        }

        private final static class Matched<T> extends CaseEvaluator<T> {
            /**
             * Shared CaseValue whose then simply returns this Matched evaluator.
             */
            private final CaseValue ignore = new CaseValue();
            private final T result;

            private Matched(T result) {
                this.result = result;
            }

            @Override
            CaseValue when(final String ... patterns) {
                return ignore;
            }

            @Override
            CaseEvaluator<T> orElse(T result) {
                return this;
            }

            @Override
            T end() {
                return result;
            }
        }
    }

    static interface Consumer<T> {
        void accept(T t);
    }
}
