package com.garnorio.core.tool.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.HostAndPort;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.Preferences;

import org.apache.commons.cli.CommandLine;

/**
 * Value for a configuration setting which may or may not be present.
 */
public abstract class OptionalConfig {
	/**
	 * Shared by every absent() call, so all absent configurations are the same instance.
	 */
	private static final class AbsentConfig extends OptionalConfig {
		private static final AbsentConfig INSTANCE = new AbsentConfig();

		private AbsentConfig() {
		}

		@Override
		public String get() {
			throw new IllegalStateException("not present");
		}

		@Override
		public boolean isPresent() {
			return false;
		}
	}

	private static final class PresentConfig extends OptionalConfig {
		private final String value;

		private PresentConfig(String value) {
			this.value = value;
		}

		@Override
		public String get() {
			return value;
		}

		@Override
		public boolean isPresent() {
			return true;
		}
	}

	/**
	 * Prompts lazily on the first get() or isPresent(). A null value means "not read yet".
	 */
	private static final class PasswordConfig extends OptionalConfig {
		private final String prompt;
		private Optional<String> value;

		private PasswordConfig(String prompt) {
			this.prompt = prompt;
		}

		@Override
		public String get() {
			// After the first read, the cached result is reused, so the console is prompted at
			// most once, even when nothing was entered.
			return (value != null ? value : read()).orElseThrow(() -> new IllegalStateException("not present"));
		}

		@Override
		public boolean isPresent() {
			return value != null ? value.isPresent() : read().isPresent();
		}

		private Optional<String> read() {
			value = Optional.empty();
			// Without a console, for example under a pipe or an IDE, the password stays absent.
			if (System.console() != null) {
				char[] pwd = System.console().readPassword(prompt);
				if (pwd != null) {
					value = Optional.of(new String(pwd));
					// Overwrites the char buffer once it has been copied into the String.
					Arrays.fill(pwd, '*');
				}
			}
			return value;
		}
	}

	/**
	 * Evaluated once at class load; onWindows() and onUnix() both depend on it.
	 */
	private static final boolean IS_WINDOWS = System.getProperty("os.name").startsWith("Windows");
	/**
	 * Matching is exact and case-sensitive, so "False", "no" or " 0" are truthy.
	 */
	private static final Set<String> FALSY_VALUES = ImmutableSet.of("", "0", "false", "FALSE");

	/**
	 * The private constructor limits subclasses to the nested ones.
	 */
	private OptionalConfig() {
	}

	/**
	 * Obtain an absent optional configuration.
	 */
	public static OptionalConfig absent() {
		return AbsentConfig.INSTANCE;
	}

	/**
	 * Obtain an optional configuration, which may be absent, from a command line
	 * option found on the command line by the given option key.
	 */
	public static OptionalConfig option(CommandLine commandLine, String name) {
		return fromNullable(commandLine.getOptionValue(name));
	}

	/**
	 * Return the given configuration value <em>iff</em> the given option flag is
	 * found on the command line.
	 */
	public static OptionalConfig flag(CommandLine commandLine, String name, OptionalConfig value) {
		// Returns value whether or not the flag carries an argument; only the flag's presence
		// matters.
		return commandLine.hasOption(name) ? value : absent();
	}

	public static OptionalConfig preference(Preferences preferences, String key) {
		return fromNullable(preferences.get(key, null));
	}

	public static OptionalConfig userPreference(String key) {
		return preference(Preferences.userRoot(), key);
	}

	public static OptionalConfig systemPreference(String key) {
		return preference(Preferences.systemRoot(), key);
	}


	public static OptionalConfig password(String prompt) {
		return new PasswordConfig(prompt);
	}

	public static OptionalConfig env(String name) {
		return fromNullable(System.getenv(name));
	}

	public static OptionalConfig systemProperty(String key) {
		return fromNullable(System.getProperty(key, null));
	}

	public static OptionalConfig property(Properties properties, String key) {
		return fromNullable(properties.getProperty(key, null));
	}

	public static OptionalConfig localHostName() {
		try {
			return defaultValue(InetAddress.getLocalHost().getCanonicalHostName());
		} catch (UnknownHostException e) {
			return absent();
		}
	}

	public static OptionalConfig defaultValue(String value) {
		return new PresentConfig(Preconditions.checkNotNull(value));
	}

	/**
	 * Returns an optional configuration corresponding to the protection domain
	 * code base location, which will be present iff it has a {@code file} or {@code jar}
	 * protocol.
	 */
	public static OptionalConfig codeSource() {
		try {
			CodeSource codeSource = OptionalConfig.class.getProtectionDomain().getCodeSource();
			if (codeSource != null && codeSource.getLocation() != null) {
				URL location = codeSource.getLocation();
				// A file-protocol .jar location gives the absolute file path, and is absent if the
				// file does not exist.
				if (validJarCodeSourceLocation(location)) {
					File file = new File(location.toURI());
					return fromNullable(file.exists() ? file.getAbsolutePath() : null);
				} else if (validFileCodeSourceLocation(location)) {
					return fromNullable(location.getPath());
				}
			}
			return absent();
		} catch (SecurityException e) {
			return absent();
		} catch (URISyntaxException e) {
			// The checked exception is rethrown unchecked so that callers need no throws clause.
			throw new IllegalStateException("code source location is not a valid URI", e);
		}
	}

	/*
	 * True for a location with the file protocol whose path ends in ".jar".
	 */
	private static boolean validJarCodeSourceLocation(URL location) {
		return location.getProtocol().equalsIgnoreCase("file") && location.getPath().endsWith(".jar");
	}

	/*
	 * True for a location with the jar protocol whose path starts with "file" and ends in ".jar".
	 */
	private static boolean validFileCodeSourceLocation(URL location) {
		return location.getProtocol().equalsIgnoreCase("jar") && location.getPath().startsWith("file")
				&& location.getPath().endsWith(".jar");
	}

	/**
	 * Only null means absent; an empty string is present.
	 */
	private static OptionalConfig fromNullable(String value) {
		return value != null ? new PresentConfig(value) : absent();
	}

	/**
	 * Obtain the configuration value, throwing an {@link IllegalStateException}
	 * if it is {@linkplain #isPresent() not present}.
	 */
	public abstract String get();

	/**
	 * @return True if the configuration setting is present, false otherwise.
	 */
	public abstract boolean isPresent();

	/**
	 * Obtain the configuration value, parsed as a {@code long}.
	 *
	 * @throws NumberFormatException If unable to parse the value as a {@code long}.
	 */
	public long getLong() {
		return Long.parseLong(get());
	}

	/**
	 * Obtain the configuration value, parsed as an {@code int}.
	 *
	 * @throws NumberFormatException If unable to parse the value as an {@code int}.
	 */
	public int getInt() {
		return Integer.parseInt(get());
	}

	/**
	 * Obtain the minimum of the given value and the configuration value.
	 *
	 * @throws NumberFormatException If unable to parse the configuration value.
	 */
	public int getIntWithMax(int value) {
		// Caps the configured value. For example, with value 10, "25" gives 10 and "4" gives 4.
		// Throws IllegalStateException when absent.
		return Math.min(value, getInt());
	}

	/**
	 * Obtain the bounded configuration value, bounded by the given minimum and maximum,
	 * parsed as an {@code int}.
	 *
	 * @throws NumberFormatException If unable to parse the configuration value.
	 */
	public int getIntInRange(int min, int max) {
		// Clamps the value. For example, with min 1 and max 10, "0" gives 1 and "42" gives 10. If
		// min > max, min is always returned.
		return Math.max(min, Math.min(max, getInt()));
	}

	/**
	 * Obtain the configuration value, parsed as a {@code boolean}.
	 *
	 * @throws IllegalStateException If the configuration value is not present.
	 */
	public boolean isBoolean() {
		// Only a case-insensitive "true" yields true; any other present text yields false.
		return Boolean.parseBoolean(get());
	}

	/**
	 * @return True if the configuration value is absent or one of {@code ""} (empty string), {@code "0"},
	 * {@code "false"}, or {@code "FALSE"}.
	 */
	public boolean isFalsy() {
		// An absent value counts as falsy.
		return isPresent() ? FALSY_VALUES.contains(get()) : true;
	}

	/**
	 * @return True if the configuration value is not one of {@code null}, {@code ""} (empty string),
	 * {@code "0"}, {@code "false"}, or {@code "FALSE"}.
	 */
	public boolean isTruthy() {
		return !isFalsy();
	}

	/**
	 * Parse the configuration value as a {@link HostAndPort}.
	 *
	 * @throws IllegalArgumentException If unable to parse the value, and if the host name appears
	 * to contain a hierarchical URI scheme.
	 */
	public HostAndPort getHostAndPort() {
		HostAndPort hostAndPort = HostAndPort.fromString(get());
		Preconditions.checkArgument(!Strings.nullToEmpty(hostAndPort.getHostText()).contains("://"),
				"Host name appears to contain a hierarchical URI scheme");
		return hostAndPort;
	}

	/**
	 * Obtain the configuration value as a file.
	 */
	public File getFile() {
		return new File(get());
	}

	/**
	 * Parse the configuration value as a {@link Path}.
	 *
	 * @throws InvalidPathException If {@link Paths#get(String, String...)} fails.
	 */
	public Path getPath() throws InvalidPathException {
		try {
			return Paths.get(new URI(get()));
		} catch (URISyntaxException | IllegalArgumentException | FileSystemNotFoundException e) {
			return Paths.get(get());
		}
	}

	/**
	 * Parse the configuration value as a URI.
	 *
	 * @throws IllegalArgumentException if parsing fails.
	 */
	public URI getURI() throws IllegalArgumentException {
		return URI.create(get());
	}

	/**
	 * @return The optional configuration value, which will be absent iff {@linkplain #isPresent() not present} or
	 * the configuration value is {@code null}.
	 */
	public Optional<String> tryGet() {
		return Optional.ofNullable(orNull());
	}

	/**
	 * @return This optional configuration as-is if it is {@linkplain #isPresent() present},
	 * or {@code other} otherwise.
	 */
	public OptionalConfig or(OptionalConfig other) {
		return isPresent() ? this : other;
	}

	/**
	 * @return This optional configuration as-is if it is {@linkplain #isPresent() present} and has a value
	 * other than the given one, or {@code absent()} otherwise.
	 */
	public OptionalConfig ignoring(String value) {
		// Lets a sentinel value, such as a placeholder default, be treated as absent.
		return isPresent() && !get().equals(value) ? this : absent();
	}

	/**
	 * @return The configuration value if present, {@code null} otherwise.
	 */
	public String orNull() {
		return isPresent() ? get() : null;
	}

	/**
	 * @return This optional configuration as-is if it is {@linkplain #isPresent() present} and it identifies
	 * an existing file, or {@code absent()} otherwise.
	 */
	public OptionalConfig asExistingFile() {
		return isPresent() && getFile().exists() ? this : absent();
	}

	/**
	 * @return This optional configuration as-is if it is {@linkplain #isPresent() present} and it identifies
	 * an existing path, or {@code absent()} otherwise.
	 *
	 * @throws InvalidPathException If the configuration value cannot be parsed as a {@link Path}.
	 */
	public OptionalConfig asExistingPath() throws InvalidPathException {
		// getPath() is only reached when present, so absent never throws InvalidPathException.
		return isPresent() && Files.exists(getPath()) ? this : absent();
	}

	/**
	 * @return This optional configuration if it is {@linkplain #isPresent() present} and can be
	 * successfully parsed as a URI, or {@code absent()} otherwise.
	 */
	public OptionalConfig asURI() {
		if (isPresent()) {
			try {
				// The URI is built only to validate it; the result is discarded.
				new URI(get());
			} catch (URISyntaxException e) {
				return absent();
			}
			return this;
		}
		return absent();
	}

	/**
	 * @return This optional configuration if it is {@linkplain #isPresent() present} and
	 * parses successfully into an integer between {@code min} and {@code max} inclusive,
	 * or {@code absent()} otherwise.
	 */
	public OptionalConfig asIntInRange(int min, int max) {
		if (isPresent()) {
			try {
				int value = getInt();
				return value >= min && value <= max ? this : absent();
			} catch (NumberFormatException e) {
				return absent();
			}
		}
		return absent();
	}

	/**
	 * @return This optional configuration as-is if the operating system is Windows,
	 * or {@code absent()} otherwise.
	 */
	public OptionalConfig onWindows() {
		return IS_WINDOWS ? this : absent();
	}

	/**
	 * @return This optional configuration as-is if the operating system is not Windows,
	 * or {@code absent()} otherwise.
	 */
	public OptionalConfig onUnix() {
		return !IS_WINDOWS ? this : absent();
	}

	/**
	 * Obtain this optional configuration as-is if it is {@linkplain #isPresent() present},
	 * or {@code defaultValue(value)} otherwise.
	 */
	public OptionalConfig or(String value) {
		// Checked first, so a null default is rejected even when this configuration is present.
		Preconditions.checkNotNull(value);
		return isPresent() ? this : defaultValue(value);
	}

	/**
	 * Obtain this optional configuration as-is if it is {@linkplain #isPresent() present},
	 * or {@code defaultValue(String.valueOf(value))} otherwise.
	 */
	public OptionalConfig or(int value) {
		return isPresent() ? this : defaultValue(String.valueOf(value));
	}

	/**
	 * Obtain this optional configuration as-is if it is {@linkplain #isPresent() present},
	 * or {@code defaultValue(String.valueOf(value))} otherwise.
	 */
	public OptionalConfig or(long value) {
		return isPresent() ? this : defaultValue(String.valueOf(value));
	}

	/**
	 * @return This optional configuration as-is if it is {@linkplain #isPresent() present},
	 * or the value of the named environment variable if it exists.
	 */
	public OptionalConfig orEnv(String name) {
		return or(env(name));
	}

	/**
	 * @return This optional configuration as-is if it is {@linkplain #isPresent() present},
	 * or the named Java system property if it exists.
	 */
	public OptionalConfig orSystemProperty(String name) {
		return or(systemProperty(name));
	}

	/**
	 * @return This optional configuration as-is if it is {@linkplain #isPresent() present},
	 * or the value of the {@code user.dir} system property if it exists.
	 */
	public OptionalConfig orUserDirectory() {
		return orSystemProperty("user.dir");
	}

	/**
	 * Derive a new relative file configuration if this configuration is {@linkplain #isPresent()
	 * present}.
	 *
	 * @return {@code defaultValue(new File(getFile(), path).toString())} if this configuration is
	 * present, {@code absent()} otherwise.
	 */
	public OptionalConfig asRelativeFile(String path) {
		return isPresent() ? defaultValue(new File(getFile(), path).toString()) : absent();
	}

	/**
	 * Derive a new configuration by resolving the configuration value as a path and then resolving a
	 * sibling with the given filenames, if this configuration is {@linkplain #isPresent() present}
	 *
	 * @return {@code defaultValue()} with a sibling path as described, if
	 * this configuration is present, {@code absent()} otherwise.
	 */
	public OptionalConfig asSiblingFile(String first, String... more) {
		// For example, with value "/opt/app/bin/tool", first ".." and more "conf", the result is
		// "/opt/app/bin/../conf", normalized to "/opt/app/conf".
		return isPresent()
				? defaultValue(Paths.get(get()).resolveSibling(Paths.get(first, more)).normalize().toString())
						: absent();
	}
}
