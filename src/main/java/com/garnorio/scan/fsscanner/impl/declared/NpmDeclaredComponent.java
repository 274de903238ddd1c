package com.garnorio.scan.fsscanner.impl.declared;

import com.garnorio.bdio.BlackDuckValue;
import com.garnorio.bdio.model.ExternalIdentifier;
import com.garnorio.bdio.model.ExternalIdentifierBuilder;
import com.garnorio.scan.fsscanner.scan.nodejs.Nodejs;
import com.garnorio.scan.fsscanner.scan.nodejs.Package;
import com.garnorio.scan.fsscanner.scan.nodejs.Shrinkwrap;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.net.UrlEscapers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

final class NpmDeclaredComponent extends DeclaredComponent {

    private static abstract class DeclaredComponentConverter<T> implements Func1<Map.Entry<String, T>, Observable<DeclaredComponent>> {

        private final HID declaredBy;

        protected DeclaredComponentConverter(HID declaredBy) {
            // A null declaredBy throws here. fromAsset creates a converter only when a source
            // attribute is present, so an asset without an HID fails only in that case.
            this.declaredBy = Objects.requireNonNull(declaredBy);
        }

        @Override
        public final Observable<DeclaredComponent> call(Map.Entry<String, T> dep) {
            // A null version drops the entry together with its whole subtree. A range version such
            // as "^1.0.0" is still emitted at this level, with an empty exact version.
            if (version(dep.getValue()) == null)
                return Observable.empty(); // ignore dependencies without a version

            String name = dep.getKey();
            String version = exactVersion(version(dep.getValue()));
            // With no from, the requested version falls back to the raw version, so a range like
            // "^1.0.0" is kept here.
            String requestedVersion = fromVersion(from(dep.getValue()), version(dep.getValue()));
            String resolved = resolved(dep.getValue());
            String homepage = homepage(dep.getValue());
            boolean extraneous = extraneous(dep.getValue());

            List<DeclaredComponent> dependencies = new ArrayList<>(dependencies(dep.getValue()).size());
            Observable<DeclaredComponent> transitiveDependencies = Observable.empty();
            // Only children with an exact version are listed and recursed into. A child with a
            // range version is dropped along with everything below it. Listed children carry no
            // dependencies of their own; their subtrees come from the recursive call.
            for (Map.Entry<String, T> dependency : dependencies(dep.getValue()).entrySet()) {
                DeclaredComponent transitiveDependency = asTransitive(dependency);
                if (transitiveDependency != null) { // skip transitive dependencies without an exact version
                    dependencies.add(transitiveDependency);
                    transitiveDependencies = transitiveDependencies.concatWith(call(dependency));
                }
            }

            DeclaredComponent component = new NpmDeclaredComponent(name, version, requestedVersion, resolved, homepage, extraneous, dependencies, declaredBy);
            // Output is depth-first: each component comes before its descendants, because
            // concatWith keeps order.
            return Observable.just(component).concatWith(transitiveDependencies);
        }

        @Nullable
        private DeclaredComponent asTransitive(Map.Entry<String, T> dep) {
            String name = dep.getKey();
            String version = exactVersion(version(dep.getValue()));
            String resolved = resolved(dep.getValue());

            List<DeclaredComponent> dependencies = ImmutableList.of();

            // exactVersion turns a null version into "", so a null version also yields null here.
            return !version.isEmpty() ? new NpmDeclaredComponent(name, version, null, resolved, null, false, dependencies, declaredBy) : null;
        }

        protected abstract String version(T t);

        protected abstract String from(T t);

        protected abstract String resolved(T t);

        protected abstract String homepage(T t);

        protected abstract boolean extraneous(T t);

        protected abstract Map<String, T> dependencies(T t);

        public static DeclaredComponentConverter<Package> forPackage(HID declaredBy) {
            return new DeclaredComponentConverter<Package>(declaredBy) {

                @Override
                protected String version(Package t) {
                    return t.version();
                }

                @Override
                protected String from(Package t) {
                    return t._from();
                }

                @Override
                protected String resolved(Package t) {
                    return t._resolved();
                }

                @Override
                protected String homepage(Package t) {
                    return t.homepage();
                }

                @Override
                protected boolean extraneous(Package t) {
                    return t.extraneous();
                }

                @Override
                protected Map<String, Package> dependencies(Package t) {
                    return t.dependencies();
                }
            };
        }

        public static DeclaredComponentConverter<Shrinkwrap.Dependency> forShrinkwrap(HID declaredBy) {
            return new DeclaredComponentConverter<Shrinkwrap.Dependency>(declaredBy) {

                @Override
                protected String version(Shrinkwrap.Dependency t) {
                    return t.version();
                }

                @Override
                protected String from(Shrinkwrap.Dependency t) {
                    return t.from();
                }

                @Override
                protected String resolved(Shrinkwrap.Dependency t) {
                    return t.resolved();
                }

                @Override
                protected String homepage(Shrinkwrap.Dependency t) {
                    return null;
                }

                @Override
                protected boolean extraneous(Shrinkwrap.Dependency t) {
                    return t.extraneous();
                }

                @Override
                protected Map<String, Shrinkwrap.Dependency> dependencies(Shrinkwrap.Dependency t) {
                    return t.dependencies();
                }
            };
        }
    }

    /**
     * Matches only this exact file name. npmReduce treats a component as package.json-only when
     * every HID that declares it matches.
     */
    final static Predicate<HID> PACKAGE_FILE = hid -> hid.getName().equals("package.json");

    final static Predicate<HID> SHRINKWRAP_FILE = hid -> hid.getName().equals("npm-shrinkwrap.json");

    /**
     * Determines if the given {@link HID} represents an entry inside of
     * an npm repository.
     * 
     * <ul>
     * <li>{@code #/node_modules/foo}
     * </ul>
     */
    final static Predicate<HID> REPOSITORY_CONTENT = hid -> hid.getPathNames().contains("node_modules");

    @Nullable
    private final String resolved;

    @Nullable
    private final String homepage;

    private final boolean extraneous;

    private NpmDeclaredComponent(String name, String version, @Nullable String requestedVersion, @Nullable String resolved, @Nullable String homepage, boolean extraneous, List<DeclaredComponent> dependencies, Set<HID> declaredBy) {
        super(name, version, name, requestedVersion, dependencies, declaredBy);
        this.resolved = resolved;
        this.extraneous = extraneous;
        this.homepage = homepage;
    }

    private NpmDeclaredComponent(String name, String version, @Nullable String requestedVersion, @Nullable String resolved, @Nullable String homepage, boolean extraneous, List<DeclaredComponent> dependencies, HID declaredBy) {
        this(name, version, requestedVersion, resolved, homepage, extraneous, dependencies, ImmutableSet.of(declaredBy));
    }

    @Override
    public String homepage() {
        return homepage;
    }

    @Override
    protected String toUri() {
        if (resolved != null)
            return resolved;
        else if (version().isEmpty())
            return String.format("https://registry.npmjs.org/%s/", UrlEscapers.urlPathSegmentEscaper().escape(identifier()));
        else
            return String.format(
                    "https://registry.npmjs.org/%1$s/-/%1$s-%2$s.tgz",
                    UrlEscapers.urlPathSegmentEscaper().escape(identifier()),
                    UrlEscapers.urlPathSegmentEscaper().escape(version()));
    }

    @Override
    protected Iterable<ExternalIdentifier> externalIdentifiers() {
        // resolved may be null here.
        ExternalIdentifierBuilder externalIdentifier = ExternalIdentifierBuilder.create()
                .repositoryLocation(resolved);

        // An empty version means no exact version is known, so only the identifier is recorded,
        // with the npm system type.
        if (version().isEmpty())
            externalIdentifier
                    .fromId(identifier())
                    .systemTypeId(BlackDuckValue.EXTERNAL_IDENTIFIER_NPM);
        else
            externalIdentifier.npm(identifier(), version());

        return externalIdentifier.build().asSet();
    }

    /**
     * Filters out extraneous dependencies, and reduces sibling npm declarations
     * referencing the same component to a single {@link DeclaredComponent}.
     *
     * @param declaredComponents
     *            input components to filter and reduce
     *
     * @return a Observable of {@link DeclaredComponent}s
     */
    static Observable<DeclaredComponent> npmReduce(Collection<DeclaredComponent> declaredComponents) {
        // cast throws ClassCastException for any element that is not an NpmDeclaredComponent. The
        // fallback subscribes to this source again, which iterates the collection a second time.
        Observable<NpmDeclaredComponent> npmDeclaredComponents = Observable.from(declaredComponents).cast(NpmDeclaredComponent.class);

        // Extraneous components and those declared only by package.json files are dropped, and of
        // the rest the first per toUri is kept. If nothing remains, for example when every input
        // came from package.json, all inputs are merged into one instead. That merge needs every
        // input to share one identifier, or checkState throws IllegalStateException. The
        // extraneous filter at the end drops a merged component that any input marked extraneous.
        return npmDeclaredComponents
                .filter(new Func1<NpmDeclaredComponent, Boolean>() {
                    @Override
                    public Boolean call(NpmDeclaredComponent declaredComponent) {
                        // only keep components that are neither extraneous nor declared solely by package.json files
                        return !declaredComponent.extraneous && !declaredComponent.declaredBy().stream().allMatch(PACKAGE_FILE);
                    }
                })
                .distinct(new Func1<NpmDeclaredComponent, String>() {
                    @Override
                    public String call(NpmDeclaredComponent declaredComponent) {
                        return declaredComponent.toUri();
                    }
                })
                .switchIfEmpty(
                        npmDeclaredComponents.reduce(new Func2<NpmDeclaredComponent, NpmDeclaredComponent, NpmDeclaredComponent>() {
                            // Each field takes t1's value if set, otherwise t2's: the first
                            // non-null value, and for version the first non-empty one. declaredBy
                            // becomes the union of both.
                            @Override
                            public NpmDeclaredComponent call(NpmDeclaredComponent t1, NpmDeclaredComponent t2) {
                                Preconditions.checkState(Objects.equals(t1.identifier(), t2.identifier()), "identifiers do not match: '%s' and '%s'", t1.identifier(), t2.identifier());

                                String name = t1.identifier();
                                String version = "";
                                if (t1.version().isEmpty() && !t2.version().isEmpty())
                                    version = t2.version();
                                else if (!t1.version().isEmpty())
                                    version = t1.version();

                                String requestedVersion;
                                if (t1.requestedVersion() == null && t2.requestedVersion() != null)
                                    requestedVersion = t2.requestedVersion();
                                else
                                    requestedVersion = t1.requestedVersion();

                                String resolved;
                                if (t1.resolved == null && t2.resolved != null)
                                    resolved = t2.resolved;
                                else
                                    resolved = t1.resolved;

                                String homepage;
                                if (t1.homepage == null && t2.homepage != null)
                                    homepage = t2.homepage;
                                else
                                    homepage = t1.homepage;

                                // The merged component is extraneous when either input was, so the
                                // final filter excludes it.
                                boolean extraneous = t1.extraneous || t2.extraneous;

                                ImmutableList.Builder<DeclaredComponent> dependencies = ImmutableList.<DeclaredComponent> builder();
                                Set<String> distinctDependencies = new HashSet<String>();
                                for (DeclaredComponent dependency : Iterables.concat(t1.dependencies(), t2.dependencies())) {
                                    if (exactVersion(dependency.version()).isEmpty())
                                        continue; // ignore transitive dependencies without an exact version

                                    // Dependencies are deduplicated by toUri, keeping the first
                                    // occurrence, with t1's before t2's.
                                    if (distinctDependencies.add(dependency.toUri()))
                                        dependencies.add(dependency);
                                }

                                Set<HID> declaredBy = ImmutableSet.<HID> builder().addAll(t1.declaredBy()).addAll(t2.declaredBy()).build();

                                return new NpmDeclaredComponent(name, version, requestedVersion, resolved, homepage, extraneous, dependencies.build(), declaredBy);
                            }
                        }))
                .filter(new Func1<NpmDeclaredComponent, Boolean>() {
                    @Override
                    public Boolean call(NpmDeclaredComponent declaredComponent) {
                        // exclude extraneous dependencies
                        return !declaredComponent.extraneous;
                    }
                })
                .cast(DeclaredComponent.class);
    }

    /**
     * Extracts npm-specific information from the {@link Asset}.
     * 
     * @param asset
     *            the asset to convert
     *            
     * @return an {@link Observable} of {@link DeclaredComponent}s
     */
    static Observable<DeclaredComponent> fromAsset(Asset asset) {
        HID declaredBy = asset.get(StandardAssetAttributes.HID);

        Observable<DeclaredComponent> result = Observable.empty();

        /*
         * Package listing
         */
        Package packageListing = asset.get(Nodejs.NPM_PACKAGE_LISTING);
        // The three sources are combined with mergeWith, which gives no order guarantee between
        // them. The same package may come from more than one source.
        if (packageListing != null) {
            result = result.mergeWith(
                    Observable.from(packageListing.dependencies().entrySet())
                            .flatMap(DeclaredComponentConverter.forPackage(declaredBy)));
        }

        /*
         * Shrinkwrap file (e.g. "node_modules/foo/npm-shrinkwrap.json")
         */
        Shrinkwrap shrinkwrapFile = asset.get(Nodejs.NPM_SHRINKWRAP_FILE);
        if (shrinkwrapFile != null) {
            result = result.mergeWith(
                    Observable.from(shrinkwrapFile.dependencies().entrySet())
                            .flatMap(DeclaredComponentConverter.forShrinkwrap(declaredBy)));
        }

        /*
         * Package file (e.g. "node_modules/foo/package.json")
         */
        Package packageFile = asset.get(Nodejs.NPM_PACKAGE_FILE);
        if (packageFile != null) {
            Observable<Map.Entry<String, Package>> dependencies;
            // A package.json under node_modules that has a name yields one entry keyed by its own
            // name, so the package's own version is reported. Without a name, or outside
            // node_modules, its dependencies are used instead. REPOSITORY_CONTENT matches any path
            // segment named exactly "node_modules".
            if (REPOSITORY_CONTENT.test(declaredBy) && packageFile.name() != null) {
                // When the package.json is inside the repository, report the package and version
                // that it describes (like listed at "node_modules")
                dependencies = Observable.just(Maps.immutableEntry(packageFile.name(), packageFile)); // "foo": "6.1.1"
            } else {
                dependencies = Observable.from(packageFile.dependencies().entrySet());
            }

            result = result.mergeWith(dependencies.flatMap(DeclaredComponentConverter.forPackage(declaredBy)));
        }

        return result;
    }

    /**
     * Converts the dependency item's `from` property to a declared requested
     * version.
     * <ul>
     * <li><b>registry</b>:  {@code "request@~2.72.0"} to {@code "~2.72.0"}</li>
     * <li><b>registry tarball</b>:  {@code ".../foo/-/foo-1.0.0.tgz"} to {@code "=1.0.0"}</li>
     * <li><b>previous output</b>:  {@code "=5.10.10"} to {@code =5.10.10}</li>
     * <li><b>null</b>: returns default value</li>
     * </ul>
     * 
     * @param from the {@code "from"} {@link String} as reported in the
     *             {@code npm-shrinkwrap.json} or {@code node_modules} directory
     * 
     * @param defaultValue a default value to return if the  {@code from} value
     *                     was {@code null}
     *
     * @return a version string describing what the build declared.
     */
    @VisibleForTesting
    protected static String fromVersion(@Nullable String from, String defaultValue) {
        // defaultValue must be non-null even when from makes it unnecessary.
        Objects.requireNonNull(defaultValue);

        if (from != null) {
            if (!from.endsWith(".tgz")) { // packages from the npm registry
                // strip the package name up to '@', skipping a leading scope '@' (e.g. "@scope/package@1.0.0")
                int pos = from.indexOf('@', Math.min(1, from.length()));
                if (pos < 0)
                    return from;

                return from.substring(pos + 1);
            }

            // tarball URL: take the exact version from ".../name/-/name-version.tgz"
            List<String> parts = Splitter.on('/').splitToList(from);
            if (parts.size() > 4 && parts.get(parts.size() - 2).equals("-")) {
                String name = parts.get(parts.size() - 3);
                String nameAndVersion = parts.get(parts.size() - 1);
                if (nameAndVersion.startsWith(name + "-") && nameAndVersion.endsWith(".tgz")) {
                    // This drops the "name-" prefix and the four characters of ".tgz".
                    // "foo-1.0.0.tgz" (13 chars) gives substring(4, 9) = "1.0.0", returned as
                    // "=1.0.0" to mark an exact version.
                    return "=" + nameAndVersion.substring(name.length() + 1, nameAndVersion.length() - 4);
                }
            }
        }

        // Reached for a null from and for a ".tgz" value not in registry layout.
        return defaultValue;
    }

    /**
     * Converts a semver range to a semver string.
     * <ul>
     * <li><b>Exact</b>: {@code "1.3.0"} to {@code "1.3.0"}</li>
     * <li><b>Approximately public API</b>: {@code "~1.3.0"} to {@code ""}</li>
     * <li><b>Approximately compatible with</b>: {@code "^0.3.0"} to {@code ""}</li>
     * <li><b>Complicated ranges</b>: {@code ">=1.0.1 <=1.0.4 || =2.1.0"} to {@code ""}</li>
     * </ul>
     * <p>
     * The goal of this function is to filter out unusable ranges, not to exhaustively accurately parse all of the semver
     * expressions.   Therefore, this function is very conservative in its filtering.
     * 
     * @param semverRange the version range to convert to exact
     * @return empty {@link String} if could not coerce to an exact version, or the extracted version if it could.
     */
    @VisibleForTesting
    protected static String exactVersion(String semverRange) {
        // Null, "" and any value containing a range operator, a space or "||" return "" before any
        // parsing. Callers therefore test the result with isEmpty() rather than for null.
        if (Strings.isNullOrEmpty(semverRange) || CharMatcher.anyOf("|~^<> ").matchesAnyOf(semverRange))
            return ""; // is not exact

        /*
         * Anticipate a semver string that may or may not contain a preceding
         * '=' or 'v' (e.g. '=5.10.10' or 'v5.10.10').
         */
        int start = (semverRange.charAt(0) == '=' || semverRange.charAt(0) == 'v') ? 1 : 0;

        /*
         * Ignore everything after the patch version number (e.g. '-alpha' or '+build') for the check
         */
        int end = CharMatcher.anyOf("-+").indexIn(semverRange, start);

        /*
         * Check that the remaining part consists of three numeric components.
         */
        int len = 0;
        for (String xr : Splitter.on('.').limit(3).split(semverRange.substring(start, end < 0 ? semverRange.length() : end))) {
            if (!CharMatcher.digit().matchesAllOf(xr)) // does not match "<digit>.<digit>.<digit>"
                return "";

            len += 1;
        }

        // Fewer than three components, such as "1.2", fail here. The returned value keeps any
        // suffix but loses every leading '=' or 'v': "=5.10.10" gives "5.10.10", and "v1.0.0-beta"
        // gives "1.0.0-beta".
        if (len != 3) // does not match "<digit>.<digit>.<digit>"
            return "";

        /*
         * This is an exact version (not a range)
         */
        return CharMatcher.anyOf("=v").trimLeadingFrom(semverRange);
    }
}
