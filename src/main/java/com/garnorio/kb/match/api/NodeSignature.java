/*
 * Carries a node's id as a string, the hash for each signature type, and optional deep directory
 * and file counts. Identity rests on the node id alone: equals and hashCode ignore the signatures
 * and counts, so two signatures for the same node collapse to one entry in a set. The NotNull
 * markers are validation annotations, and this constructor does not check them itself.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.util.Map;

import javax.validation.constraints.NotNull;

public class NodeSignature {

    private final String nodeId;
    private final Map<SignatureType, String> signatures;
    private final Integer deepDirectoryCount;
    private final Integer deepFileCount;

    public NodeSignature(
        @NotNull @JsonProperty("nodeId") String nodeId,
        @NotNull @JsonProperty("signatures") Map<SignatureType, String> signatures,
        @JsonProperty("deepDirectoryCount") Integer deepDirectoryCount,
        @JsonProperty("deepFileCount") Integer deepFileCount) {
        this.nodeId = nodeId;
        this.signatures = signatures;
        this.deepDirectoryCount = deepDirectoryCount;
        this.deepFileCount = deepFileCount;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Map<SignatureType, String> getSignatures() {
        return signatures;
    }

    /**
     * Returns absent when the map has no entry for the type; the map itself must be non-null for
     * the lookup to run.
     */
    public Optional<String> getSignatureHash(@NotNull SignatureType signatureType) {
        return Optional.fromNullable(signatures.get(signatureType));
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NodeSignature)) {
            return false;
        }
        return isSimilarTo((NodeSignature) o);
    }

    public Integer getDeepDirectoryCount() {
        return deepDirectoryCount;
    }

    public Integer getDeepFileCount() {
        return deepFileCount;
    }

    private boolean isSimilarTo(NodeSignature o) {
        return this.nodeId.equals(o.getNodeId());
    }

    @Override
    public int hashCode() {
        return getNodeId().hashCode();
    }

    @Override
    public String toString() {
        // Null counts are swapped for the text null, so omitNullValues keeps those fields in the
        // output instead of dropping them.
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("nodeId", nodeId)
                .add("signatures", signatures)
                .add("deepDirectoryCount", deepDirectoryCount == null ? "null" :deepDirectoryCount)
                .add("deepFileCount", deepFileCount == null ? "null" : deepFileCount)
                .toString();
    }
}
