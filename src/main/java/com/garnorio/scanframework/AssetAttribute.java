/*
 * Pairs an Asset.Key with its value. The of method ties the value's type to the key's type at
 * compile time, while the fields drop that type.
 */
package com.garnorio.scanframework;

import com.google.common.base.Preconditions;

/**
 * One key and its (non-null) value.
 */
public final class AssetAttribute {

    private final Asset.Key<?> key;

    private final Object value;

    private AssetAttribute(final Asset.Key<?> key, final Object value) {
        // A null key or value fails here, so an Asset built from these never holds null.
        this.key = Preconditions.checkNotNull(key);
        this.value = Preconditions.checkNotNull(value);
    }

    public static <T> AssetAttribute of(final Asset.Key<T> key, final T value) {
        return new AssetAttribute(key, value);
    }

    Asset.Key<?> key() {
        return key;
    }

    Object value() {
        return value;
    }
}
