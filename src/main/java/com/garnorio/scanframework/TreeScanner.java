package com.garnorio.scanframework;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * Scans paths into assets: each path becomes a PathResource, ArchiveExpander wraps it and every
 * archive entry below it as a ScanResource (content read once) and emits entries before their
 * archive, and the configured handlers turn each resource into an Asset. Failures of one resource
 * or attribute go to the ErrorHandler and the scan goes on.
 * <p>
 * Every emitted asset gets an identifier, and the identifier of its parent: the nearest directory
 * above it already emitted in the same container, else its container (which is emitted after its
 * entries, so its identifier is taken ahead), else none for a root.
 */
public final class TreeScanner<T> {

    private final Configuration config = new Configuration();

    private final List<Observable.Transformer<Asset, Asset>> assetTransformers = new CopyOnWriteArrayList<>();

    private final Func0<T> nextIdentifier;

    private final Set<HID> roots;

    private final Asset.Key<T> identifierKey = new Asset.Key<T>("TreeScanner.IDENTIFIER") {};

    private final Asset.Key<T> parentIdentifierKey = new Asset.Key<T>("TreeScanner.PARENT_IDENTIFIER") {};

    /**
     * The identifier of each HID emitted, or taken ahead for a container.
     */
    private final Map<HID, T> identifiers = new ConcurrentHashMap<>();

    private final Set<HID> emitted = ConcurrentHashMap.newKeySet();

    private TreeScanner(final Func0<T> nextIdentifier, final Set<Path> roots) {
        this.nextIdentifier = Preconditions.checkNotNull(nextIdentifier);
        final ImmutableSet.Builder<HID> rootIds = ImmutableSet.builder();
        for (final Path root : roots) {
            rootIds.add(HID.from(root.toUri()));
        }
        this.roots = rootIds.build();
    }

    /**
     * Identifiers count up from the counter's value, the first one being one more.
     */
    public static TreeScanner<Long> create(final AtomicLong identifiers, final Set<Path> roots) {
        return new TreeScanner<Long>(new Func0<Long>() {
            @Override
            public Long call() {
                return identifiers.incrementAndGet();
            }
        }, roots);
    }

    /**
     * Adds a standard attribute to every asset (HID is always there). Changes this scanner.
     */
    public TreeScanner<T> with(final StandardAssetAttributes.StandardKey<?> key) {
        config.addStandardAssetAttribute(key);
        return this;
    }

    public TreeScanner<T> with(final AssetAttributeHandler<?> handler) {
        config.addAssetAttributeHandler(handler);
        return this;
    }

    /**
     * Applied to the assets in the order added, before they get their identifiers.
     */
    public TreeScanner<T> with(final Observable.Transformer<Asset, Asset> assetTransformer) {
        assetTransformers.add(Preconditions.checkNotNull(assetTransformer));
        return this;
    }

    public TreeScanner<T> with(final ErrorHandler errors) {
        config.setErrors(Preconditions.checkNotNull(errors));
        return this;
    }

    public Set<HID> getRoots() {
        return roots;
    }

    @Nullable
    public T getIdentifier(final Asset asset) {
        return asset.get(identifierKey);
    }

    /**
     * Null for a root.
     */
    @Nullable
    public T getParentIdentifier(final Asset asset) {
        return asset.get(parentIdentifierKey);
    }

    public Observable<Asset> scanPaths(final Observable<Path> paths) {
        final ArchiveExpander expander = new ArchiveExpander(config, toScanResource());
        Observable<Asset> assets = paths
                .flatMap(new Func1<Path, Observable<Resource>>() {
                    @Override
                    public Observable<Resource> call(final Path path) {
                        return Observable.just(path)
                                .map(PathResource.toResource())
                                .compose(expander)
                                .onErrorResumeNext(resourceError());
                    }
                })
                .flatMap(toAsset());
        for (final Observable.Transformer<Asset, Asset> assetTransformer : assetTransformers) {
            assets = assets.compose(assetTransformer);
        }
        return assets.map(new Func1<Asset, Asset>() {
            @Override
            public Asset call(final Asset asset) {
                return identify(asset);
            }
        });
    }

    /**
     * Wraps resources as ScanResources. An error of the stream itself, such as a damaged archive
     * failing while its entries are read, ends that stream and is reported; so do failures of
     * single resources. ArchiveExpander applies it at every level of nesting.
     */
    private Observable.Transformer<Resource, Resource> toScanResource() {
        final Func1<Resource, Observable<Resource>> wrap = ScanResource.wrap(config);
        return new Observable.Transformer<Resource, Resource>() {
            @Override
            public Observable<Resource> call(final Observable<Resource> resources) {
                return resources
                        .onErrorResumeNext(resourceError())
                        .flatMap(new Func1<Resource, Observable<Resource>>() {
                            @Override
                            public Observable<Resource> call(final Resource resource) {
                                try {
                                    return wrap.call(resource);
                                } catch (final RuntimeException e) {
                                    config.errors().doResourceError(e);
                                    return Observable.empty();
                                }
                            }
                        });
            }
        };
    }

    private Func1<Throwable, Observable<Resource>> resourceError() {
        return new Func1<Throwable, Observable<Resource>>() {
            @Override
            public Observable<Resource> call(final Throwable failure) {
                config.errors().doResourceError(failure);
                return Observable.empty();
            }
        };
    }

    /**
     * Collects the attributes of all handlers, then releases the resource's buffered content.
     */
    private Func1<Resource, Observable<Asset>> toAsset() {
        final Func1<Throwable, Observable<AssetAttribute>> assetAttributeError = new Func1<Throwable, Observable<AssetAttribute>>() {
            @Override
            public Observable<AssetAttribute> call(final Throwable failure) {
                config.errors().doAssetAttributeError(failure);
                return Observable.empty();
            }
        };
        return new Func1<Resource, Observable<Asset>>() {
            @Override
            public Observable<Asset> call(final Resource resource) {
                return config.assetAttributeHandlers()
                        .concatMap(new Func1<Func1<Resource, Observable<AssetAttribute>>, Observable<AssetAttribute>>() {
                            @Override
                            public Observable<AssetAttribute> call(final Func1<Resource, Observable<AssetAttribute>> handler) {
                                return Observable.defer(new Func0<Observable<AssetAttribute>>() {
                                    @Override
                                    public Observable<AssetAttribute> call() {
                                        return handler.call(resource);
                                    }
                                }).onErrorResumeNext(assetAttributeError);
                            }
                        })
                        .toList()
                        .map(new Func1<List<AssetAttribute>, Asset>() {
                            @Override
                            public Asset call(final List<AssetAttribute> attributes) {
                                return Asset.from(attributes);
                            }
                        })
                        .doAfterTerminate(ScanResource.release(resource));
            }
        };
    }

    private Asset identify(final Asset asset) {
        final HID hid = asset.get(StandardAssetAttributes.HID);
        if (hid == null) {
            return asset;
        }
        final ImmutableList.Builder<AssetAttribute> attributes = ImmutableList.builder();
        if (emitted.add(hid)) {
            attributes.add(AssetAttribute.of(identifierKey, identifier(hid)));
        } else {
            // the same HID again, e.g. a name repeated in a tar: a new node
            final T identifier = nextIdentifier.call();
            identifiers.put(hid, identifier);
            attributes.add(AssetAttribute.of(identifierKey, identifier));
        }
        final HID parent = parent(hid);
        if (parent != null) {
            attributes.add(AssetAttribute.of(parentIdentifierKey, identifier(parent)));
        }
        return asset.with(attributes.build());
    }

    private T identifier(final HID hid) {
        T identifier = identifiers.get(hid);
        if (identifier == null) {
            identifier = nextIdentifier.call();
            identifiers.put(hid, identifier);
        }
        return identifier;
    }

    @Nullable
    private HID parent(final HID hid) {
        if (roots.contains(hid)) {
            return null;
        }
        HID parent = hid.getParent();
        while (parent != null && !emitted.contains(parent) && !roots.contains(parent)) {
            parent = parent.getParent();
        }
        return parent != null ? parent : hid.getContainer();
    }
}
