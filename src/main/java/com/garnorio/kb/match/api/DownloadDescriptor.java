/*
 * Holds one download release as read from JSON: its UUID, forge id, name and type id, a deep SHA-1
 * count, and a map from signature-type text to the set of signature values it carries. The two
 * static finders walk a caller's list in order and return the first descriptor whose map holds the
 * given value under the given type. The second finder also requires a matching release UUID. Both
 * return absent when nothing matches, including on an empty list, and equality, hashing and
 * toString cover all six fields.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class DownloadDescriptor {

	private final UUID downloadReleaseUuid;
	private final String forgeId;
	private final String forgeName;
	private final int forgeTypeId;
	private final long deepSha1Count;
	/**
	 * Keys are the text a SignatureType gives from toString, because hasSignature looks entries up
	 * that way; the map may be null, which hasSignature treats as holding no signatures.
	 */
	private final Map<String, Set<String>> signatureMap;

	@JsonCreator
	public DownloadDescriptor(@JsonProperty("downloadReleaseUuid") UUID downloadReleaseUuid, @JsonProperty("forgeId") String forgeId,
			@JsonProperty("forgeName") String forgeName, @JsonProperty("forgeTypeId") int forgeTypeId, @JsonProperty("deepSha1Count") long deepSha1Count,
			@JsonProperty("signatureMap") Map<String, Set<String>> sigMap) {
		this.downloadReleaseUuid = downloadReleaseUuid;
		this.forgeId = forgeId;
		this.forgeName = forgeName;
		this.forgeTypeId = forgeTypeId;
		this.deepSha1Count = deepSha1Count;
		this.signatureMap = sigMap;
	}

	public static Optional<DownloadDescriptor> findBySignature(List<DownloadDescriptor> descriptorList, SignatureType signatureType,
			String signatureValue) {
		for (DownloadDescriptor descriptor : descriptorList) {
			if (descriptor.hasSignature(signatureType, signatureValue)) {
				return Optional.of(descriptor);
			}
		}
		return Optional.absent();
	}

	public static Optional<DownloadDescriptor> findBySignatureAndDownloadRelease(List<DownloadDescriptor> descriptorList,
			SignatureType signatureType, String signatureValue, UUID downloadReleaseId) {
		for (DownloadDescriptor descriptor : descriptorList) {
			// The signature test runs first, so the release UUID is only compared for descriptors
			// that already carry the value; two descriptors with the same hash but different
			// releases are told apart here, and only the one with the requested release is
			// returned.
			if (descriptor.hasSignature(signatureType, signatureValue) && descriptor.getDownloadReleaseUuid().equals(downloadReleaseId)) {
				return Optional.of(descriptor);
			}
		}
		return Optional.absent();
	}

	private boolean hasSignature(SignatureType signatureType, String signatureValue) {
		if (signatureMap == null) {
			return false;
		}
		// A set stored under any other spelling of the type name is not found, so the lookup
		// yields null and the method answers false.
		Set<String> signatureSet = signatureMap.get(signatureType.toString());
		if (signatureSet == null) {
			return false;
		}
		return signatureSet.contains(signatureValue);
	}

	public UUID getDownloadReleaseUuid() {
		return downloadReleaseUuid;
	}

	public String getForgeId() {
		return forgeId;
	}

	public String getForgeName() {
		return forgeName;
	}

	public int getForgeTypeId() {
		return forgeTypeId;
	}

	public long getDeepSha1Count() {
		return deepSha1Count;
	}

	public Map<String, Set<String>> getSignatureMap() {
		return signatureMap;
	}

	@Override
	public int hashCode() {
		return Objects.hash(downloadReleaseUuid, forgeId, forgeName, forgeTypeId, deepSha1Count, signatureMap);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof DownloadDescriptor) {
			DownloadDescriptor that = (DownloadDescriptor) other;
			// Objects.equals boxes the int and long fields, so they still compare by value.
			return Objects.equals(this.downloadReleaseUuid, that.downloadReleaseUuid)
					&& Objects.equals(this.forgeId, that.forgeId)
					&& Objects.equals(this.forgeName, that.forgeName)
					&& Objects.equals(this.forgeTypeId, that.forgeTypeId)
					&& Objects.equals(this.deepSha1Count, that.deepSha1Count)
					&& Objects.equals(this.signatureMap, that.signatureMap);

		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("downloadReleaseUuid=").append(downloadReleaseUuid)
				.append(", forgeId=").append(forgeId)
				.append(", forgeName=").append(forgeName)
				.append(", forgeTypeId=").append(forgeTypeId)
				.append(", deepSha1Count=").append(deepSha1Count)
				.append(", signatureMap=").append(signatureMap);
		return builder.toString();
	}

}
