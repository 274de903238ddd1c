/*
 * Describes one node found in a matched tree: the node, release, project, download release and
 * scan it belongs to, its path and depths, its size and file, directory and SHA-1 counts, a rank,
 * forge and project names, and the hash for each signature type. Jackson builds it through the
 * annotated constructor, and every field is fixed there except the authoritated flag, which
 * callers may flip later through its setter. Two nodes are equal when their node id, release id
 * and download-release id match. The hash uses the node id alone, so equal nodes always hash
 * alike.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.UUID;

public class NodeInfo {

    private final Long nodeId;

    private final UUID releaseId;

    /**
     * Absent when the JSON had no channel release id; because Optional.fromNullable is used,
     * callers never get null for this field.
     */
    private final Optional<UUID> channelReleaseId;

    private final UUID projectId;

    private final UUID downloadReleaseId;

    private final Long scanId;

    private final String path;

    private final  int distanceFromRoot;

    private final  int distanceFromInnerRoot;

    private final long downloadDeepFileCount;

    private final long downloadDeepSha1Count;

    private final long size;

    private final long directoryCount;

    private final long fileCount;

    private final long sha1Count;

    private final long versionCount;

    private final double totalRank;

    private final String archiveContext;

    /**
     * An immutable copy made at construction and never null: a missing map becomes an empty one.
     */
    private final Map<SignatureType, String> signatures;

    /**
     * The only mutable field, false until a caller sets it; it takes no part in equality or the
     * hash, so changing it does not move the node within a hash set.
     */
    private boolean authoritated = false;

    private final String forgeId;

    /**
     * Kept as the text received under forgeTypeId, unlike the int used for the same property in
     * DownloadDescriptor.
     */
    private final String forgeTypeId;

    private final String forgeName;

    private final String projectName;
    
    private final String releaseVersion;

    private final Optional<String> channelVersion;
    
    private final String miscellaneous;

    /**
     * The JSON property version fills releaseVersion. versionCount arrives as a Long that is
     * unboxed into the long field, so it must be present.
     */
    @JsonCreator
    public NodeInfo(@JsonProperty("nodeId") Long nodeId, @JsonProperty("releaseId") UUID releaseId,
            @JsonProperty("channelReleaseId") UUID channelReleaseId, @JsonProperty("downloadReleaseId") UUID downloadReleaseId,
            @JsonProperty("scanId") Long scanId, @JsonProperty("path") String path,
            @JsonProperty("distanceFromRoot") int distanceFromRoot, @JsonProperty("distanceFromInnerRoot") int distanceFromInnerRoot,
            @JsonProperty("downloadDeepFileCount") long downloadDeepFileCount, @JsonProperty("downloadDeepSha1Count") long downloadDeepSha1Count,
            @JsonProperty("archiveContext") String archiveContext, @JsonProperty("signatures") Map<SignatureType, String> signatures,
            @JsonProperty("forgeId") String forgeId, @JsonProperty("forgeName") String forgeName,
            @JsonProperty("forgeTypeId") String forgeTypeIdString,
            @JsonProperty("projectName") String projectName, @JsonProperty("projectId") UUID projectId,
            @JsonProperty("version") String releaseVersion,
            @JsonProperty("channelVersion") String channelVersion, @JsonProperty("versionCount") Long versionCount,
            @JsonProperty("totalRank") double totalRank, @JsonProperty("size") long size,
            @JsonProperty("directoryCount") long directoryCount, @JsonProperty("fileCount") long fileCount,
            @JsonProperty("sha1Count") long sha1Count, @JsonProperty("miscellaneous") String miscellaneous) {
        this.nodeId = nodeId;
        this.releaseId = releaseId;
        this.channelReleaseId = Optional.fromNullable(channelReleaseId);
        this.downloadReleaseId = downloadReleaseId;
        this.scanId = scanId;
        this.path = path;
        this.distanceFromRoot = distanceFromRoot;
        this.distanceFromInnerRoot = distanceFromInnerRoot;
        this.downloadDeepFileCount = downloadDeepFileCount;
        this.downloadDeepSha1Count = downloadDeepSha1Count;
        this.size = size;
        this.directoryCount = directoryCount;
        this.fileCount = fileCount;
        this.sha1Count = sha1Count;
        this.versionCount = versionCount;
        this.totalRank = totalRank;
        this.archiveContext = archiveContext;
        // ImmutableMap.copyOf rejects null keys or values with NullPointerException, so every
        // signature entry must have both.
        this.signatures = signatures != null ? ImmutableMap.copyOf(signatures) : ImmutableMap.of();
        this.forgeId = forgeId;
        this.forgeName = forgeName;
        forgeTypeId = forgeTypeIdString;
        this.projectName = projectName;
        this.projectId = projectId;
        this.releaseVersion = releaseVersion;
        // Treated like channelReleaseId: a missing channel version becomes Optional.absent rather
        // than null.
        this.channelVersion = Optional.fromNullable(channelVersion);
        this.miscellaneous = miscellaneous;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public UUID getReleaseId() {
        return releaseId;
    }

    public Optional<UUID> getChannelReleaseId() {
        return channelReleaseId;
    }

    public Optional<String> getChannelVersion() {
        return channelVersion;
    }

    public UUID getDownloadReleaseId() {
        return downloadReleaseId;
    }

    public Long getScanId() {
        return scanId;
    }

    public String getPath() {
        return path;
    }

    public int getDistanceFromRoot() {
        return distanceFromRoot;
    }

    public int getDistanceFromInnerRoot() {
        return distanceFromInnerRoot;
    }

    public long getDownloadDeepFileCount() {
        return downloadDeepFileCount;
    }

    public long getDownloadDeepSha1Count() {
        return downloadDeepSha1Count;
    }

    public long getSize() {
        return size;
    }

    public long getDirectoryCount() {
        return directoryCount;
    }

    public long getFileCount() {
        return fileCount;
    }

    public long getSha1Count() {
        return sha1Count;
    }

    public String getForgeId() {
        return forgeId;
    }

    public String getForgeTypeId() {
        return forgeTypeId;
    }

    public String getForgeName() {
        return forgeName;
    }

    public String getProjectName() {
        return projectName;
    }

    public UUID getProjectId() {
        return projectId;
    }

    public long getVersionCount() {
        return versionCount;
    }

    public double getTotalRank() {
        return totalRank;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }

    public String getMiscellaneous() {
        return miscellaneous;
    }

    public String getArchiveContext() {
        return archiveContext;
    }

    public Map<SignatureType, String> getSignatures() {
        return signatures;
    }

    public boolean isAuthoritated() {
        return authoritated;
    }

    public void setAuthoritated(boolean authoritated) {
        this.authoritated = authoritated;
    }
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NodeInfo)) {
            return false;
        }
        return isSimilarTo((NodeInfo) o);
    }

    /**
     * Calls equals on this node's three ids, so those must be non-null; the other node's ids may
     * be null and then simply compare unequal. Path, rank, counts and signatures are ignored, so
     * nodes that differ only there are equal.
     */
    private boolean isSimilarTo(NodeInfo o) {
        return this.nodeId.equals(o.getNodeId())
            && this.releaseId.equals(o.getReleaseId())
            && this.downloadReleaseId.equals(o.getDownloadReleaseId());
    }

    @Override
    public int hashCode() {
        // Uses only the node id, a subset of the fields equals compares, which keeps equal nodes
        // in the same hash bucket.
        return getNodeId().hashCode();
    }

    @Override
    public String toString() {
        // omitNullValues drops null ids and strings, but absent Optionals are objects and still
        // print. The file, SHA-1 and version counts, scanId, rank, forge fields, miscellaneous and
        // signatures are left out.
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("nodeId", nodeId)
                .add("projectName", projectName)
                .add("projectId", projectId)
                .add("authoritated", authoritated)
                .add("releaseId", releaseId)
                .add("channelReleaseId", channelReleaseId)
                .add("downloadReleaseId", downloadReleaseId)
                .add("path", path)
                .add("distanceFromRoot", distanceFromRoot)
                .add("distanceFromInnerRoot", distanceFromInnerRoot)
                .add("downloadDeepFileCount", downloadDeepFileCount)
                .add("downloadDeepSha1Count", downloadDeepSha1Count)
                .add("size", size)
                .add("directoryCount", directoryCount)
                .add("releaseVersion", releaseVersion)
                .add("channelVersion", channelVersion)
                .add("archiveContext", archiveContext)
                .toString();
    }
}
