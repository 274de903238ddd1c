package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.NotNull;

/**
 * Collects matched signatures keyed by their encoded SignaturePair. It holds plain HashMap and
 * HashSet state with no locking.
 */
public class ProjectDescriptor {

    private UUID projectId;

    private long maxVersionCount = 0;

    private Set<UUID> releaseSet = new HashSet<>();

    private Map<String, Integer> pathComponentHashCount = new HashMap<>();

    /**
     * With the no-arg constructor this stays null until setSigWithFilesMap is called. Every
     * signature method needs it set first.
     */
    private Map<String, SigWithFilePathData> sigWithFilesMap; // map of encoded as key, SigWithFilePathData as value

    /**
     * Not serialized, so this set is always empty after deserialization.
     */
    @JsonIgnore
    private final Set<Long> scanMatchNodeSet = new HashSet<>();

    public ProjectDescriptor() {

    }

    /**
     * Only sigWithFilesMap is checked. The collections are stored as given, so later adds and path
     * counts write into the caller's objects.
     */
    @JsonCreator
    public ProjectDescriptor(@NotNull @JsonProperty("projectId") final UUID projectId, @NotNull @JsonProperty("releaseSet") final Set<UUID> releaseSet,
            @NotNull @JsonProperty("pathComponentHashCount") final Map<String, Integer> pathComponentHashCount, @NotNull @JsonProperty("sigWithFilesMap") final Map<String, SigWithFilePathData> sigWithFilesMap) {
        Preconditions.checkNotNull(sigWithFilesMap);

        this.projectId = projectId;
        this.releaseSet = releaseSet;
        this.pathComponentHashCount = pathComponentHashCount;
        this.sigWithFilesMap = sigWithFilesMap;
    }

    public UUID getProjectId() {
        return projectId;
    }

    public Map<String, SigWithFilePathData> getSigWithFilesMap() {
        return sigWithFilesMap;
    }

    public SigWithFilePathData getSigWithFilePathData(final SignaturePair signature) {
        Preconditions.checkNotNull(signature);

        return sigWithFilesMap.get(signature.toEncodedPair());
    }

    public boolean contains(final SignaturePair signature) {
        Preconditions.checkNotNull(signature);

        return sigWithFilesMap.containsKey(signature.toEncodedPair());
    }

    /**
     * The first call for a signature records its release and version count and creates its entry.
     * Repeat calls only add the path and node id, so a higher versionCount on a repeat never
     * raises the maximum. For new signatures with counts 3, 7 and 5, the calls return 3, 7 and 7.
     */
    public long addSignatureData(final SignaturePair signature, final long versionCount, final UUID releaseId, final String path, final Long scanMatchNodeId) {
        Preconditions.checkNotNull(signature);

        if (!contains(signature)) {
            if (versionCount > maxVersionCount) {
                maxVersionCount = versionCount;
            }
            releaseSet.add(releaseId);
            sigWithFilesMap.put(signature.toEncodedPair(), new SigWithFilePathData(signature, releaseId, versionCount));
        }
        // The node id is recorded even when the signature was already present.
        scanMatchNodeSet.add(scanMatchNodeId);

        sigWithFilesMap.get(signature.toEncodedPair()).addFilePath(path);

        return maxVersionCount;
    }

    public int getSigCount() {
        return sigWithFilesMap.size();
    }

    /**
     * More distinct releases may be seen than any reported version count. For example, a max count
     * of 2 with 5 releases gives 5.
     */
    public long getMaxVersionCount() {

        return Math.max(releaseSet.size(), maxVersionCount);
    }

    /**
     * Adds each path component signature's occurrences across all entries onto the existing
     * counts. Running it again adds the same amounts a second time.
     */
    public void doPathComponentHashes() {
        for (final SigWithFilePathData sigWithFilePathData : sigWithFilesMap.values()) {
            for (final String pathComponentSig : sigWithFilePathData.getFilePathComponentSigSet()) {
                if (pathComponentHashCount.get(pathComponentSig) == null) {
                    pathComponentHashCount.put(pathComponentSig, 1);
                } else {
                    final int newVal = pathComponentHashCount.get(pathComponentSig) + 1;
                    pathComponentHashCount.put(pathComponentSig, newVal);
                }
            }
        }
    }

    /**
     * Decodes every key back into a pair to filter by type, and returns only the signature values.
     */
    public Set<String> getHashes(final SignatureType sigType) {
        final Set<String> retVal = new HashSet<>();
        for (final String sig : sigWithFilesMap.keySet()) {
            final SignaturePair thisSig = new SignaturePair(sig);
            if (thisSig.getSignatureType().equals(sigType)) {
                retVal.add(thisSig.getSignatureValue());
            }
        }
        return retVal;
    }

    /**
     * Returns the union of file paths from all entries of the given type.
     */
    public Set<String> getPathComponents(final SignatureType sigType) {
        final Set<String> retVal = new HashSet<>();
        for (final Map.Entry<String, SigWithFilePathData> thisEntry : sigWithFilesMap.entrySet()) {
            final SignaturePair thisSig = new SignaturePair(thisEntry.getKey());
            if (thisSig.getSignatureType().equals(sigType)) {
                final SigWithFilePathData sigWithFilePathData = thisEntry.getValue();
                retVal.addAll(sigWithFilePathData.getFilePathSet());
            }
        }
        return retVal;
    }

    public Set<UUID> getReleaseSet() {
        return releaseSet;
    }

    public void setReleaseSet(final Set<UUID> releaseSet) {
        this.releaseSet = releaseSet;
    }

    public Map<String, Integer> getPathComponentHashCount() {
        return pathComponentHashCount;
    }

    public void setPathComponentHashCount(final Map<String, Integer> pathComponentHashCount) {
        this.pathComponentHashCount = pathComponentHashCount;
    }

    public void setProjectId(final UUID projectId) {
        this.projectId = projectId;
    }

    public void setMaxVersionCount(final long maxVersionCount) {
        this.maxVersionCount = maxVersionCount;
    }

    public void setSigWithFilesMap(final Map<String, SigWithFilePathData> sigWithFilesMap) {
        this.sigWithFilesMap = sigWithFilesMap;
    }

    public Set<Long> getScanMatchNodeSet() {
        return scanMatchNodeSet;
    }

    @Override
    public String toString() {
        final com.google.common.base.Objects.ToStringHelper retVal = Objects.toStringHelper(this).omitNullValues().add("projectId", projectId).add("maxVersionCount", maxVersionCount)
                .add("releaseSet", releaseSet).add("pathComponentHashCount", pathComponentHashCount);

        for (final Map.Entry<String, SigWithFilePathData> entrySet : sigWithFilesMap
                .entrySet()) {
            retVal.add(entrySet.getKey(), entrySet.getValue().toString());
        }
        return retVal.toString();
    }

}
