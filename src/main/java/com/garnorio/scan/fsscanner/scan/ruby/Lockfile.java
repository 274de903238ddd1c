/*
 * Holds the dependency entries of a lock file as an immutable, iterable list. A caller sets the
 * Builder fields for one dependency, optionally adds its transitive dependencies, and then calls
 * addDependency. That call snapshots the values into an immutable Dependency, appends it to the
 * result and clears the fields for the next entry. build wraps whatever has been added up to that
 * point.
 */
package com.garnorio.scan.fsscanner.scan.ruby;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class Lockfile implements Iterable<Lockfile.Dependency> {
    /**
     * Iterates an immutable list, so the iterator does not support removal.
     */
    @Override
    public Iterator<Dependency> iterator() {
        return dependencies.iterator();
    }

    public static final class Dependency {
        private final String name;
        private final List<String> declaredVersion;
        private final String version;
        private final String platform;
        private final List<String> remotes;
        private final List<Dependency> dependencies;

        /**
         * name, version and platform must be non-null, otherwise NullPointerException is thrown;
         * each list is copied into an ImmutableList, which also rejects null lists and null
         * elements.
         */
        private Dependency(final String name, final List<String> declaredVersion, final String version, final String platform,
                final List<String> remotes, final List<Dependency> dependencies) {
            this.name = Objects.requireNonNull(name);
            this.declaredVersion = ImmutableList.copyOf(declaredVersion);
            this.version = Objects.requireNonNull(version);
            this.platform = Objects.requireNonNull(platform);
            this.remotes = ImmutableList.copyOf(remotes);
            this.dependencies = ImmutableList.copyOf(dependencies);
        }

        /**
         * Leaf form used for transitive dependencies, with no declared constraints and no children
         * of its own.
         */
        private Dependency(final String name, final String version, final String platform, final List<String> remotes) {
            this(name, ImmutableList.<String>of(), version, platform, remotes, ImmutableList.<Dependency>of());
        }

        public String name() {
            return name;
        }

        public List<String> declaredVersion() {
            return declaredVersion;
        }

        public String version() {
            return version;
        }

        public String platform() {
            return platform;
        }

        public List<String> remotes() {
            return remotes;
        }

        public List<Dependency> dependencies() {
            return dependencies;
        }
    }

    public static class Builder {
        private String name;

        /**
         * Not a collection of versions but a collection of entries from the
         * DEPENDENCIES section of the lock file representing constraints that
         * can contain version ranges such as ">= 1.0.5".
         */
        private final List<String> declaredVersion = new ArrayList<>();

        private String version;
        private String platform;
        private final List<String> remotes = new ArrayList<>();
        private final List<Dependency> dependencies = new ArrayList<>();

        /**
         * Holds the completed dependencies; reset leaves it alone, so it keeps growing across
         * addDependency calls.
         */
        private final ImmutableList.Builder<Dependency> result = ImmutableList.builder();

        /**
         * Uses only what addDependency has already stored, so fields set since the last
         * addDependency are left out; each call yields a separate snapshot.
         */
        public Lockfile build() {
            return new Lockfile(this);
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        /**
         * Replaces the constraints rather than appending to them, and null clears them.
         */
        public Builder declaredVersion(final Iterable<String> declaredVersion) {
            this.declaredVersion.clear();
            if (declaredVersion != null) {
                Iterables.addAll(this.declaredVersion, declaredVersion);
            }
            return this;
        }

        public Builder version(final String version) {
            this.version = version;
            return this;
        }

        public Builder platform(final String platform) {
            this.platform = platform;
            return this;
        }

        public Builder remotes(final Iterable<String> remotes) {
            this.remotes.clear();
            if (remotes != null) {
                Iterables.addAll(this.remotes, remotes);
            }
            return this;
        }

        /**
         * Attaches a child to the dependency now being built, so it must be called before that
         * dependency's addDependency. remotes must be non-null, because ImmutableList.copyOf
         * copies it.
         */
        public Builder addTransitiveDependency(final String name, final String version, final String platform, final Iterable<String> remotes) {
            this.dependencies.add(new Dependency(name, version, platform, ImmutableList.copyOf(remotes)));
            return this;
        }

        /**
         * Clears only the per-dependency fields, not the result.
         */
        public Builder reset() {
            this.name = null;
            this.declaredVersion.clear();
            this.version = null;
            this.platform = null;
            this.remotes.clear();
            this.dependencies.clear();
            return this;
        }

        /**
         * Throws NullPointerException if name, version or platform was not set. The lists are
         * copied before reset clears them, so later use of the builder does not change the stored
         * Dependency.
         */
        public Builder addDependency() {
            this.result.add(new Dependency(name, declaredVersion, version, platform, remotes, dependencies));
            return this.reset();
        }
    }

    private Lockfile(final Builder builder) {
        this.dependencies = builder.result.build();
    }

    private final Iterable<Dependency> dependencies;
}
