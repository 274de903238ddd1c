/*
 * Exposes the four AssetAttributeView values as handler keys; the superclass fetches that view
 * from the metadata and calls the view method whose name equals the string given here.
 */
package com.garnorio.scan.handlers;

import com.garnorio.scan.attribute.AssetAttributeView;
import com.google.common.base.Optional;
import com.google.common.hash.HashCode;
import com.google.common.net.MediaType;

import java.nio.charset.Charset;
import java.nio.file.Path;

public final class AssetAttributeViewHandler<T> extends FileAttributeViewHandler<AssetAttributeView, T> {
    public static final AssetAttributeViewHandler<MediaType> CONTENT_TYPE = new AssetAttributeViewHandler<MediaType>(
            "contentType");

    public static final AssetAttributeViewHandler<Optional<Charset>> ENCODING = new AssetAttributeViewHandler<Optional<Charset>>(
            "encoding");

    public static final AssetAttributeViewHandler<HashCode> MD5 = new AssetAttributeViewHandler<HashCode>("md5");

    public static final AssetAttributeViewHandler<Path> PATH = new AssetAttributeViewHandler<Path>("path");

    /**
     * Private, so these constants are the only instances; each name must match a public
     * no-argument method of AssetAttributeView, or get throws AssetHandlingException.
     */
    private AssetAttributeViewHandler(String name) {
        super(AssetAttributeView.class, name);
    }
}
