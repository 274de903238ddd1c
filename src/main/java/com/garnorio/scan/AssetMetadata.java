package com.garnorio.scan;

import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Optional.of;

import com.garnorio.scan.attribute.AssetAttributeView;
import com.garnorio.scan.attribute.AssetAttributeViewImpl;
import com.google.common.base.Optional;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttributeView;

import javax.annotation.concurrent.Immutable;

/**
 * Represents detailed asset metadata and a generic view of the
 * filesystem attribute view.
 * 
 * @see AssetHandler
 * @see AssetHandler#apply(Path, AssetMetadata,
 *                         com.google.common.io.InputSupplier)
 * 
 */
@Immutable
public final class AssetMetadata {
    private final Path path;
    private final BasicFileAttributes basic;
    private final AssetAttributeView asset;

    public AssetMetadata(Path root, Path path,
                         BasicFileAttributes basic) {
        this.path = path;
        this.basic = basic;

        Path relativePath;
        // Path.relativize fails for paths from different providers, so in that case the full path
        // stands in as the relative path.
        if (root.getFileSystem().provider().equals(
                path.getFileSystem().provider())) {
            relativePath = root.relativize(path);
        } else {
            relativePath = path;
        }
        this.asset = new AssetAttributeViewImpl(path, relativePath, basic);
    }

    /**
     * Returns the {@link BasicFileAttributes} for this path.
     * @return the file attributes
     */
    public BasicFileAttributes basic() {
        return basic;
    }

    /**
     * Returns the specified file attribute view or absent if the view is not
     * available.
     * @param view the view type
     * @return the specified attribute view or absent if the view is not
     *         available
     */
    public <T extends FileAttributeView> Optional<T> attributeView(
            Class<T> view) {
        // AssetAttributeView is answered by the view built in the constructor. Every other type is
        // requested from the path's provider, and a null from it becomes absent.
        if (view.equals(AssetAttributeView.class)) {
            return of(view.cast(asset));
        } else {
            return fromNullable(path.getFileSystem().provider()
                                    .getFileAttributeView(path, view));
        }
    }
}
