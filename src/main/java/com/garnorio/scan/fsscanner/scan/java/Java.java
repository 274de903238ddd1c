/*
 * Reads the Java runtime's manifest: for a resource at META-INF/MANIFEST.MF inside a container
 * named rt.jar, it parses the content as a java.util.jar.Manifest and stores it under
 * RUNTIME_MANIFEST. Every other resource yields null.
 */
package com.garnorio.scan.fsscanner.scan.java;

import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttributeHandler;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.Resource;
import com.garnorio.scanframework.ResourceFileAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

public class Java {
    public static final Asset.Key<Manifest> RUNTIME_MANIFEST = new Asset.Key<Manifest>(Java.class.getSimpleName() + ".RUNTIME_MANIFEST") {};

    private static final class RuntimeManifestAssetAttributeHandler extends AssetAttributeHandler<Manifest> {
        private RuntimeManifestAssetAttributeHandler() {
            super(RUNTIME_MANIFEST);
        }

        @Override
        protected Manifest apply(Resource resource) throws IOException {
            ResourceFileAttributes attrs = resource.attributes(ResourceFileAttributes.class);
            HID hid = attrs.hierarchicalIdentifier();

            // The order of the checks matters: isRoot is tested before getParent, and hasContainer
            // before getContainer. Each accessor is only reached once the part it reads is known
            // to exist.
            if (hid.getName().equals("MANIFEST.MF") &&
                    !hid.isRoot() &&
                    hid.getParent().getName().equals("META-INF") &&
                    hid.hasContainer() &&
                    hid.getContainer().getName().equals("rt.jar"))
            {
                // The Manifest constructor reads the whole stream, and try-with-resources then
                // closes it, whether parsing succeeds or throws.
                try (InputStream content = resource.content().openStream()) {
                    return new Manifest(content);
                }
            } else {
                return null;
            }
        }
    }

    public static Java create() {
        return new Java();
    }

    private Java() {
    }

    public AssetAttributeHandler<Manifest> runtimeManifest() {
        return new RuntimeManifestAssetAttributeHandler();
    }
}
