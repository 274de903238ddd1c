package com.garnorio.scan.impl;

import com.garnorio.scan.Asset;
import com.garnorio.scan.AssetMetadata;
import com.garnorio.scan.Configuration;
import com.google.common.io.InputSupplier;

import java.io.InputStream;
import java.nio.file.Path;

/**
 * A {@code AssetFactory} creates {@link Asset assets}.
 */
public interface AssetFactory {
    /**
     * Creates a new asset. The return value must not be {@code null}.
     * Whatever inspection is necessary must happen within this method.
     * 
     * @param config the {@link Configuration} associated with the asset.
     * @param path the {@link Path} of the asset.
     * @param metadata the {@link AssetMetadata}.
     * @param content the {@link InputSupplier} of the asset content.
     * @return a new asset.
     */
    Asset newAsset(
            Configuration config, Path path, AssetMetadata metadata, InputSupplier<? extends InputStream> content);
}
