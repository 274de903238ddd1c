/*
 * Reads a Bundler lockfile into Java models of its sources (rubygems, path, git, plugin), locked
 * specs with their nested dependencies, top-level dependencies, platforms, Ruby version and
 * bundler version. The LockfileParser constructor consumes the whole stream line by line. A
 * section header switches the `state` consumer, and the indented lines that follow are handed to
 * that consumer until a blank line or the next header. Inside a source section, option lines
 * accumulate in `opts` until "  specs:" builds the Source, and spec lines after that are tagged
 * with it. Every GEM section feeds a single Rubygems aggregate that is appended to `sources` at
 * the end, and `specs` is finally re-sorted by identifier.
 */
package com.garnorio.scan.fsscanner.scan.ruby;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;
import com.google.common.io.LineProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Bundler {

	/**
	 * A top-level entry from the DEPENDENCIES section. Its `source` is filled in only for pinned
	 * ("!") entries whose name matches a parsed spec; otherwise it stays null.
	 */
	static class Dependency extends Gem.Dependency {
		Source source;

		Dependency(String name, List<String> version) {
			super(name, version);
		}
	}

	static class LazySpecification {

		/**
		 * Used as the key of the specs map. Equality, hash and ordering use only name, version and
		 * platform string; the source and dependencies passed to the constructor are ignored, so
		 * two specs that differ only by source share one key. Ordering compares name, then
		 * version, then platform.
		 */
		static final class Identifier implements Comparable<Identifier> {
			private final String name;
			private final Gem.Version version;
			private final String platformString;

			private Identifier(String name, Gem.Version version, Object source, Gem.Platform platform, Object dependencies) {
				this.name = name;
				this.version = version;
				this.platformString = platformString(platform);
			}

			private String platformString(Gem.Platform platform) {
				String platformString = platform.toString();
				// The Ruby platform maps to "", and an empty string compares before any non-empty
				// one, so the plain-Ruby variant of a gem sorts ahead of platform-specific
				// variants.
				return Objects.equals(platform, Gem.Platform.RUBY) ? "" : platformString;
			}

			@Override
			public int hashCode() {
				return Objects.hash(name, version, platformString);
			}

			@Override
			public boolean equals(Object obj) {
				if (obj instanceof Identifier) {
					Identifier other = (Identifier) obj;
					return Objects.equals(name, other.name) && Objects.equals(version, other.version) && Objects.equals(platformString, other.platformString);
				}
				return false;
			}

			@Override
			public int compareTo(Identifier other) {
				return ComparisonChain.start().compare(name, other.name).compare(version, other.version).compare(platformString, other.platformString).result();
			}
		}

		String name;
		Gem.Version version;
		List<Gem.Dependency> dependencies;
		Gem.Platform platform;
		Source source;
		private Identifier _identifier;

		LazySpecification(String name, Gem.Version version, Gem.Platform platform) {
			this(name, version, platform, null);
		}

		LazySpecification(String name, Gem.Version version, Gem.Platform platform, Source source) {
			this.name = name;
			this.version = version;
			this.dependencies = new ArrayList<>();
			this.platform = platform;
			this.source = source;
		}

		/**
		 * The identifier is built on the first call and then cached. Changing name, version or
		 * platform afterwards does not change hashCode or equals, so a spec must not be mutated
		 * once it has been used as a map key.
		 */
		Identifier identifier() {
			if (_identifier == null) {
				_identifier = new Identifier(name, version, source, platform, dependencies);
			}
			return _identifier;
		}

		@Override
		public int hashCode() {
			return identifier().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof LazySpecification) {
				LazySpecification other = (LazySpecification) obj;
				return identifier().equals(other.identifier());
			}
			return false;
		}

		@Override
		public String toString() {
			// The output is "name (version-platform)" for a non-Ruby platform, and "name
			// (version)" when the platform is Ruby or null.
			if (null != platform && !platform.equals(Gem.Platform.RUBY)) {
				return String.format("%s (%s-%s)", name, version, platform);
			}
			return String.format("%s (%s)", name, version);
		}
	}

	static class Plugin {
		static final class DummyPluginSource extends Source {
			String uri;
			Map<String, Object> options;

			/**
			 * The plugin options are kept as an immutable copy, and `uri` falls back to a fixed
			 * URI when no "uri" option is present.
			 */
			private DummyPluginSource(Map<String, Object> options) {
				this.options = ImmutableMap.copyOf(options);
				this.uri = RubyUtil.s(options.get("uri")).or("http://example.com/bundler-plugin");
			}
		}

		static Source sourceFromLock(Map<String, Object> options) {
			// options.remove("remote") takes the lockfile's remote out of the caller's map and
			// hands its value to merge under "uri".
			return new DummyPluginSource(RubyUtil.merge(options, "uri", options.remove("remote")));
		}
	}

	static class Source {
		static class Rubygems extends Source {
			List<URI> remotes = new ArrayList<>();

			Rubygems() {
				this(ImmutableMap.<String, Object> of());
			}

			Rubygems(Map<String, Object> options) {
				// The remotes are added in reverse of their listed order, and addRemote drops any
				// duplicates.
				for (Object r : Lists.reverse(RubyUtil.Array(options.get("remotes")))) {
					addRemote(r);
				}
			}

			static Rubygems fromLock(Map<String, Object> options) {
				return new Rubygems(options);
			}

			/**
			 * Deduplication compares normalized URIs, so the first occurrence keeps its position
			 * in the list.
			 */
			void addRemote(Object source) {
				URI uri = normalizeUri(source);
				if (!remotes.contains(uri)) remotes.add(uri);
			}

			private URI normalizeUri(Object uri) {
				String uriString = uri.toString();
				uriString = uriString.endsWith("/") ? uriString : uriString + '/';
				URI uriResult = URI.create(uriString);
				Preconditions.checkArgument(uriResult.isAbsolute(), "The source must be an absolute URI");
				return uriResult;
			}

		}

		/**
		 * Equality and hash depend only on the path and the version; `name` and `options` are
		 * ignored.
		 */
		static class Path extends Source {
			java.nio.file.Path path;
			String name;
			String version;
			Map<String, Object> options;

			Path(Map<String, Object> options) {
				this.options = ImmutableMap.copyOf(options);
				if (options.containsKey("path")) {
					path = Paths.get(RubyUtil.s(options.get("path")).get());
					// Only absolute paths are normalized (for example /a/b/../c becomes /a/c);
					// relative paths stay as written.
					if (path.isAbsolute()) {
						path = path.normalize();
					}
				}
				name = RubyUtil.s(options.get("name")).orNull();
				version = RubyUtil.s(options.get("version")).orNull();
			}

			static Path fromLock(Map<String, Object> options) {
				return new Path(RubyUtil.merge(options, "path", options.remove("remote")));
			}

			@Override
			public int hashCode() {
				return Objects.hash(path, version);
			}

			@Override
			public boolean equals(Object obj) {
				if (obj instanceof Path) {
					Path other = (Path) obj;
					return Objects.equals(path, other.path) && Objects.equals(version, other.version);
				}
				return false;
			}

		}

		/**
		 * Inherits `path` handling from Path but overrides equality to cover uri, ref, branch,
		 * name, version and submodules instead of the path.
		 */
		static class Git extends Path {
			String uri;
			String ref;
			String branch;
			Boolean submodules;

			Git(Map<String, Object> options) {
				super(options);
				Maps.transformEntries(options, new Maps.EntryTransformer<String, Object, Object>() {
					@Override
					public Object transformEntry(String key, Object value) {
						return ImmutableSet.of("ref", "branch", "tag", "revision").contains(key) ? value.toString() : value;
					}
				});
				this.uri = RubyUtil.s(options.get("uri")).or("");

				branch = RubyUtil.s(options.get("branch")).orNull();
				// The ref is taken from "ref", then "branch", then "tag", and defaults to
				// "master". For example, options holding only tag "v1.2" give the ref "v1.2".
				ref = RubyUtil.s(options.get("ref")).or(RubyUtil.s(options.get("branch"))).or(RubyUtil.s(options.get("tag"))).or("master");
				submodules = RubyUtil.b(options.get("submodules")).orNull();

				name = RubyUtil.s(options.get("name")).orNull();
				// The version is stringified, trimmed, and every "-" is replaced by ".pre.", so
				// "1.0-beta" becomes "1.0.pre.beta".
				version = RubyUtil.o(options.get("version")).transform(Functions.toStringFunction()).transform(new Function<String, String>() {
					@Override
					public String apply(String input) {
						return input.trim().replace("-", ".pre.");
					}
				}).orNull();
			}

			static Git fromLock(Map<String, Object> options) {
				return new Git(RubyUtil.merge(options, "uri", options.remove("remote")));
			}

			@Override
			public int hashCode() {
				return Objects.hash(uri, ref, branch, name, version, submodules);
			}

			@Override
			public boolean equals(Object obj) {
				if (obj instanceof Git) {
					Git other = (Git) obj;
					return Objects.equals(uri, other.uri) && Objects.equals(ref, other.ref) && Objects.equals(branch, other.branch) && Objects.equals(name, other.name)
							&& Objects.equals(version, other.version) && Objects.equals(submodules, other.submodules);
				}
				return false;
			}

		}
	}

	static class LockfileParser {
		private static final String BUNDLED = "BUNDLED WITH";
		private static final String DEPENDENCIES = "DEPENDENCIES";
		private static final String PLATFORMS = "PLATFORMS";
		private static final String RUBY = "RUBY VERSION";
		private static final String GIT = "GIT";
		private static final String GEM = "GEM";
		private static final String PATH = "PATH";
		private static final String PLUGIN = "PLUGIN SOURCE";
		private static final String SPECS = "  specs:";
		private static final Pattern OPTIONS = Pattern.compile("^  ([a-z]+): (.*)$", Pattern.CASE_INSENSITIVE);
		private static final Set<String> SOURCE = ImmutableSet.of(GIT, GEM, PATH, PLUGIN);
		/**
		 * The name runs up to an optional " (version[-platform])". The version cannot contain "-",
		 * so the first dash starts the platform: "    nokogiri (1.10.0-x86_64-linux)" against
		 * NAME_VERSION_4 gives "nokogiri", "1.10.0" and "x86_64-linux". The lookahead stops a line
		 * with more indentation from matching a shallower pattern.
		 */
		private static final String NAME_VERSION = "(?! )(.*?)(?: \\(([^-]*)(?:-(.*))?\\))?";
		/**
		 * Group 4 captures a trailing "!", which marks a pinned top-level dependency such as "
		 * mygem!".
		 */
		private static final Pattern NAME_VERSION_2 = Pattern.compile("^ {2}" + NAME_VERSION + "(!)?$");
		private static final Pattern NAME_VERSION_4 = Pattern.compile("^ {4}" + NAME_VERSION + "$");
		private static final Pattern NAME_VERSION_6 = Pattern.compile("^ {6}" + NAME_VERSION + "$");
		private static final Pattern PLATFORM_2 = Pattern.compile("^  (.*)$");

		/**
		 * Only GIT and PATH go through valueOf, since only their header text equals the constant
		 * name; "PLUGIN SOURCE" is handled directly in parseSource.
		 */
		private static enum TYPES {
			GIT, GEM, PATH, PLUGIN;

			public Source fromLock(Map<String, Object> opts) {
				switch (this) {
					case GIT:
						return Source.Git.fromLock(opts);
					case GEM:
						return Source.Rubygems.fromLock(opts);
					case PATH:
						return Source.Path.fromLock(opts);
					case PLUGIN:
						return Plugin.sourceFromLock(opts);
					default:
						return null;
				}
			}
		}

		/**
		 * These fields hold the parse results once the constructor returns.
		 */
		List<Gem.Platform> platforms;
		List<Source> sources;
		List<Dependency> dependencies;
		Map<LazySpecification.Identifier, LazySpecification> specs;
		Gem.Version bundlerVersion;
		String rubyVersion;

		/**
		 * This block is per-section parsing state, reset whenever a source header is seen.
		 */
		private Source.Rubygems rubygemsAggregate;
		private String type;
		private Source currentSource;
		private Map<String, Object> opts;
		private LazySpecification currentSpec;

		private final RubyUtil.Consumer<String> parseSource = new RubyUtil.Consumer<String>() {
			@Override
			public void accept(String line) {
				Matcher options = null;
				// The "  specs:" line closes the option list, so the Source is built from every
				// option collected since the header.
				if (line.equals(SPECS)) {
					switch (type) {
						case GEM:
							// Every GEM section adds its remotes to the one aggregate, so all GEM
							// specs share a single source.
							for (Object url : RubyUtil.Array(opts.get("remote"))) {
								rubygemsAggregate.addRemote(url);
							}
							currentSource = rubygemsAggregate;
							break;
						case PATH:
							currentSource = TYPES.valueOf(type).fromLock(opts);
							sources.add(currentSource);
							break;
						case PLUGIN:
							currentSource = Plugin.sourceFromLock(opts);
							sources.add(currentSource);
							break;
						case GIT:
							currentSource = TYPES.valueOf(type).fromLock(opts);
							// A git source equal to one already seen is reused, so specs from
							// repeated sections point at the same instance.
							if (sources.contains(currentSource)) {
								currentSource = sources.get(sources.indexOf(currentSource));
							} else {
								sources.add(currentSource);
							}
							break;
						default:
							break;
					}
				} else if ((options = OPTIONS.matcher(line)).matches()) {
					Object value = options.group(2);
					// The literal strings "true" and "false" become Booleans; every other value
					// stays a String.
					value = value.equals("true") ? true : value;
					value = value.equals("false") ? false : value;
					String key = options.group(1);
					// A repeated key is wrapped with RubyUtil.Array and the new value appended, so
					// two "  remote:" lines become a list of both values.
					if (opts.containsKey(key)) {
						opts.put(key, RubyUtil.Array(opts.get(key)));
						((List<Object>) opts.get(key)).add(value);
					} else {
						opts.put(key, value);
					}
				} else if (SOURCE.contains(line)) {
					currentSource = null;
					opts = new LinkedHashMap<>();
					type = line;
				} else {
					// Any line that is not an option or a header falls through to spec parsing,
					// which handles the four- and six-space lines.
					parseSpec.accept(line);
				}
			}
		};

		private final RubyUtil.Consumer<String> parseDependency = new RubyUtil.Consumer<String>() {
			@Override
			public void accept(String line) {
				Matcher dependency;
				if ((dependency = NAME_VERSION_2.matcher(line)).matches()) {
					final String name = dependency.group(1);
					String versionString = dependency.group(2);
					boolean pinned = dependency.group(4) != null;
					final List<String> version = versionString != null ? Splitter.on(',').trimResults().splitToList(versionString) : null;
					final Dependency dep = new Dependency(name, version);
					// A pinned entry other than bundler takes the source of the last spec with the
					// same name. Because the lookup runs on the still insertion-ordered map,
					// "last" means the last one parsed, and with no match the source stays null.
					if (pinned && !dep.name.equals("bundler")) {
						FluentIterable<LazySpecification> spec = FluentIterable.from(specs.values()).filter(new Predicate<LazySpecification>() {
							@Override
							public boolean apply(LazySpecification v) {
								return v.name.equals(dep.name);
							}
						});
						dep.source = spec.last().transform(new Function<LazySpecification, Source>() {
							@Override
							public Source apply(LazySpecification input) {
								return input.source;
							}
						}).orNull();
						// For a single exact requirement such as "= 1.2.3" on a Path source, that
						// source's name is overwritten and its version is set to "1.2.3".
						if (null != version && version.size() == 1 && Iterables.getOnlyElement(version).matches("^\\s*= (.+)\\s*") && dep.source instanceof Source.Path) {
							((Source.Path) dep.source).name = name;
							((Source.Path) dep.source).version = Iterables.getOnlyElement(version).replaceFirst("^\\s*= (.+)\\s*", "$1");
						}
					}
					dependencies.add(dep);
				}
			}
		};

		private final RubyUtil.Consumer<String> parseSpec = new RubyUtil.Consumer<String>() {
			@Override
			public void accept(String line) {
				Matcher spec;
				// A four-space line starts a new spec tied to the current source. A spec whose
				// identifier is already present replaces the earlier value under that key.
				if ((spec = NAME_VERSION_4.matcher(line)).matches()) {
					String name = spec.group(1);
					String versionString = spec.group(2);
					String platformString = spec.group(3);
					Gem.Version version = new Gem.Version(versionString);
					Gem.Platform platform = Gem.Platform._new(platformString);
					currentSpec = new LazySpecification(name, version, platform);
					currentSpec.source = currentSource;
					specs.put(currentSpec.identifier(), currentSpec);
				} else if ((spec = NAME_VERSION_6.matcher(line)).matches()) {
					String name = spec.group(1);
					String versionString = spec.group(2);
					List<String> version = versionString != null ? Splitter.on(',').trimResults().splitToList(versionString) : null;
					Gem.Dependency dep = new Gem.Dependency(name, version);
					currentSpec.dependencies.add(dep);
				}
			}
		};

		private final RubyUtil.Consumer<String> parsePlatform = new RubyUtil.Consumer<String>() {
			@Override
			public void accept(String line) {
				Matcher platform;
				// Any two-space-indented line is a platform, and the rest of the line after the
				// indent is passed to Gem.Platform._new.
				if ((platform = PLATFORM_2.matcher(line)).matches()) {
					platforms.add(Gem.Platform._new(platform.group(1)));
				}
			}
		};

		private final RubyUtil.Consumer<String> parseBundledWith = new RubyUtil.Consumer<String>() {
			@Override
			public void accept(String line) {
				line = line.trim();
				// A string that Gem.Version.correct rejects is ignored; a later valid line
				// overwrites an earlier one.
				if (Gem.Version.correct(line)) {
					bundlerVersion = Gem.Version.create(line);
				}
			}
		};

		private final RubyUtil.Consumer<String> parseRuby = new RubyUtil.Consumer<String>() {
			@Override
			public void accept(String line) {
				// The trimmed text is kept as-is, and each line in the section overwrites the
				// previous one, so the last wins.
				rubyVersion = line.trim();
			}
		};

		/**
		 * This is the consumer for the current section; it is null outside any section, and lines
		 * are then ignored.
		 */
		private RubyUtil.Consumer<String> state;

		LockfileParser(InputStream lockfile) throws IOException {
			this.platforms = new ArrayList<>();
			this.sources = new ArrayList<>();
			this.dependencies = new ArrayList<>();
			this.state = null;
			this.specs = new LinkedHashMap<>();
			this.rubygemsAggregate = new Source.Rubygems();
			CharStreams.readLines(new InputStreamReader(lockfile, StandardCharsets.UTF_8), new LineProcessor<Void>() {
				@Override
				public boolean processLine(String line) throws IOException {
					// Only a line that is exactly a bare conflict marker (seven of <, =, > or |)
					// aborts the parse.
					if (line.matches("<<<<<<<|=======|>>>>>>>|\\|\\|\\|\\|\\|\\|\\|")) {
						throw new IOException("Your lockfile contains merge conflicts.");
					} else if (SOURCE.contains(line)) {
						state = parseSource;
						// Unlike the other headers, a source header is also passed to parseSource
						// so that it resets `opts`, `type` and `currentSource`.
						parseSource.accept(line);
					} else if (line.equals(DEPENDENCIES)) {
						state = parseDependency;
					} else if (line.equals(PLATFORMS)) {
						state = parsePlatform;
					} else if (line.equals(RUBY)) {
						state = parseRuby;
					} else if (line.equals(BUNDLED)) {
						state = parseBundledWith;
					} else if (CharMatcher.WHITESPACE.matchesAllOf(line)) {
						state = null;
					} else if (state != null) {
						state.accept(line);
					}
					return true;
				}

				@Override
				public Void getResult() {
					// The aggregate always comes last in `sources`, after every path, git and
					// plugin source, even when the file has no GEM section.
					sources.add(rubygemsAggregate);
					// The final copy orders specs by Identifier (name, version, platform) instead
					// of file order.
					specs = new TreeMap<>(specs);
					return null;
				}
			});
		}

	}
}
