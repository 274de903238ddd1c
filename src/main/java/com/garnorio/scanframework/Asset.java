package com.garnorio.scanframework;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The attributes read from one resource, by key. A later attribute for the same key replaces an
 * earlier one.
 */
public final class Asset {

    /**
     * Keys compare by identity. Subclass it, usually anonymously, to make a key.
     */
    public static class Key<T> {

        private final String name;

        protected Key(final String name) {
            this.name = Preconditions.checkNotNull(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final Map<Key<?>, Object> attributes;

    private Asset(final Map<Key<?>, Object> attributes) {
        this.attributes = ImmutableMap.copyOf(attributes);
    }

    public static Asset from(final Iterable<AssetAttribute> attributes) {
        return new Asset(ImmutableMap.<Key<?>, Object>of()).with(attributes);
    }

    public Asset with(final Iterable<AssetAttribute> attributes) {
        final Map<Key<?>, Object> result = new LinkedHashMap<>(this.attributes);
        for (final AssetAttribute attribute : attributes) {
            result.put(attribute.key(), attribute.value());
        }
        return new Asset(result);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(final Key<T> key) {
        return (T) attributes.get(key);
    }

    public <T> T get(final Key<T> key, final T defaultValue) {
        final T value = get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * False when the attribute is missing.
     */
    public boolean check(final Key<Boolean> key) {
        return Boolean.TRUE.equals(get(key));
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
