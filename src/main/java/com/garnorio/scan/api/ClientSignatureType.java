package com.garnorio.scan.api;

/**
 * Signatures the client computes for a file node.
 */
public enum ClientSignatureType {
    FILE_MD5,
    FILE_SHA1,
    /**
     * SHA-1 of the file's printable ASCII characters only.
     */
    FILE_CLEAN_SHA1
}
