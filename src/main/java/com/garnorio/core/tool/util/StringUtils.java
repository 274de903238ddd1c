package com.garnorio.core.tool.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.util.Optional;

import javax.annotation.Nullable;

public final class StringUtils {
	/**
	 * Binary units: 1 KB = 1024 bytes, 1 GB = 1024^3 bytes.
	 */
	private static final long KILOBYTES = 1024;
	private static final long MEGABYTES = KILOBYTES * KILOBYTES;
	private static final long GIGABYTES = MEGABYTES * KILOBYTES;

	private static final class StartsWithPredicate implements Predicate<String> {
		private final String prefix;

		private StartsWithPredicate(String prefix) {
			this.prefix = Preconditions.checkNotNull(prefix);
		}

		@Override
		public boolean apply(String input) {
			// Null input never matches.
			return input != null && input.startsWith(prefix);
		}
	}

	private StringUtils() {
		// Never instantiated. The assert also fails reflective construction when assertions are
		// enabled.
		assert false;
	}

	/**
	 * @return A string predicate which matches strings beginning with
	 * the given prefix.
	 */
	public static Predicate<String> startsWith(String prefix) {
		return new StartsWithPredicate(prefix);
	}

	/**
	 * @return The substring of {@code value} up to but not including the first
	 * occurrence of {@code delimiter}, or the whole of {@code value} if the
	 * latter is not present, or empty if {@code value} is
	 * {@code null}.
	 */
	public static Optional<String> first(@Nullable String value, String delimiter) {
		if (value != null) {
			// An empty delimiter is found at index 0, so the result is an empty string.
			int pos = value.indexOf(delimiter);
			if (pos < 0) { return Optional.of(value); }
			return Optional.of(value.substring(0, pos));
		}
		return Optional.empty();
	}

	/**
	 * Returns the substring of {@code value} following the last occurrence of
	 * the single-character {@code delimiter}, or empty if {@code value} is
	 * {@code null} or does not contain {@code delimiter}.
	 * <p>
	 * For example, {@code StringUtils.last("foo/bar", "/")} returns
	 * {@code Optional.of("bar")}, {@code StringUtils.last("foo/bar/", "/")}
	 * returns {@code Optional.of("")} and {@code StringUtils.last("foo/bar", "!")}
	 * returns an empty optional.
	 */
	public static Optional<String> last(@Nullable String value, String delimiter) {
		if (value != null) {
			int pos = value.lastIndexOf(delimiter);
			// Skips exactly one character after the match, so the delimiter must be a single
			// character. For example, last("a::b", "::") would give ":b".
			if (pos >= 0 && pos != value.length()) { return Optional.of(value.substring(pos + 1, value.length())); }
			return Optional.empty();
		}
		return Optional.empty();
	}

	/**
	 * @return {@code value}, with the suffix {@code oldSuffix} if present
	 * replaced with {@code newSuffix}, or as-is if {@code oldSuffix} is not
	 * present.
	 */
	public static String replaceEnd(String value, String oldSuffix, String newSuffix) {
		// For example, replaceEnd("a.txt", ".txt", ".md") gives "a.md".
		if (value.endsWith(oldSuffix)) { return value.substring(0, value.length() - oldSuffix.length()) + newSuffix; }
		return value;
	}

	/**
	 * Adds the specified value to the end of the string if it does not already
	 * exist.
	 */
	public static String ensureEnd(String value, String suffix) {
		if (value.endsWith(suffix)) { return value; }
		return value + suffix;
	}

	/**
	 * Formats the specified number of bytes in a human friendly way to KB, MB, and GB.
	 *
	 * @param bytes
	 *            Bytes
	 * @return Formatted
	 */
	public static String formatBytes(long bytes) {
		// Integer division picks the largest unit reaching 1. For example, 1536 gives "1.5 KB" and
		// 1023 gives "1023 bytes". Negative counts never pass a threshold, so -2048 gives "-2048
		// bytes". The decimal separator follows the default locale.
		if ((bytes / GIGABYTES) > 0) {
			return String.format("%.1f GB", bytes / (double) GIGABYTES);
		} else if ((bytes / MEGABYTES) > 0) {
			return String.format("%.1f MB", bytes / (double) MEGABYTES);
		} else if ((bytes / KILOBYTES) > 0) {
			return String.format("%.1f KB", bytes / (double) KILOBYTES);
		} else {
			return String.format("%d bytes", bytes);
		}
	}
}
