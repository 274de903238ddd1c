package com.garnorio.scanframework;

import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nullable;

import rx.Observable;
import rx.functions.Func1;

/**
 * Computes one attribute of a resource. A null value adds nothing; an IOException becomes the
 * error of the returned observable.
 */
public abstract class AssetAttributeHandler<T> implements Func1<Resource, Observable<AssetAttribute>> {

    private final Asset.Key<T> key;

    protected AssetAttributeHandler(final Asset.Key<T> key) {
        this.key = Preconditions.checkNotNull(key);
    }

    @Nullable
    protected abstract T apply(Resource resource) throws IOException;

    @Override
    public final Observable<AssetAttribute> call(final Resource resource) {
        try {
            final T value = apply(resource);
            return value != null ? Observable.just(AssetAttribute.of(key, value)) : Observable.<AssetAttribute>empty();
        } catch (final IOException e) {
            return Observable.error(e);
        }
    }
}
