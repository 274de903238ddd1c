package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The natural order is descending by signature weight, then by totalRank. Entries with equal
 * weight and rank compare as 0, even for different releases.
 */
public class VersionSigEvidence implements Comparable<VersionSigEvidence> {

    private final Map<String, Set<String>> sigMap;

    private final Long sigCount;

    private final Long deepSize;

    private final Long deepFileCount;

    private final Long deepDirCount;

    private final Double totalRank;

    private final UUID releaseId;

    private final UUID downloadReleaseId;

    private final UUID projectUuid;

    private final String version;

    private final String projectName;

    private final String pathMatch;

    private final UUID channelReleaseId;

    private final String channelVersion;

    @JsonCreator
    public VersionSigEvidence(@JsonProperty("sigMap") final Map<String, Set<String>> sigMap, @JsonProperty("sigCount") final Long sigCount, @JsonProperty("deepSize") final Long deepSize,
            @JsonProperty("deepFileCount") final Long deepFileCount, @JsonProperty("deepDirCount") final Long deepDirCount, @JsonProperty("totalRank") final Double totalRank,
            @JsonProperty("releaseId") final UUID releaseId, @JsonProperty("downloadReleaseId") final UUID downloadReleaseId, @JsonProperty("channelReleaseId") final UUID channelReleaseId,
            @JsonProperty("projectUuid") final UUID projectUuid, @JsonProperty("version") final String version, @JsonProperty("channelVersion") final String channelVersion,
            @JsonProperty("pathMatch") final String pathMatch, @JsonProperty("projectName") final String projectName) {
        this.sigMap = sigMap;
        this.sigCount = sigCount;
        this.deepSize = deepSize;
        this.deepFileCount = deepFileCount;
        this.deepDirCount = deepDirCount;
        this.totalRank = totalRank;
        this.releaseId = releaseId;
        this.downloadReleaseId = downloadReleaseId;
        this.channelReleaseId = channelReleaseId;
        this.projectUuid = projectUuid;
        this.version = version;
        this.channelVersion = channelVersion;
        this.pathMatch = pathMatch;
        this.projectName = projectName;
    }

    public Long getSigCount() {
        return sigCount;
    }

    public Long getDeepSize() {
        return deepSize;
    }

    public Long getDeepFileCount() {
        return deepFileCount;
    }

    public Long getDeepDirCount() {
        return deepDirCount;
    }

    public Map<String, Set<String>> getSigMap() {
        return sigMap;
    }

    public Double getTotalRank() {
        return totalRank;
    }

    public UUID getReleaseId() {
        return releaseId;
    }

    public UUID getDownloadReleaseId() {

        return downloadReleaseId;
    }

    public UUID getProjectUuid() {
        return projectUuid;
    }

    public String getVersion() {
        return version;
    }

    public String getPathMatch() {
        return pathMatch;
    }

    public String getProjectName() {
        return projectName;
    }

    public UUID getChannelReleaseId() {
        return channelReleaseId;
    }

    public String getChannelVersion() {
        return channelVersion;
    }

    /**
     * Returns the best-ranked entry whose sigMap holds the signature under the type's string name.
     * Returns absent when there is none. Only the copied list is sorted, and Collections.sort is
     * stable, so ties keep input order.
     */
    public static Optional<VersionSigEvidence> findBySignature(final List<VersionSigEvidence> vseList, final SignatureType sigType, final String signature) {
        final List<VersionSigEvidence> retValOptionList = new ArrayList<>();
        for (final VersionSigEvidence vse : vseList) {
            // sigMap keys are SignatureType.toString() values, not the enum constants.
            final Set<String> sigSet = vse.getSigMap().get(sigType.toString());
            if (sigSet != null) {
                if (sigSet.contains(signature)) {
                    retValOptionList.add(vse);
                }
            }
        }
        Collections.sort(retValOptionList);
        return retValOptionList.isEmpty() ? Optional.<VersionSigEvidence> absent() : Optional.fromNullable(retValOptionList.iterator().next());
    }

    public boolean containsSignature(final SignatureType signatureType, final String signatureValue) {
        final Set<String> signatures = getSigMap().get(signatureType.toString());
        if (signatures == null || signatures.isEmpty()) {
            return false;
        }
        return signatures.contains(signatureValue);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).omitNullValues().add("sigMap", sigMap).add("sigWeight", getSigTypeWeight()).add("sigCount", sigCount).add("deepSize", deepSize)
                .add("deepFileCount", deepFileCount).add("deepDirCount", deepDirCount).add("totalRank", totalRank).add("releaseId", releaseId).add("downloadReleaseId", downloadReleaseId)
                .add("channelReleaseId", channelReleaseId).add("projectUuid", projectUuid).add("version", version).add("channelVersion", channelVersion).add("pathMatch", pathMatch)
                .add("projectName", projectName).toString();
    }

    /**
     * Only the first type present counts, in this order: deep with size, deep no size, structure,
     * clean SHA1, SHA1. Deep types need deepFileCount and totalRank set, structure needs
     * deepDirCount, and pathMatch must be non-null. The compound assignment narrows the long
     * product to int, so results beyond int range wrap.
     */
    public int getSigTypeWeight() {
        int retVal = 0;

        if (sigMap.containsKey(SignatureType.DEEP_WITH_SIZE.toString())) { // this is a deep match with size
            // Example: deepFileCount 4, totalRank 0.5 and 2 signatures give 4*30*2 = 240. A
            // pathMatch of "lib/" then gives 960.
            retVal += (deepFileCount) * (totalRank > 0.0 ? 30 : 1) * sigMap.get(SignatureType.DEEP_WITH_SIZE.toString()).size();
        } else if (sigMap.containsKey(SignatureType.DEEP_NO_SIZE.toString())) {
            retVal += (deepFileCount) * (totalRank > 0.0 ? 5 : 1) * sigMap.get(SignatureType.DEEP_NO_SIZE.toString()).size();
        } else if (sigMap.containsKey(SignatureType.STRUCTURE_ONLY.toString())) { // this is a structure match only
            // Example: 6 directories and 2 signatures give 12. This is returned before the path
            // multiplier is applied.
            retVal += deepDirCount * sigMap.get(SignatureType.STRUCTURE_ONLY.toString()).size();
            // structure matches are not weighted by the path match
            return retVal;
        } else if (sigMap.containsKey(SignatureType.MATCH_CLEAN_SHA1.toString())) {
            retVal += 1 * sigMap.get(SignatureType.MATCH_CLEAN_SHA1.toString()).size();
        } else if (sigMap.containsKey(SignatureType.MATCH_SHA1.toString())) {
            retVal += 1 * sigMap.get(SignatureType.MATCH_SHA1.toString()).size();
        }
        // An empty pathMatch leaves the weight unchanged rather than zeroing it.
        if (pathMatch.length() > 0) {
            retVal = retVal * pathMatch.length();
        }
        return retVal;
    }

    @Override
    public int compareTo(final VersionSigEvidence that) {

        if (getSigTypeWeight() < that.getSigTypeWeight()) {
            return 1;
        }
        if (getSigTypeWeight() > that.getSigTypeWeight()) {
            return -1;
        }

        if (getTotalRank() < that.getTotalRank()) {
            return 1;
        }
        if (getTotalRank() > that.getTotalRank()) {
            return -1;
        }
        return 0;
    }
}
