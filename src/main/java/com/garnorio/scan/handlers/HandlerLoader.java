package com.garnorio.scan.handlers;

import com.garnorio.scan.AssetHandler;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.io.Resources;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Alternative to {@link ServiceLoader} that enables runtime labels for {@link AssetHandler}s.
 * <p>
 * Handlers are read from the service configuration files; each line names either a handler class with a key name
 * ({@code name=class}) or a public static handler field ({@code class#field}).
 *
 */
public final class HandlerLoader implements Iterable<AssetHandler.Key<?>> {
    private static enum ToNameFunction implements Function<AssetHandler.Key<?>, String> {
        INSTANCE;

        /**
         * Get the {@link AssetHandler.Key#name()} for the input.
         * 
         * @return The name, or {@code null} if the input is {@code null}.
         */
        @Override
        @Nullable
        public String apply(@Nullable AssetHandler.Key<?> input) {
            return input != null ? input.name() : null;
        }
    };

    /**
     * Key for handlers configured as name=class. Equality is by name only, so a later line with
     * the same name replaces the earlier handler. The map keeps the first line's position.
     */
    private static final class NamedAssetHandlerKey implements AssetHandler.Key<Object> {
        private final String name;

        private NamedAssetHandlerKey(String name) {
            this.name = Preconditions.checkNotNull(name);
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof NamedAssetHandlerKey) && name.equals(((NamedAssetHandlerKey) obj).name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final String PROVIDER_CONFIGURATION_FILES = "META-INF/services/com.garnorio.scan.AssetHandler";

    /**
     * An optional "name=" prefix, a dotted class name, then an optional "#field". Lines that do
     * not match as a whole, such as blank lines or lines with trailing spaces, are skipped
     * silently. For "com.garnorio.scan.handlers.HashingHandler#SHA_1", group 1 is null,
     * group 2 is the class and group 3 is "SHA_1".
     */
    private static final Pattern PROVIDER_LINE = Pattern
            .compile("(?:(\\p{Print}+?)=)?((?:\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*+\\.?)+)(?:#(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*?))?");

    private final ClassLoader loader;

    /**
     * Insertion order follows the order of the files and lines, so iteration shows load order.
     */
    private final Map<AssetHandler.Key<?>, AssetHandler<?>> handlers = Maps.newLinkedHashMap();

    private HandlerLoader(ClassLoader loader) {
        this.loader = loader;
        // Loading happens in the constructor, so configuration errors are thrown from load().
        reload();
    }

    public static HandlerLoader load() {
        return load(Thread.currentThread().getContextClassLoader());
    }

    public static HandlerLoader load(ClassLoader loader) {
        return new HandlerLoader(loader);
    }

    private void reload() {
        try {
            // Every matching file on the class path is read, and their handlers are merged into
            // one map.
            Enumeration<URL> resources = loader.getResources(PROVIDER_CONFIGURATION_FILES);
            while (resources.hasMoreElements()) {
                URL resource = resources.nextElement();
                List<String> lines = Resources.readLines(resource, StandardCharsets.UTF_8);
                for (String line : lines) {
                    Matcher matcher = PROVIDER_LINE.matcher(line);
                    if (matcher.matches()) {
                        // Group 2 is required by the pattern, so it is never null after a match.
                        addHandler(matcher.group(1), Preconditions.checkNotNull(matcher.group(2)), matcher.group(3));
                    }
                }
            }
        } catch (IOException e) {
            throw new ServiceConfigurationError("Error locating configuration files", e);
        }
    }

    private void addHandler(@Nullable String keyName, String className, @Nullable String fieldName) {
        try {
            // Class.forName with initialize set to true runs static initializers, so static
            // handler fields exist before they are read.
            Class<?> type = Class.forName(className, true, loader);
            // A line with both a key name and a field, or with neither, is skipped. So is a field
            // on a class that does not implement AssetHandler.Key.
            if (keyName != null && fieldName == null) {
                addHandlerByKeyName(type, keyName);
            } else if (keyName == null && fieldName != null && AssetHandler.Key.class.isAssignableFrom(type)) {
                addHandlerByFieldName(type, fieldName);
            }
        } catch (ClassNotFoundException e) {
            throw new ServiceConfigurationError("Asset handler " + className + " not found", e);
        } catch (IllegalAccessException | SecurityException e) {
            throw new ServiceConfigurationError("Asset handler " + className + " could not be accessed", e);
        }
    }

    private void addHandlerByKeyName(Class<?> type, String keyName) throws IllegalAccessException {
        try {
            // The class must implement AssetHandler and have an accessible no-argument
            // constructor.
            AssetHandler<?> assetHandler = type.asSubclass(AssetHandler.class).newInstance();
            handlers.put(new NamedAssetHandlerKey(keyName), assetHandler);
        } catch (InstantiationException e) {
            throw new ServiceConfigurationError("Asset handler " + type.getName() + " could not be instantiated", e);
        }
    }

    private void addHandlerByFieldName(Class<?> type, String fieldName) throws IllegalAccessException {
        try {
            Field field = type.getField(fieldName);
            @SuppressWarnings("unchecked")
            AssetHandler<?> assetHandler = (AssetHandler<Object>) field.get(null);
            handlers.put((AssetHandler.Key<?>) assetHandler, assetHandler);
        } catch (NoSuchFieldException e) {
            throw new ServiceConfigurationError("Asset handler " + type.getName() + "#" + fieldName + " not found", e);
        }
    }

    @Override
    public Iterator<AssetHandler.Key<?>> iterator() {
        // A read-only view, so callers cannot remove handlers through the iterator.
        return Collections.unmodifiableSet(handlers.keySet()).iterator();
    }

    /**
     * Get the {@link AssetHandler} for {@code key}.
     * 
     * @param key
     *            the {@link AssetHandler.Key}
     * @return The {@link AssetHandler}; never {@code null}
     * @throws IllegalArgumentException
     *             if {@code key} was not previously loaded via {@link #load()}
     */
    @SuppressWarnings("unchecked")
    public <T> AssetHandler<T> handler(AssetHandler.Key<T> key) {
        // Keys created from name=class lines can only be obtained by iterating this loader,
        // because their class is private.
        AssetHandler<T> handler = (AssetHandler<T>) handlers.get(key);
        if (handler == null) {
            throw new IllegalArgumentException("unknown key: " + key);
        }
        return handler;
    }

    /**
     * Get the trivial key-to-name mapping function.
     * 
     * @return The {@link Function}
     */
    public static Function<AssetHandler.Key<?>, String> toNameFunction() {
        return ToNameFunction.INSTANCE;
    }
}
