/*
 * Pairs one signature type with the list of nodes that matched best for it; the constructor throws
 * NullPointerException through Preconditions if either is null, and it takes an ImmutableList, so
 * the held list cannot be changed through this holder.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MatchHolder {

    private final SignatureType signatureType;
    private final List<NodeInfo> bestMatchedNodes;

    public MatchHolder(
        @JsonProperty("signatureType") SignatureType signatureType,
        @JsonProperty("bestMatchedNodes") ImmutableList<NodeInfo> bestMatchedNodes) {
        Preconditions.checkNotNull(signatureType);
        Preconditions.checkNotNull(bestMatchedNodes);
        this.signatureType = signatureType;
        this.bestMatchedNodes = bestMatchedNodes;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

    public List<NodeInfo> getBestMatchedNodes() {
        return bestMatchedNodes;
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper =
            MoreObjects.toStringHelper(this).omitNullValues();
        // Every node is appended under the same label ahead of the summary fields; with two nodes
        // the output reads Node: =..., Node: =..., signatureType=..., matchCount=2.
        for (NodeInfo ni : bestMatchedNodes) {
            stringHelper.add("Node: ", ni);
        }

        return stringHelper
            .add("signatureType", signatureType)
            .add("matchCount", bestMatchedNodes.size())
            .toString();
    }
}
