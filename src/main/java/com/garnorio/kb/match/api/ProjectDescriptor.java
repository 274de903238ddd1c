/*
 * Gathers, for one project, every signature that matched during a scan. Each encoded signature
 * pair maps to a SigWithFilePathData holding the release and version count first seen with it,
 * plus the file paths where it occurred. addSignatureData fills this map together with the release
 * set, a running maximum version count and, per signature value, the ids of matching scan nodes.
 * doPathComponentHashes then tallies path-component signatures across all entries, and the query
 * methods decode the keys back into SignaturePair to filter by type.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.NotNull;

public class ProjectDescriptor {

    private UUID projectId;
    private long maxVersionCount;
    private Set<UUID> releaseSet;
    private Map<String, Integer> pathComponentHashCount;
    /**
     * Initialized at declaration, so both constructors get it; it is keyed by the SignaturePair
     * object itself rather than its encoded text.
     */
    private Map<SignaturePair, Set<Long>> overFlowMap = new HashMap<>();
    private Map<String, SigWithFilePathData> sigWithFilesMap;
    private Map<String, Set<Long>> scanMatchNodeSet;

    public ProjectDescriptor() {
        maxVersionCount = 0;
        releaseSet = new HashSet<>();
        pathComponentHashCount = new HashMap<>();
        sigWithFilesMap = new HashMap<>();
        scanMatchNodeSet = new HashMap<>();
    }

    /**
     * Only sigWithFilesMap is checked for null. maxVersionCount is not a property here and starts
     * at zero, which getMaxVersionCount offsets by falling back to the release set size.
     */
    @JsonCreator
    public ProjectDescriptor(
        @NotNull @JsonProperty("projectId") UUID projectId,
        @NotNull @JsonProperty("releaseSet") Set<UUID> releaseSet,
        @NotNull @JsonProperty("pathComponentHashCount") Map<String, Integer> pathComponentHashCount,
        @NotNull @JsonProperty("sigWithFilesMap") Map<String, SigWithFilePathData> sigWithFilesMap,
        @NotNull @JsonProperty("scanMatchNodeSet") Map<String, Set<Long>> scanMatchNodeSet) {
        Preconditions.checkNotNull(sigWithFilesMap);
        this.projectId = projectId;
        this.releaseSet = releaseSet;
        this.pathComponentHashCount = pathComponentHashCount;
        this.sigWithFilesMap = sigWithFilesMap;
        this.scanMatchNodeSet = scanMatchNodeSet;
    }

    public UUID getProjectId() {
        return projectId;
    }

    public Map<String, SigWithFilePathData> getSigWithFilesMap() {
        return sigWithFilesMap;
    }

    public SigWithFilePathData getSigWithFilePathData(SignaturePair signature) {
        Preconditions.checkNotNull(signature);
        return sigWithFilesMap.get(signature.toEncodedPair());
    }

    public boolean contains(SignaturePair signature) {
        Preconditions.checkNotNull(signature);
        return sigWithFilesMap.containsKey(signature.toEncodedPair());
    }

    /**
     * Returns true when the node id is new for that signature and false when it was already
     * recorded.
     */
    public boolean addToOverflowMap(SignaturePair sig, Long nodeId) {
        if (!overFlowMap.containsKey(sig)) {
            overFlowMap.put(sig, new HashSet<Long>());
        }
        return overFlowMap.get(sig).add(nodeId);
    }

    /**
     * Release and version count are recorded only the first time a signature is seen; later calls
     * for the same signature add just the path and scan node id. The return is the running maximum
     * field, not getMaxVersionCount: new signatures with counts 3 then 5 return 3 then 5, and
     * repeating the first signature with 9 still returns 5.
     */
    public long addSignatureData(SignaturePair signature, long versionCount, UUID releaseId, String path, Long scanMatchNodeId) {
        Preconditions.checkNotNull(signature);
        if (!contains(signature)) {
            if (versionCount > maxVersionCount) {
                maxVersionCount = versionCount;
            }
            releaseSet.add(releaseId);
            sigWithFilesMap.put(signature.toEncodedPair(), new SigWithFilePathData(signature, releaseId, versionCount));
        }
        // Scan nodes are grouped by signature value alone, so the same value under two signature
        // types shares one set.
        if (!scanMatchNodeSet.containsKey(signature.getSignatureValue())) {
            scanMatchNodeSet.put(signature.getSignatureValue(), new HashSet<Long>());
        }
        scanMatchNodeSet.get(signature.getSignatureValue()).add(scanMatchNodeId);
        //Add path after ensuring signature exists in map.
        sigWithFilesMap.get(signature.toEncodedPair()).addFilePath(path);

        return maxVersionCount;
    }

    public int getSigCount() {
        return sigWithFilesMap.size();
    }

    /**
     * A deserialized descriptor with four releases and maxVersionCount 0 reports 4.
     */
    public long getMaxVersionCount() {
        //besides having a field recording this value, check release set size in case it is larger.
        return Math.max(releaseSet.size(), maxVersionCount);
    }

    /**
     * Adds to whatever counts the map already holds, so calling it twice counts each component
     * twice; two signatures whose component sets both hold x leave x at 2. Signatures added after
     * the call are not counted until it runs again.
     */
    public void doPathComponentHashes() {
        for (SigWithFilePathData sigWithFilePathData : sigWithFilesMap.values()) {
            for (String pathComponentSig : sigWithFilePathData.getFilePathComponentSigSet()) {
                if (pathComponentHashCount.get(pathComponentSig) == null) {
                    pathComponentHashCount.put(pathComponentSig, 1);
                } else {
                    int newVal = pathComponentHashCount.get(pathComponentSig) + 1;
                    pathComponentHashCount.put(pathComponentSig, newVal);
                }
            }
        }
    }

    /**
     * Each key is rebuilt as a SignaturePair to read its type and value, so keys must stay in the
     * encoded form that toEncodedPair produces.
     */
    public Set<String> getHashes(SignatureType sigType) {
        Set<String> retVal = new HashSet<>();
        for (String sig : sigWithFilesMap.keySet()) {
            SignaturePair thisSig = new SignaturePair(sig);
            if (thisSig.getSignatureType().equals(sigType)) {
                retVal.add(thisSig.getSignatureValue());
            }
        }
        return retVal;
    }

    /**
     * Returns the union of the file paths of all signatures of the given type, not component
     * signatures.
     */
    public Set<String> getPathComponents(SignatureType sigType) {
        Set<String> retVal = new HashSet<>();
        for (Map.Entry<String, SigWithFilePathData> thisEntry : sigWithFilesMap.entrySet()) {
            SignaturePair thisSig = new SignaturePair(thisEntry.getKey());
            if (thisSig.getSignatureType().equals(sigType)) {
                SigWithFilePathData sigWithFilePathData = thisEntry.getValue();
                retVal.addAll(sigWithFilePathData.getFilePathSet());
            }
        }
        return retVal;
    }

    /**
     * The same union taken over every signature type.
     */
    public Set<String> getPathComponents() {
        Set<String> retVal = new HashSet<>();
        for (Map.Entry<String, SigWithFilePathData> thisEntry : sigWithFilesMap.entrySet()) {
            SigWithFilePathData sigWithFilePathData = thisEntry.getValue();
            retVal.addAll(sigWithFilePathData.getFilePathSet());
        }
        return retVal;
    }

    public Set<UUID> getReleaseSet() {
        return releaseSet;
    }

    public void setReleaseSet(Set<UUID> releaseSet) {
        this.releaseSet = releaseSet;
    }

    public Map<String, Integer> getPathComponentHashCount() {
        return pathComponentHashCount;
    }

    public void setPathComponentHashCount(Map<String, Integer> pathComponentHashCount) {
        this.pathComponentHashCount = pathComponentHashCount;
    }

    public void setProjectId(UUID projectId) {
        this.projectId = projectId;
    }

    public void setMaxVersionCount(long maxVersionCount) {
        this.maxVersionCount = maxVersionCount;
    }

    public void setSigWithFilesMap(Map<String, SigWithFilePathData> sigWithFilesMap) {
        this.sigWithFilesMap = sigWithFilesMap;
    }

    public Map<String, Set<Long>> getScanMatchNodeSet() {
        return scanMatchNodeSet;
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper retVal =
                MoreObjects.toStringHelper(this).omitNullValues().add("projectId", projectId)
                        .add("maxVersionCount", maxVersionCount)
                        .add("releaseSet", releaseSet).add("pathComponentHashCount", pathComponentHashCount);
        // Each signature entry is printed under its encoded key.
        for (Map.Entry<String, SigWithFilePathData> entry : sigWithFilesMap.entrySet()) {
            retVal.add(entry.getKey(), entry.getValue().toString());
        }
        return retVal.toString();
    }
}
