/*
 * Supplies two resource handlers for Linux file systems. One builds a PlatformInfo from release or
 * version files directly in /etc or /usr/lib and stores it under PLATFORM_INFO. The other parses
 * the dpkg status file into a DpkgStatusDatabase under DPKG_STATUS_DATABASE. Each handler returns
 * null for any resource it does not match.
 */
package com.garnorio.scan.fsscanner.scan.linux;

import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttributeHandler;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.Resource;
import com.garnorio.scanframework.ResourceFileAttributes;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;

/**
 * Asset attribute handlers for Linux systems.
 */
public final class Linux {
    public static final Asset.Key<PlatformInfo> PLATFORM_INFO = new Asset.Key<PlatformInfo>(Linux.class.getSimpleName() + ".PLATFORM_INFO") {};

    public static final Asset.Key<DpkgStatusDatabase> DPKG_STATUS_DATABASE = new Asset.Key<DpkgStatusDatabase>(Linux.class.getSimpleName() + ".DPKG_STATUS_DATABASE") {};

    private static final class PlatformInfoAssetAttributeHandler extends AssetAttributeHandler<PlatformInfo> {
        private PlatformInfoAssetAttributeHandler() {
            super(PLATFORM_INFO);
        }

        @Override
        protected PlatformInfo apply(Resource resource) throws IOException {
            BasicFileAttributes attrs = resource.attributes(BasicFileAttributes.class);

            // Directories and symbolic links are rejected before any name checks, so only regular
            // content is ever read.
            if ((attrs.isDirectory() || attrs.isSymbolicLink())) {
                return null;
            }

            ResourceFileAttributes resourceAttrs = resource.attributes(ResourceFileAttributes.class);
            HID hid = resourceAttrs.hierarchicalIdentifier();

            // A root HID has no parent, so its path becomes "" and fails the directory test below.
            String parentPath = Optional.ofNullable(hid.getParent()).map(HID::getPath).orElse("");

            // Example: /etc/os-release goes to parse("os-release", ...), while /etc/debian_version
            // has no dedicated case in parse. The content is decoded as US-ASCII.
            if ((hid.getName().endsWith("-release") || hid.getName().endsWith("_version")) &&
                    (parentPath.equals("/etc") || parentPath.equals("/usr/lib")))
            {
                return PlatformInfo.parse(hid.getName(), resource.content().asCharSource(StandardCharsets.US_ASCII).read());
            } else {
                return null;
            }
        }
    }

    private static final class DpkgStatusDatabaseAssetAttributeHandler extends AssetAttributeHandler<DpkgStatusDatabase> {
        private DpkgStatusDatabaseAssetAttributeHandler() {
            super(DPKG_STATUS_DATABASE);
        }

        @Override
        protected DpkgStatusDatabase apply(Resource resource) throws IOException {
            ResourceFileAttributes attrs = resource.attributes(ResourceFileAttributes.class);
            HID hid = attrs.hierarchicalIdentifier();

            // Only the exact path /var/lib/dpkg/status matches. It is decoded as UTF-8, and the
            // reader is closed once parsedb returns or throws.
            if (hid.getName().equals("status") && hid.getPath().equals("/var/lib/dpkg/status")) {
                try (BufferedReader reader = resource.content().asCharSource(StandardCharsets.UTF_8).openBufferedStream()) {
                    return DpkgStatusDatabase.parsedb(reader);
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Each accessor below returns a new handler instance on every call.
     */
    public static Linux create() {
        return new Linux();
    }

    private Linux() {
    }

    public AssetAttributeHandler<PlatformInfo> platformInfo() {
        return new PlatformInfoAssetAttributeHandler();
    }

    public AssetAttributeHandler<DpkgStatusDatabase>
    dpkgStatusDatabase() {
        return new DpkgStatusDatabaseAssetAttributeHandler();
    }
}
