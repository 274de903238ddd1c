/*
 * Collects declared components from a stream of scanned assets, groups the ones that describe the
 * same package, and emits one reduced result per group after the asset stream completes.
 * fromAssets creates one accumulator per subscription. Each asset goes to collectPlatformInfo and
 * then to every DeclaredComponentType extractor, and accumulate stores each extracted component in
 * a multimap while tracking the shallowest Gemfile.lock. finish runs only after the reduce
 * completes, so filterGlobals and applyPlatformInfo see the final lock bound and the full platform
 * map. release clears the multimap when the subscription ends.
 */
package com.garnorio.scan.fsscanner.impl.declared;

import com.garnorio.scan.fsscanner.scan.linux.Linux;
import com.garnorio.scan.fsscanner.scan.linux.PlatformInfo;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

public final class DeclaredComponentAccumulator {
    /**
     * Maps each concrete component class to an extractor and a reduction strategy; UNKNOWN
     * extracts nothing from assets and uses the default reduction.
     */
    private static enum DeclaredComponentType {
        BUNDLER,
        NPM,
        DPKG,
        JAVA,
        UNKNOWN;

        /**
         * Subclasses are tested in a fixed order. A component of any other class gets UNKNOWN, so
         * its conflict key never equals that of a known type with the same identifier.
         */
        private static DeclaredComponentType forComponent(DeclaredComponent declaredComponent) {
            if (declaredComponent instanceof BundlerDeclaredComponent) {
                return BUNDLER;
            } else if (declaredComponent instanceof NpmDeclaredComponent) {
                return NPM;
            } else if (declaredComponent instanceof DpkgDeclaredComponent) {
                return DPKG;
            } else if (declaredComponent instanceof JavaRuntimeEnvironmentDeclaredComponent) {
                return JAVA;
            }
            return UNKNOWN;
        }

        private Observable<DeclaredComponent> fromAsset(Asset asset) {
            switch (this) {
            case BUNDLER:
                return BundlerDeclaredComponent.fromAsset(asset);
            case NPM:
                return NpmDeclaredComponent.fromAsset(asset);
            case DPKG:
                return DpkgDeclaredComponent.fromAsset(asset);
            case JAVA:
                return JavaRuntimeEnvironmentDeclaredComponent.fromAsset(asset);
            default:
                return Observable.empty();
            }
        }

        /**
         * Only NPM groups use npmReduce; every other type, UNKNOWN included, goes through
         * defaultReduce.
         */
        private Observable<DeclaredComponent> reduce(Collection<DeclaredComponent> declaredComponents) {
            switch (this) {
            case NPM:
                return NpmDeclaredComponent.npmReduce(declaredComponents);
            default:
                return DeclaredComponent.defaultReduce(declaredComponents);
            }
        }
    }

    /**
     * Components conflict when type and identifier match. Version is not part of the key, so two
     * versions of one npm package share the group "NPM:name" and reduce decides what survives.
     */
    private static final class ConflictKey {
        private final DeclaredComponentType type;
        private final String identifier;

        private ConflictKey(DeclaredComponent declaredComponent) {
            this.type = DeclaredComponentType.forComponent(declaredComponent);
            this.identifier = declaredComponent.identifier();
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, identifier);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ConflictKey) {
                ConflictKey other = (ConflictKey) obj;
                return (this.type == other.type && this.identifier.equals(other.identifier));
            }
            return false;
        }

        @Override
        public String toString() {
            return type + ":" + identifier;
        }
    }

    /**
     * Platform info keyed by container HID. Several assets in one container are combined with
     * PlatformInfo::merge, and insertion order is kept.
     */
    private final Map<HID,PlatformInfo> platformInfo = new LinkedHashMap<>();
    /**
     * Index 0 is the container nesting of the shallowest Gemfile.lock seen. Index 1 is the fewest
     * path names among the locks at that nesting. MAX_VALUE means no lock has been seen, so
     * nothing is filtered.
     */
    private final int[] minGemfileLockDepth = { Integer.MAX_VALUE, Integer.MAX_VALUE };
    /**
     * LinkedHashMultimap keeps keys in first-seen order and stores a value that equals one already
     * under the same key only once.
     */
    private Multimap<ConflictKey, DeclaredComponent> memory = LinkedHashMultimap.create();

    @VisibleForTesting
    DeclaredComponentAccumulator() {
    }

    /**
     * Observable.using gives every subscription its own accumulator, so two subscriptions never
     * share memory, bounds or platform info.
     */
    public static Observable.Transformer<Asset, DeclaredComponent> fromAssets() {
        return new Observable.Transformer<Asset, DeclaredComponent>() {
            @Override
            public Observable<DeclaredComponent> call(Observable<Asset> assets) {
                return Observable.using(DeclaredComponentAccumulator::new, new Func1<DeclaredComponentAccumulator, Observable<DeclaredComponent>>() {
                    @Override
                    public Observable<DeclaredComponent> call(DeclaredComponentAccumulator accumulator) {
                        // collectPlatformInfo runs on each asset before the extractors see it, so
                        // platform data is recorded even for assets that declare no components.
                        return assets
                                .doOnNext(accumulator::collectPlatformInfo)
                                .flatMap(new Func1<Asset, Observable<DeclaredComponent>>() {
                                    @Override
                                    public Observable<DeclaredComponent> call(Asset asset) {
                                        // Every type is asked about every asset and non-matching
                                        // types return empty, so one asset can yield components of
                                        // several types.
                                        return Observable.merge(
                                                Observable.from(DeclaredComponentType.values())
                                                .map(new Func1<DeclaredComponentType, Observable<DeclaredComponent>>() {
                                                    @Override
                                                    public Observable<DeclaredComponent> call(DeclaredComponentType type) {
                                                        return type.fromAsset(asset);
                                                    }
                                                })
                                                );
                                    }
                                })
                                .reduce(accumulator, new Func2<DeclaredComponentAccumulator, DeclaredComponent, DeclaredComponentAccumulator>() {
                                    @Override
                                    public DeclaredComponentAccumulator call(DeclaredComponentAccumulator aggregate, DeclaredComponent declaredComponent) {
                                        return aggregate.accumulate(declaredComponent);
                                    }
                                })
                                .flatMap(new Func1<DeclaredComponentAccumulator, Observable<DeclaredComponent>>() {
                                    @Override
                                    public Observable<DeclaredComponent> call(DeclaredComponentAccumulator aggregate) {
                                        return aggregate.finish();
                                    }
                                });
                    }
                }, DeclaredComponentAccumulator::release);
            }
        };
    }

    /**
     * Returns this so it can serve directly as the reduce function.
     */
    public DeclaredComponentAccumulator accumulate(DeclaredComponent declaredComponent) {
        memory.put(new ConflictKey(declaredComponent), declaredComponent);

        // track the shallowest Gemfile.lock location so that bundler components
        // declared further down can be filtered out later

        if (declaredComponent instanceof BundlerDeclaredComponent) {
            declaredComponent.declaredBy().forEach(hid -> {
                // Trace: a lock at nesting 1 with 4 path names gives [1,4]. A later lock at
                // nesting 0 with 6 names resets index 1, giving [0,6]. A third at nesting 0 with 3
                // names gives [0,3].
                int nesting = nesting(hid);
                // A shallower nesting restarts the path-length bound.
                if (nesting < minGemfileLockDepth[0]) {
                    minGemfileLockDepth[1] = Integer.MAX_VALUE;
                }
                if (nesting <= minGemfileLockDepth[0]) {
                    minGemfileLockDepth[0] = nesting;
                    minGemfileLockDepth[1] = Math.min(hid.getPathNames().size(), minGemfileLockDepth[1]);
                }
            });
        }
        return this;
    }

    /**
     * A HID without a container is 0. Each enclosing container adds one, so a file inside an
     * archive inside a root container is 2.
     */
    private static int nesting(HID hid) {
        return hid.hasContainer() ? 1 + nesting(hid.getContainer()) : 0;
    }

    // returns true if accepted, false if filtered out
    public boolean filterGlobals(DeclaredComponent declaredComponent) {
        // A bundler component is dropped only when every declaring HID is deeper than the bound,
        // by nesting or by path-name count. One declaration at the shallowest lock keeps it. With
        // bound [0,3], a declaration at nesting 0 with 5 names counts as deeper. An empty
        // declaredBy also drops it, because allMatch is true on empty.
        if (declaredComponent instanceof BundlerDeclaredComponent) {
            if (declaredComponent.declaredBy().stream().allMatch(hid ->
            nesting(hid) > minGemfileLockDepth[0] || hid.getPathNames().size() > minGemfileLockDepth[1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Entries are keyed by the container of the asset's HID, so every file in one container shares
     * an entry. Assets lacking either attribute are ignored.
     */
    public void collectPlatformInfo(Asset asset) {
        HID hid = asset.get(StandardAssetAttributes.HID);
        PlatformInfo platformInfo = asset.get(Linux.PLATFORM_INFO);
        if (hid != null && platformInfo != null) {
            this.platformInfo.merge(hid.getContainer(), platformInfo, PlatformInfo::merge);
        }
    }

    public void applyPlatformInfo(DeclaredComponent declaredComponent) {
        if (declaredComponent instanceof DpkgDeclaredComponent) {
            ((DpkgDeclaredComponent) declaredComponent).addPlatformInfo(declaredComponent.declaredBy().stream()
                    .flatMap(hid -> {
                        // Looks up each declaring HID's container. When none is recorded and
                        // exactly one platform has been seen overall, that platform is used
                        // instead. Collecting into a set adds a platform repeated across
                        // declarations only once.
                        PlatformInfo result = platformInfo.get(hid.getContainer());
                        if (result == null && platformInfo.size() == 1) {
                            result = Iterables.getOnlyElement(platformInfo.values());
                        }
                        return result != null ? Stream.of(result) : Stream.empty();
                    }).collect(Collectors.toSet()));
        }
    }

    public Observable<DeclaredComponent> finish() {
        return Observable.merge(
                Observable.from(memory.asMap().entrySet())
                .map(new Func1<Map.Entry<ConflictKey,Collection<DeclaredComponent>>, Observable<DeclaredComponent>>() {
                    @Override
                    public Observable<DeclaredComponent> call(Map.Entry<ConflictKey, Collection<DeclaredComponent>> entry) {
                        // Collections2.filter yields a live filtered view of the group. A group
                        // emptied by filtering is still handed to its type's reduce.
                        return entry.getKey().type.reduce(Collections2.filter(entry.getValue(), DeclaredComponentAccumulator.this::filterGlobals));
                    }
                })
                ).doOnNext(declaredComponent -> {
                    // Platform info is attached after reduction, so only components that survive
                    // reduce receive it.
                    applyPlatformInfo(declaredComponent);
                });
    }

    /**
     * Runs as the Observable.using disposer; it clears only the multimap.
     */
    private void release() {
        memory.clear();
    }

}
