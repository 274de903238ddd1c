/*
 * Exercises the match API value types: subset checks, merging, weighting, lookup and JSON output
 * of VersionSigEvidence; how ProjectDescriptor accumulates signature data; DownloadDescriptor
 * equality; and SignaturePair ordering. Every evidence object comes from one helper that fixes all
 * arguments except the project, version, deep file count, rank and path match.
 */
package com.garnorio.kb.match.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garnorio.core.json.JsonUtil;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

public class MatchValuesTest {

    /**
     * Shared by most evidence objects, so they count as one project unless a different UUID is
     * passed.
     */
    private static final UUID PROJECT = UUID.randomUUID();

    private static VersionSigEvidence evidence(UUID project, String version, long deepFiles, double rank, String pathMatch) {
        // Starts with an empty, mutable signature map and fresh random ids, and the version string
        // is passed twice.
        return new VersionSigEvidence(new HashMap<String, Set<String>>(), 0L, 0L, deepFiles, 0L, 0L, 0L, 0L, rank,
                UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), project, version, version, pathMatch, "p");
    }

    @Test
    public void subsetNeedsSameProjectAndEveryValue() {
        VersionSigEvidence small = evidence(PROJECT, "1.0", 0, 0, "");
        VersionSigEvidence big = evidence(PROJECT, "2.0", 0, 0, "");
        // Two evidences with no signatures count as subsets even when their versions differ.
        assertTrue(small.isSubsetOf(big));
        small.addSigs(SignatureType.MATCH_SHA1, ImmutableSet.of("a"));
        // A value present only in small breaks the subset; once big holds a superset of that
        // type's values the subset holds again, but not in reverse.
        assertFalse(small.isSubsetOf(big));
        big.addSigs(SignatureType.MATCH_SHA1, ImmutableSet.of("a", "b"));
        assertTrue(small.isSubsetOf(big));
        assertFalse(big.isSubsetOf(small));
        // A different project fails the check even when neither side has signatures.
        assertFalse(small.isSubsetOf(evidence(UUID.randomUUID(), "1.0", 0, 0, "")));
    }

    @Test
    public void mergeOnlyJoinsTheSameVersionIntoOwnSets() {
        VersionSigEvidence mine = evidence(PROJECT, "1.0", 0, 0, "");
        VersionSigEvidence other = evidence(PROJECT, "1.0", 0, 0, "");
        other.addSigs(SignatureType.MATCH_CLEAN_SHA1, ImmutableSet.of("c"));
        mine.mergeSignatures(other);
        // Adding to mine after the merge must not show up in other, so the merged values go into
        // mine's own set rather than sharing other's.
        mine.addSigs(SignatureType.MATCH_CLEAN_SHA1, ImmutableSet.of("d"));
        assertEquals(ImmutableSet.of("c", "d"), mine.getSigMap().get("MATCH_CLEAN_SHA1"));
        assertEquals(ImmutableSet.of("c"), other.getSigMap().get("MATCH_CLEAN_SHA1"));
        VersionSigEvidence otherVersion = evidence(PROJECT, "2.0", 0, 0, "");
        otherVersion.addSigs(SignatureType.MATCH_SHA1, ImmutableSet.of("x"));
        // Evidence for version 2.0 is ignored by the merge, so its MATCH_SHA1 value never reaches
        // mine.
        mine.mergeSignatures(otherVersion);
        assertFalse(mine.containsSignature(SignatureType.MATCH_SHA1, "x"));
    }

    @Test
    public void strongestEvidenceSortsFirst() {
        VersionSigEvidence deep = evidence(PROJECT, "1.0", 4, 1.0, "abcdef");
        deep.addSigs(SignatureType.DEEP_WITH_SIZE, ImmutableSet.of("s1", "s2"));
        // Expects 1440 for a deep file count of 4, two DEEP_WITH_SIZE values and a six-character
        // path match, compared with 1 for one MATCH_SHA1 value and no deep files.
        assertEquals(4 * 30 * 2 * 6, deep.getSigTypeWeight());
        VersionSigEvidence sha1 = evidence(PROJECT, "2.0", 0, 1.0, "");
        sha1.addSigs(SignatureType.MATCH_SHA1, ImmutableSet.of("s1"));
        assertEquals(1, sha1.getSigTypeWeight());
        List<VersionSigEvidence> list = Lists.newArrayList(sha1, deep);
        // sha1 also holds s1, but under MATCH_SHA1, so the lookup must match the type and the
        // value together.
        assertEquals(deep, VersionSigEvidence.findBySignature(list, SignatureType.DEEP_WITH_SIZE, "s1").get());
        assertEquals(Lists.newArrayList(deep), VersionSigEvidence.findAllBySignature(list, SignatureType.DEEP_WITH_SIZE, "s1"));
        // The string form "TYPE:value" is parsed into the same kind of pair, and for equal values
        // the DEEP_WITH_SIZE pair orders first.
        assertTrue(new SignaturePair(SignatureType.DEEP_WITH_SIZE, "v").compareTo(new SignaturePair("MATCH_SHA1:v")) < 0);
    }

    @Test
    public void addSignatureDataKeepsTheFirstCountAndAllNodes() {
        ProjectDescriptor descriptor = new ProjectDescriptor();
        Map<String, SigWithFilePathData> sigs = new HashMap<>();
        descriptor.setSigWithFilesMap(sigs);
        SignaturePair first = new SignaturePair("MATCH_SHA1:aaa");
        UUID release = UUID.randomUUID();
        // The calls return 3, then 5, then 5: repeating the first pair with count 9 does not push
        // the result past 5, which also ends up as getMaxVersionCount.
        assertEquals(3, descriptor.addSignatureData(first, 3, release, "/a", 1L));
        assertEquals(5, descriptor.addSignatureData(new SignaturePair(SignatureType.MATCH_CLEAN_SHA1, "aaa"), 5, UUID.randomUUID(), "/b", 2L));
        assertEquals(5, descriptor.addSignatureData(first, 9, release, "/c", 3L));
        // Two distinct pairs; repeating the first pair does not add to the count.
        assertEquals(2, descriptor.getSigCount());
        // Node ids from all three calls are gathered under the bare hash "aaa", whichever
        // signature type they came with.
        assertEquals(ImmutableSet.of(1L, 2L, 3L), descriptor.getScanMatchNodeSet().get("aaa"));
        // Hashes come back without their type prefix.
        assertEquals(ImmutableSet.of("aaa"), descriptor.getHashes(SignatureType.MATCH_SHA1));
        assertEquals(5, descriptor.getMaxVersionCount());
    }

    @Test
    public void descriptorsWithOtherSignaturesDiffer() {
        UUID release = UUID.randomUUID();
        DownloadDescriptor one = new DownloadDescriptor(release, "f", "n", 1, 2L, ImmutableMap.<String, Set<String>>of("MATCH_SHA1", ImmutableSet.of("a")));
        DownloadDescriptor same = new DownloadDescriptor(release, "f", "n", 1, 2L, ImmutableMap.<String, Set<String>>of("MATCH_SHA1", ImmutableSet.of("a")));
        DownloadDescriptor other = new DownloadDescriptor(release, "f", "n", 1, 2L, ImmutableMap.<String, Set<String>>of("MATCH_SHA1", ImmutableSet.of("b")));
        // Descriptors built from equal arguments must be equal and share a hash code, while a
        // different signature set alone makes them unequal.
        assertTrue(one.equals(same));
        assertEquals(one.hashCode(), same.hashCode());
        assertFalse(one.equals(other));
    }

    @Test
    public void emptyDescriptorTakesSignatures() {
        ProjectDescriptor descriptor = new ProjectDescriptor();
        // Signature data is accepted even though setSigWithFilesMap was never called.
        assertEquals(4, descriptor.addSignatureData(new SignaturePair("MATCH_SHA1:aaa"), 4, UUID.randomUUID(), "/a", 1L));
        assertEquals(1, descriptor.getSigCount());
        // toString shows the pair in its "TYPE:value" form.
        assertTrue(descriptor.toString().contains("MATCH_SHA1:aaa"));
    }

    @Test
    public void linkedEvidenceWritesAsJson() throws Exception {
        ObjectMapper json = JsonUtil.configuredObjectMapper();
        VersionSigEvidence parent = evidence(PROJECT, "1.0", 0, 0, "");
        VersionSigEvidence child = evidence(PROJECT, "2.0", 0, 0, "");
        child.setParent(parent);
        // After setParent, the parent's JSON holds the child's version 2.0.
        assertTrue(json.writeValueAsString(parent).contains("\"version\":\"2.0\""));
        JsonNode written = json.readTree(json.writeValueAsString(child)).get("parent");
        assertEquals("1.0", written.get("version").asText());
        // The child's nested parent carries version 1.0 but no bomChildren field.
        assertNull(written.get("bomChildren"));
    }
}
