package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.UUID;

/**
 * Built by Jackson from JSON properties. Every field is final except the authoritated flag.
 */
public class NodeInfo {

    private final Long nodeId;

    private final UUID releaseId;

    private final Optional<UUID> channelReleaseId;

    private final UUID projectId;

    private final UUID downloadReleaseId;

    private final Long scanId;

    private final String path;

    private final int distanceFromRoot;

    private final int distanceFromInnerRoot;

    private final long fileCount;

    private final long versionCount;

    private final String archiveContext;

    private final Map<SignatureType, String> signatures;

    private boolean authoritated = false;

    private final String forgeId;

    private final String forgeTypeId;

    private final String forgeName;

    private final String projectName;

    private final String releaseVersion;

    private final Optional<String> channelVersion;

    private final String miscellaneous;

    /**
     * The JSON property "version" fills releaseVersion. versionCount must be non-null because it
     * is unboxed into a primitive long field.
     */
    @JsonCreator
    public NodeInfo(@JsonProperty("nodeId") final Long nodeId, @JsonProperty("releaseId") final UUID releaseId, @JsonProperty("channelReleaseId") final UUID channelReleaseId,
            @JsonProperty("downloadReleaseId") final UUID downloadReleaseId, @JsonProperty("scanId") final Long scanId, @JsonProperty("path") final String path,
            @JsonProperty("distanceFromRoot") final int distanceFromRoot, @JsonProperty("distanceFromInnerRoot") final int distanceFromInnerRoot,
            @JsonProperty("fileCount") final long fileCount, @JsonProperty("archiveContext") final String archiveContext,
            @JsonProperty("signatures") final Map<SignatureType, String> signatures, @JsonProperty("forgeId") final String forgeId, @JsonProperty("forgeName") final String forgeName,
            @JsonProperty("forgeTypeId") final String forgeTypeIdString, @JsonProperty("projectName") final String projectName, @JsonProperty("projectId") final UUID projectId,
            @JsonProperty("version") final String releaseVersion, @JsonProperty("channelVersion") final String channelVersion, @JsonProperty("versionCount") final Long versionCount,
            @JsonProperty("miscellaneous") final String miscellaneous) {
        this.nodeId = nodeId;
        this.releaseId = releaseId;
        // Null channel values become absent Optionals, so the channel getters never return null.
        this.channelReleaseId = Optional.fromNullable(channelReleaseId);
        this.downloadReleaseId = downloadReleaseId;
        this.scanId = scanId;
        this.path = path;
        this.distanceFromRoot = distanceFromRoot;
        this.distanceFromInnerRoot = distanceFromInnerRoot;
        this.fileCount = fileCount;
        this.versionCount = versionCount;
        this.archiveContext = archiveContext;
        // A null map becomes an empty immutable map. Otherwise the map is copied, and the copy
        // rejects null keys or values.
        this.signatures = signatures != null ? ImmutableMap.copyOf(signatures) : ImmutableMap.<SignatureType, String> of();
        this.forgeId = forgeId;
        this.forgeName = forgeName;
        forgeTypeId = forgeTypeIdString;
        this.projectName = projectName;
        this.projectId = projectId;
        this.releaseVersion = releaseVersion;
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

    public long getFileCount() {
        return fileCount;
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

    /**
     * This flag is the only mutable state. It takes no part in equals or hashCode, so changing it
     * does not disturb hashed collections.
     */
    public void setAuthoritated(final boolean authoritated) {
        this.authoritated = authoritated;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof NodeInfo)) {
            return false;
        }

        // Equality uses only nodeId, releaseId and downloadReleaseId. All three must be non-null
        // on this instance.
        return isSimilarTo((NodeInfo) o);
    }

    private boolean isSimilarTo(final NodeInfo o) {

        return nodeId.equals(o.getNodeId()) && releaseId.equals(o.getReleaseId()) && downloadReleaseId.equals(o.getDownloadReleaseId());

    }

    @Override
    public int hashCode() {
        // Hashing on nodeId alone stays consistent with equals, because equal nodes share a
        // nodeId. nodeId must be non-null.
        return getNodeId().hashCode();

    }

    @Override
    public String toString() {
        // Null fields are left out of the output. The Optional fields are never null, so they
        // always appear, even when absent.
        return Objects.toStringHelper(this).omitNullValues().add("nodeId", nodeId).add("authoritated", authoritated).add("releaseId", releaseId).add("channelReleaseId", channelReleaseId)
                .add("downloadReleaseId", downloadReleaseId).add("path", path).add("distanceFromRoot", distanceFromRoot).add("distanceFromInnerRoot", distanceFromInnerRoot)
                .add("fileCount", fileCount).add("releaseVersion", releaseVersion).add("channelVersion", channelVersion).add("archiveContext", archiveContext).toString();
    }

}
