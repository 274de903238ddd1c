/*
 * Converts each scanned Asset into a ScanNode by reading its HID and standard attributes, then
 * deriving a node type, a display path, a URL-escaped archive URI and a filtered map of client
 * signatures. Ids come from the two injected functions. The set of root HIDs decides what paths
 * are made relative to and where the walk up through enclosing archives stops. The roots and the
 * signature whitelist are copied once at construction and only read afterwards.
 */
package com.garnorio.scan.fsscanner.impl;

import com.garnorio.scan.api.ClientSignatureType;
import com.garnorio.scan.api.NodeType;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.net.UrlEscapers;

import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Func1;

public class ScanNodeConverter implements Func1<Asset, ScanNode> {

    /**
     * Assets of 32 bytes or less get no signatures at all, because the check is strictly greater
     * than.
     */
    private static final int SKIP_HASH_SIZE = 32;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Func1<Asset,Long> getIdentifier;
    private final Func1<Asset,Long> getParentId;
    private final Set<HID> roots;
    /**
     * Keys are signature types; values are lower-cased extensions that permit the type, or "*" to
     * permit it for every name.
     */
    private final SetMultimap<ClientSignatureType,String> signatureWhiteList;

    private ScanNodeConverter(final Func1<Asset,Long> getIdentifier, final Func1<Asset,Long> getParentId, final Set<HID> roots, final SetMultimap<ClientSignatureType,String> signatureWhiteList) {
        this.getIdentifier = Preconditions.checkNotNull(getIdentifier);
        this.getParentId = Preconditions.checkNotNull(getParentId);
        this.roots = ImmutableSet.copyOf(roots);
        this.signatureWhiteList = ImmutableSetMultimap.copyOf(signatureWhiteList);
    }

    public static ScanNodeConverter create(final Func1<Asset,Long> getIdentifier, final Func1<Asset,Long> getParentId, final Set<HID> roots, final SetMultimap<ClientSignatureType,String> signatureWhiteList) {
        return new ScanNodeConverter(getIdentifier, getParentId, roots, signatureWhiteList);
    }

    @Override
    public ScanNode call(final Asset asset) {
        final HID hid = asset.get(StandardAssetAttributes.HID);
        final Long id = getIdentifier.call(asset);
        // A null parentId selects the scan-root branches in both getPath and getArchiveUri, and 0
        // selects the container-path-or-name branch in getPath.
        final Long parentId = getParentId.call(asset);
        final NodeType type = getNodeType(asset);
        final String name = hid.getName();
        final String path = getPath(hid, parentId, type, roots);
        final long size = asset.get(StandardAssetAttributes.SIZE, 0L);
        final String archiveUri = getArchiveUri(hid, parentId, type, roots);
        final DateTime lastModifiedOn = toDateTime(asset, StandardAssetAttributes.LAST_MODIFIED_TIME);
        final DateTime createdOn = toDateTime(asset, StandardAssetAttributes.CREATION_TIME);
        final Map<ClientSignatureType,String> clientSignatures = getClientSignatures(asset, getAllowedClientSignatureTypes(hid));

        final ScanNode scanNode = new ScanNode(id, parentId, type, name, path, size, archiveUri, lastModifiedOn, createdOn, clientSignatures);
        if (type == NodeType.ARCHIVE) {
            logger.debug("isArchive():true for path:'{}'", hid.getPath());
        }
        logger.debug("visit: path:'{}' - child:'{}'", path, scanNode);
        return scanNode;
    }

    private Set<ClientSignatureType> getAllowedClientSignatureTypes(final HID hid) {
        final EnumSet<ClientSignatureType> allowedTypes = EnumSet.noneOf(ClientSignatureType.class);
        // Types whitelisted for every name
        for (final ClientSignatureType type : ClientSignatureType.values()) {
            if (signatureWhiteList.containsEntry(type, "*")) {
                allowedTypes.add(type);
            }
        }
        // Types whitelisted for one of the name's extensions
        for (String ext : Iterables.skip(Splitter.on('.').split(hid.getName()), 1)) {
            ext = ext.toLowerCase();
            // complementOf builds a new set, so adding to allowedTypes inside this loop does not
            // disturb the iteration.
            for (final ClientSignatureType type : EnumSet.complementOf(allowedTypes)) {
                if (signatureWhiteList.containsEntry(type, ext)) {
                    allowedTypes.add(type);
                }
            }
        }
        // SHA1 is switched on for content of RPM, Alpine or Debian packages and Docker layers,
        // whatever the whitelist holds.
        if (!allowedTypes.contains(ClientSignatureType.FILE_SHA1)) {
            if (ExactMatchPaths.isRpmContents().apply(hid) || ExactMatchPaths.isAlpinePackageContents().apply(hid) ||
                    ExactMatchPaths.isDebianPackageContents().apply(hid) || ExactMatchPaths.isDockerLayerContents().apply(hid)) {
                allowedTypes.add(ClientSignatureType.FILE_SHA1);
            }
        }
        return allowedTypes;
    }

    private static @Nullable DateTime toDateTime(final Asset asset, final Asset.Key<Long> key) {
        final long value = asset.get(key, 0L);
        // A missing attribute reads as 0, and 0 or 1 both give null; anything larger is taken as
        // epoch milliseconds.
        return value > 1L ? new DateTime(value) : null;
    }

    /**
     * A directory flag wins over an archive flag when both are set.
     */
    private static NodeType getNodeType(final Asset asset) {
        if (asset.check(StandardAssetAttributes.IS_DIRECTORY)) {
            return NodeType.DIRECTORY;
        } else if (asset.check(StandardAssetAttributes.IS_ARCHIVE)) {
            return NodeType.ARCHIVE;
        } else {
            return NodeType.FILE;
        }
    }

    /**
     * The branches are checked in order: scan root gives "/", parent 0 gives the container path or
     * the bare name, a root HID inside a container gives the container path, and anything else
     * gives the relative path, with "a/b" becoming "a/b/" for a directory.
     */
    private static String getPath(final HID hid, final Long parentId, final NodeType nodeType, final Set<HID> roots) {
        if (parentId == null) {
            // Scan root
            return "/";
        } else if (Objects.equals(parentId, 0L)) {
            return hid.hasContainer() ? hid.getContainer().getPath() : hid.getName();
        } else if (hid.isRoot() && hid.hasContainer()) {
            return hid.getContainer().getPath();
        }
        String path = getRelativePath(hid, roots);
        if (nodeType == NodeType.DIRECTORY && !path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }

    private static String getRelativePath(final HID hid, final Set<HID> roots) {
        // Each root yields its relativised form of the HID, or null when the HID is not under that
        // root.
        final Set<String> relativePaths = Sets.newHashSetWithExpectedSize(roots.size());
        for (final HID root : roots) {
            relativePaths.add(root.getRelativizedPath(hid));
        }
        relativePaths.remove(null);
        if (relativePaths.isEmpty()) {
            return hid.getPath();
        } else {
            // Equal strings from several roots collapse in the set; only two different results
            // throw an IllegalStateException.
            Preconditions.checkState(relativePaths.size() == 1, "multiple relative paths possible: %s", relativePaths);
            return Iterables.getOnlyElement(relativePaths);
        }
    }

    private static String getArchiveUri(final HID hid, final Long parentId, final NodeType nodeType, final Set<HID> roots) {
        final StringBuilder archiveUri = new StringBuilder();
        if (parentId != null) {
            // A non-archive starts from its container, and an archive starts from itself.
            HID archiveHid = nodeType != NodeType.ARCHIVE ? hid.getContainer() : hid;
            while (archiveHid != null && !roots.contains(archiveHid)) {
                // Each step prepends "!/", or just "!" when the text already starts with "/". With
                // relative paths "y.tar" (outer) and "x.zip" (inner) this gives "x.zip!/" and then
                // "y.tar!/x.zip!/".
                archiveUri.insert(0, (archiveUri.length() > 0) && (archiveUri.charAt(0) == '/') ? "!" : "!/");
                archiveUri.insert(0, getRelativePath(archiveHid, roots));
                archiveHid = archiveHid.getContainer();
            }
        } else if (!roots.isEmpty()) {
            // Scan root
            archiveUri.append(Iterables.getFirst(roots, null).toUri().resolve(".").normalize());
        }
        // Splitting on '/' and escaping each segment separately keeps the slashes while escaping
        // other characters within segments.
        return Joiner.on('/').join(Iterables.transform(Splitter.on('/').split(archiveUri), UrlEscapers.urlPathSegmentEscaper().asFunction()));
    }

    /**
     * A type appears only if the asset carries that hash and the type is allowed; the result is an
     * immutable map that is empty for small assets.
     */
    private static Map<ClientSignatureType,String> getClientSignatures(final Asset asset, final Set<ClientSignatureType> allowedTypes) {
        final ImmutableMap.Builder<ClientSignatureType,String> clientSignatureBuilder = ImmutableMap.builder();
        if (asset.get(StandardAssetAttributes.SIZE, 0L) > SKIP_HASH_SIZE) {
            if ((asset.get(StandardAssetAttributes.MD5) != null) && allowedTypes.contains(ClientSignatureType.FILE_MD5)) {
                clientSignatureBuilder.put(ClientSignatureType.FILE_MD5, asset.get(StandardAssetAttributes.MD5).toString());
            }
            if ((asset.get(StandardAssetAttributes.SHA1) != null) && allowedTypes.contains(ClientSignatureType.FILE_SHA1)) {
                clientSignatureBuilder.put(ClientSignatureType.FILE_SHA1, asset.get(StandardAssetAttributes.SHA1).toString());
            }
            if ((asset.get(StandardAssetAttributes.SHA1_ASCII_PRINTABLE) != null) && allowedTypes.contains(ClientSignatureType.FILE_CLEAN_SHA1)) {
                clientSignatureBuilder.put(ClientSignatureType.FILE_CLEAN_SHA1, asset.get(StandardAssetAttributes.SHA1_ASCII_PRINTABLE).toString());
            }
        }
        return clientSignatureBuilder.build();
    }

}
