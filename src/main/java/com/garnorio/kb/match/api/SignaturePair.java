/*
 * Holds one signature as a type plus a value. It is built from the two parts directly, through
 * Jackson, or through the valueOf factory, which returns null, or it is decoded from the
 * "TYPE:value" text that toEncodedPair writes. Equality and hashing use both parts, while ordering
 * looks only at the type's priority.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Pair of signature type, signature value for within a file.
 */
public class SignaturePair implements Comparable<SignaturePair> {

    /**
     * Type of signature encoded in this string
     */
    @NotNull
    private final SignatureType signatureType;

    /**
     * Kept as given. Neither constructor checks it for null or blank; only valueOf requires a
     * non-blank value.
     */
    private final String signatureValue;

    /**
     * Jackson deserialization constructor
     *
     * @param signatureType
     * @param signatureValue
     */
    @JsonCreator
    public SignaturePair(@JsonProperty("signatureType") final SignatureType signatureType,
                         @JsonProperty("signatureValue") final String signatureValue) {
        this.signatureType = signatureType;
        this.signatureValue = signatureValue;
    }

    /**
     * Expects the "TYPE:value" form written by toEncodedPair, and the type part goes through
     * SignatureType.valueOf. Text without a colon makes the [1] index throw
     * ArrayIndexOutOfBoundsException.
     */
    public SignaturePair(final String encodedPair) {
        // decode the string pair into parts
        this.signatureType = SignatureType.valueOf(encodedPair.split(":")[0]);
        // Only the text between the first and second colon becomes the value, so "A:b:c" yields
        // "b". A value survives toEncodedPair and back only when it contains no colon.
        this.signatureValue = encodedPair.split(":")[1];
    }

    /**
     * @return the signatureType
     */
    public SignatureType getSignatureType() {
        return this.signatureType;
    }

    /**
     * @return the signatureValue
     */
    public String getSignatureValue() {
        return this.signatureValue;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.signatureType,
                this.signatureValue);
    }

    @Override
    public boolean equals(final Object otherObject) {
        if (this == otherObject) {
            return true;
        }

        // Requires the exact same class rather than using instanceof, so a subclass instance never
        // equals a plain SignaturePair.
        if ((null == otherObject) || (this.getClass() != otherObject.getClass())) {
            return false;
        }

        final SignaturePair otherSignaturePair = (SignaturePair) otherObject;

        return (Objects.equal(this.signatureType,
                otherSignaturePair.getSignatureType()))
                && (Objects.equal(this.signatureValue,
                        otherSignaturePair.getSignatureValue()));
    }

    public String toEncodedPair() {
        return this.signatureType + ":" + this.signatureValue;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("signatureType", this.signatureType)
                .add("signatureValue", this.signatureValue)
                .toString();
    }

    @Override
    public int compareTo(final SignaturePair otherSignaturePair) {
        final SignatureType otherSignatureType = otherSignaturePair.getSignatureType();
        // Compares types only, so two pairs of the same type compare as 0 whatever their values,
        // even when equals returns false.
        return this.signatureType.comparePriority(otherSignatureType);
    }

    /**
     * Returns null instead of throwing when the type is null or the value is null, empty or
     * whitespace, so callers must check the result.
     */
    public static SignaturePair valueOf(final SignatureType sourceSignatureType, final String sourceSignatureValue) {
        // the type must be non-null and the value non-blank
        if (sourceSignatureType != null && StringUtils.isNotBlank(sourceSignatureValue)) {
            return new SignaturePair(sourceSignatureType, sourceSignatureValue);
        } else {
            return null;
        }

    }
}
