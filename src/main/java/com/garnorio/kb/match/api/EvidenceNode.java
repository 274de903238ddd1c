package com.garnorio.kb.match.api;

/**
 * One matched node's evidence, as VersionSigEvidence copies a subset of it.
 */
public interface EvidenceNode {

    long getSize();

    Integer getFileCount();

    Integer getDirectoryCount();

    SignatureType getSignatureType();

    String getSignatureValue();

    String[] getPathScraps();
}
