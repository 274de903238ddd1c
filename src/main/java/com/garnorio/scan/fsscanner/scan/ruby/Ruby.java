/*
 * Turns Bundler lock files found during a filesystem scan into Lockfile assets. The handler from
 * bundlerLockfile checks each resource's name and passes its attributes through the path filter.
 * It then feeds the resource content to Bundler.LockfileParser, and generateLockfile walks the
 * parsed specs into a Lockfile.Builder. remotes flattens each spec's source into a list of remote
 * strings.
 */
package com.garnorio.scan.fsscanner.scan.ruby;

import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttributeHandler;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.Resource;
import com.garnorio.scanframework.ResourceFileAttributes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class Ruby {
    /**
     * Passed to the handler's superclass constructor, so every parsed lock file is published under
     * this key.
     */
    public static final Asset.Key<Lockfile> GEMFILE_LOCK = new Asset.Key<Lockfile>("Ruby.GEMFILE_LOCK") {};

    /**
     * "Gemfile" and "gems.rb" also pass the filter, but apply only parses the two lock file names.
     */
    private final static Set<String> BUNDLER_FILE_NAMES = ImmutableSet.of("Gemfile", "gems.rb", "Gemfile.lock", "gems.locked");
    /**
     * Excludes anything under node_modules, bower_components or vendor, and files unpacked from a
     * gem archive. Only regular files with a Bundler file name pass.
     */
    private final static Predicate<ResourceFileAttributes> BUNDLER_RESOURCE = attributes -> {
        HID hid = attributes.hierarchicalIdentifier();
        if (hid.getPathNames().contains("node_modules")) {
            return false;
        }
        if (hid.getPathNames().contains("bower_components")) {
            return false;
        }
        if (hid.getPathNames().contains("vendor")) {
            return false;
        }
        // A packed gem nests as: .gem tar, then data.* tar, then the file.
        if (hid.hasContainer()) {
            HID data = hid.getContainer();
            if (data.getScheme().equals("tar") && data.getName().startsWith("data.")) {
                if (data.hasContainer()) {
                    HID gem = data.getContainer();
                    if (gem.getScheme().equals("tar") && gem.getName().endsWith(".gem")) {
                        return false;
                    }
                }
            }
        }

        // Directories and other non-regular entries are rejected even when they carry a Bundler
        // file name.
        if (attributes.isRegularFile()) {
            return BUNDLER_FILE_NAMES.contains(hid.getName());
        }
        return false;
    };

    public static Ruby create() {
        return new Ruby();
    }

    private Ruby() {

    }

    /**
     * Each call builds a new handler, which has no fields of its own.
     */
    public AssetAttributeHandler<Lockfile> bundlerLockfile() {
        return new BundlerLockfileAssetAttributeHandler();
    }

    @VisibleForTesting
    static Lockfile generateLockfile(Bundler.LockfileParser parser) {
        final Lockfile.Builder builder = new Lockfile.Builder();
        // Collectors.toMap throws IllegalStateException if two declared dependencies share a name.
        Map<String, Bundler.Dependency> dependencies = parser.dependencies.stream()
                .collect(Collectors.toMap(dependency -> dependency.name, Function.identity()));
        // One gem name can have several specs, for example per platform. Every one of them becomes
        // a transitive entry.
        ImmutableListMultimap<String, Bundler.LazySpecification> specsByName = Multimaps.index(parser.specs.values(), spec -> spec.name);
        // The builder calls in one pass describe a single entry, which addDependency commits
        // before the next spec starts.
        for (Bundler.LazySpecification spec : parser.specs.values()) {
            builder.name(spec.name)
                    .version(spec.version.toString())
                    .platform(spec.platform.toString());
            // A gem that is only pulled in by other gems has no declared entry, so the lookup
            // gives null and no declared version is set.
            Bundler.Dependency declared = dependencies.get(spec.name);
            if (declared != null) {
                // A gem with no declared constraint keeps the empty list left by the previous
                // reset.
                builder.declaredVersion(declared.version);
            }
            builder.remotes(remotes(spec.source));

            for (Gem.Dependency dependency : spec.dependencies) {
                // Dependency names that have no matching spec add nothing.
                for (Bundler.LazySpecification dep : specsByName.get(dependency.name)) {
                    // Each entry records the matched spec's own version and platform, not the
                    // constraint in dependency.version. For example, a dependency on rack with one
                    // ruby spec and one java spec adds two entries.
                    builder.addTransitiveDependency(dep.name, dep.version.toString(), dep.platform.toString(),
                            remotes(dep.source));
                }
            }

            builder.addDependency();
        }

        return builder.build();
    }

    /**
     * Git sources become "uri#ref", and path sources become an absolute, normalized file URI.
     * Unknown source types throw.
     */
    private static List<String> remotes(Bundler.Source source) {
        if (source instanceof Bundler.Source.Rubygems) {
            // Lists.transform returns a view, so each remote's toString runs when the list is
            // read, not here.
            return Lists.transform(((Bundler.Source.Rubygems) source).remotes, Functions.toStringFunction());
        }
        if (source instanceof Bundler.Source.Git) {
            return ImmutableList.of(((Bundler.Source.Git) source).uri + '#' + ((Bundler.Source.Git) source).ref);
        }
        if (source instanceof Bundler.Source.Path) {
            // A relative path is resolved against the process's working directory and then
            // normalized, so "a/../b" becomes the file URI of b in that directory.
            return ImmutableList.of(((Bundler.Source.Path) source).path.toAbsolutePath().normalize().toUri().toString());
        }
        if (source instanceof Bundler.Plugin.DummyPluginSource) {
            return ImmutableList.of(((Bundler.Plugin.DummyPluginSource) source).uri);
        }
        throw new IllegalStateException("unknown source: " + source);
    }

    private final static class BundlerLockfileAssetAttributeHandler extends AssetAttributeHandler<Lockfile> {
        private BundlerLockfileAssetAttributeHandler() {
            super(GEMFILE_LOCK);
        }

        @Override
        protected Lockfile apply(final Resource resource) throws IOException {
            final ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
            // Only lock files that pass the filter are parsed. Anything else yields null.
            if ((attributes.hierarchicalIdentifier().getName().equals("Gemfile.lock") || attributes.hierarchicalIdentifier().getName().equals("gems.locked"))
                    && BUNDLER_RESOURCE.test(attributes)) {
                // Both the lock file name check and the path filter must pass before any content
                // is read, so resources that are filtered out are never opened.
                return generateLockfile(new Bundler.LockfileParser(resource.content().openBufferedStream()));
            } else {
                return null;
            }
        }
    }
}
