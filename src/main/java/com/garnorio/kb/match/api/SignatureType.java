package com.garnorio.kb.match.api;

/**
 * The kinds of signature a node can be matched by, strongest first (the order getSigTypeWeight
 * checks them in). Maps and evidence are keyed by the constant's name.
 */
public enum SignatureType {
    DEEP_WITH_SIZE, DEEP_NO_SIZE, STRUCTURE_ONLY, MATCH_CLEAN_SHA1, MATCH_SHA1;

    /**
     * Negative when this type has the higher priority, so ascending order puts the strongest first.
     */
    public int comparePriority(final SignatureType other) {
        return Integer.compare(ordinal(), other.ordinal());
    }
}
