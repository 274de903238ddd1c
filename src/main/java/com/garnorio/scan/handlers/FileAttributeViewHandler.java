/*
 * Reads one value from a FileAttributeView by calling, through reflection, the public no-argument
 * method on the view type whose name matches the handler's name. apply asks the metadata for the
 * view and returns null when it is absent; otherwise get makes the call.
 */
package com.garnorio.scan.handlers;

import com.garnorio.scan.AssetHandler;
import com.garnorio.scan.AssetHandlingException;
import com.garnorio.scan.AssetMetadata;
import com.google.common.base.Optional;
import com.google.common.io.InputSupplier;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttributeView;

public abstract class FileAttributeViewHandler<V extends FileAttributeView, T> implements AssetHandler.Key<T>,
        AssetHandler<T> {
    private final Class<V> viewType;

    private final String name;

    protected FileAttributeViewHandler(Class<V> viewType, String name) {
        this.viewType = viewType;
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final T apply(Path path, AssetMetadata metadata, InputSupplier<? extends InputStream> content)
            throws AssetHandlingException {
        Optional<V> attributes = metadata.attributeView(viewType);
        return attributes.isPresent() ? get(attributes.get()) : null;
    };

    protected T get(V attributes) throws AssetHandlingException {
        try {
            @SuppressWarnings("unchecked")
            T result = (T) viewType.getMethod(name()).invoke(attributes);
            return result;
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
                | SecurityException e) {
            throw new AssetHandlingException("failed to fetch " + name() + " from " + viewType, e);
        }
    }

}
