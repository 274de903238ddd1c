/*
 * Hashes an asset's whole content with one fixed Guava hash function; each constant is its own key
 * and handler. apply reads every byte from the content supplier, returns null when no supplier is
 * given, and wraps read failures in AssetHandlingException.
 */
package com.garnorio.scan.handlers;

import com.garnorio.scan.AssetHandler;
import com.garnorio.scan.AssetHandlingException;
import com.garnorio.scan.AssetMetadata;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.InputSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * Computes a hash of the asset content using one of Guava's hash functions.
 *
 */
public final class HashingHandler implements AssetHandler.Key<HashCode>, AssetHandler<HashCode> {
    public static final HashingHandler SHA_1 = new HashingHandler("SHA-1", Hashing.sha1());

    public static final HashingHandler SHA_256 = new HashingHandler("SHA-256", Hashing.sha256());

    public static final HashingHandler SHA_512 = new HashingHandler("SHA-512", Hashing.sha512());

    /**
     * The MurmurHash3 variants are not cryptographic; the 32-bit one yields a 4-byte HashCode, the
     * 128-bit one 16 bytes.
     */
    public static final HashingHandler MURMUR3_32 = new HashingHandler("MurmurHash3-32", Hashing.murmur3_32());

    public static final HashingHandler MURMUR3_128 = new HashingHandler("MurmurHash3-128", Hashing.murmur3_128());

    /**
     * The name is the key identity: equals and hashCode use only it, so two handlers with the same
     * name count as the same key whatever their function.
     */
    private final String name;

    private final HashFunction hashFunction;

    private HashingHandler(String name, HashFunction hashFunction) {
        this.name = name;
        this.hashFunction = hashFunction;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public HashCode apply(Path path, AssetMetadata metadata, InputSupplier<? extends InputStream> content)
            throws AssetHandlingException {
        // A null supplier gives a null hash rather than the hash of empty input.
        if (content != null) {
            try {
                return ByteStreams.hash(content, hashFunction);
            } catch (IOException e) {
                throw new AssetHandlingException("failed to generate hash", e);
            }
        } else {
            return null;
        }
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof HashingHandler) && name.equals(((HashingHandler) obj).name);
    }

    @Override
    public String toString() {
        return name;
    }
}
