/*
 * Collects the evidence that points at one project version: a map from signature-type name to
 * matched signature values, with size and file counts, a rank, matched path fragments and download
 * descriptors. Instances are built from JSON, from explicit values, or by copying identity fields
 * from another instance while rebuilding counts and signatures from a chosen set of evidence
 * nodes. getSigTypeWeight turns the map, counts and path match into a score, and compareTo sorts
 * by it so findAllBySignature returns the strongest entry first. Instances also form a BOM tree
 * through setParent, and equality rests only on project UUID and version.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class VersionSigEvidence implements Comparable<VersionSigEvidence> {

    /**
     * Keys are SignatureType.toString() values, not the types themselves, so every lookup converts
     * the type first. Each value set holds the signature values of that type.
     */
    private final Map<String, Set<String>> sigMap;
    /**
     * The copying constructor sets this to the number of evidence nodes, and setSigCount can
     * replace it afterwards.
     */
    private Long sigCount;
    /**
     * Compared in compareTo and, when above zero, raises the deep-signature multipliers in
     * getSigTypeWeight; it must be non-null for both.
     */
    private final Double totalRank;
    private final UUID releaseId;
    private UUID downloadReleaseId;
    private final UUID projectUuid;

    private final String version;
    private final String projectName;
    /**
     * Concatenated path fragments. A non-empty value multiplies the signature weight by its
     * length.
     */
    private final String pathMatch;

    /**
     * Last tie-breaker in compareTo, so it must be non-null whenever weights and ranks tie.
     */
    private final UUID channelReleaseId;
    private final String channelVersion;

    /**
     * The parent of this evidence. Setting it also registers this evidence
     * among the parent's BOM children.
     */
    private VersionSigEvidence parent;

    private Long deepSize;
    private Long deepFileCount;
    private Long deepDirCount;
    private Long downloadDeepFileCount;
    private Long downloadDeepSha1Count;

    /**
     * The number of SHA-1s matched against this version, used when computing
     * the match percentage.
     */
    private Long equivalentMatchedSha1Count;

    /**
     * The total number of components, and sub-components.
     */
    private Integer componentCount = 0;

    /**
     * Final, but filled through addDownloadDescriptor. The JSON constructor may leave it null,
     * which getMaxMatchPercentage checks for.
     */
    private final List<DownloadDescriptor> downloads;

    /**
     * child VSEs that have been linked to this VSE
     */
    private List<VersionSigEvidence> bomChildren = Lists.newArrayList();

    /**
     * Set only by the JSON constructor; the other constructors leave it at 0.
     */
    private int downloadCount;

    // cloning delegate constructor. This is called on the original VSE with the
    // subset of evidence to copy over.
    public VersionSigEvidence(final VersionSigEvidence vse, final Set<EvidenceNode> evidenceSet) {
        // Identity, rank and downloadReleaseId come from the source. equivalentMatchedSha1Count,
        // downloadDeepFileCount and downloadDeepSha1Count stay null, and the downloads and BOM
        // links start empty.
        this.releaseId = vse.getReleaseId();
        this.downloadReleaseId = vse.getDownloadReleaseId();
        this.channelReleaseId = vse.getChannelReleaseId();
        this.projectUuid = vse.getProjectUuid();
        this.version = vse.getVersion();
        this.channelVersion = vse.getChannelVersion();
        this.projectName = vse.getProjectName();
        this.totalRank = vse.getTotalRank();

        this.sigMap = new HashMap<String, Set<String>>();
        this.downloads = Lists.newArrayList();

        // Totals build up in locals and are assigned after the loop. An empty evidence set gives
        // zero counts, an empty sigMap and an empty pathMatch.
        Long lSigCount = 0L;
        Long lDeepSize = 0L;
        Long lDeepFileCount = 0L;
        Long lDeepDirCount = 0L;

        String lPathMatch = "";
        for (final EvidenceNode evidenceNode : evidenceSet) {
            // Each node counts once, so two nodes with the same type and value give a sigCount of
            // 2 while the map holds the value only once.
            lSigCount++;

            lDeepSize += evidenceNode.getSize();
            // File and directory counts pass through intValue() before being added back as long,
            // so they must be non-null.
            lDeepFileCount += evidenceNode.getFileCount().intValue();
            lDeepDirCount += evidenceNode.getDirectoryCount().intValue();

            // Creates the set for a type the first time it is seen, so the add below always finds
            // one.
            if (!this.sigMap.containsKey(evidenceNode.getSignatureType().toString())) {
                this.sigMap.put(evidenceNode.getSignatureType().toString(), new HashSet<String>());
            }

            // Bump up weight of match if any scrap of the node contained in the
            // path of the result
            for (int index = 0; index < evidenceNode.getPathScraps().length; index++) {
                final String pathFragment = evidenceNode.getPathScraps()[index];
                // Keeps each scrap that occurs anywhere in the source's pathMatch, in node order.
                // For example, source pathMatch "commons-lang" with scraps {"commons", "lang",
                // "io"} adds "commonslang" (length 11). A scrap that repeats across nodes is
                // appended again, which lengthens the weight multiplier.
                if (vse.getPathMatch().contains(pathFragment)) {
                    lPathMatch += pathFragment;
                }
            }

            this.sigMap.get(evidenceNode.getSignatureType().toString()).add(evidenceNode.getSignatureValue());
        }

        this.sigCount = lSigCount;
        this.deepSize = lDeepSize;
        this.deepFileCount = lDeepFileCount;
        this.deepDirCount = lDeepDirCount;
        this.pathMatch = lPathMatch;
    }

    /**
     * equivalentMatchedSha1Count has no property here and stays null, and the downloads list is
     * taken as given, possibly null.
     */
    @JsonCreator
    public VersionSigEvidence(@JsonProperty("sigMap") final Map<String, Set<String>> sigMap,
            @JsonProperty("sigCount") final Long sigCount,
            @JsonProperty("deepSize") final Long deepSize,
            @JsonProperty("deepFileCount") final Long deepFileCount,
            @JsonProperty("deepDirCount") final Long deepDirCount,
            @JsonProperty("downloadDeepFileCount") final Long downloadDeepFileCount,
            @JsonProperty("downloadDeepSha1Count") final Long downloadDeepSha1Count,
            @JsonProperty("totalRank") final Double totalRank,
            @JsonProperty("releaseId") final UUID releaseId,
            @JsonProperty("downloadReleaseId") final UUID downloadReleaseId,
            @JsonProperty("channelReleaseId") final UUID channelReleaseId,
            @JsonProperty("projectUuid") final UUID projectUuid,
            @JsonProperty("version") final String version,
            @JsonProperty("channelVersion") final String channelVersion,
            @JsonProperty("pathMatch") final String pathMatch,
            @JsonProperty("projectName") final String projectName,
            @JsonProperty("downloadCount") final int downloadCount,
            @JsonProperty("downloads") final List<DownloadDescriptor> downloads) {

        this.sigMap = sigMap;
        this.sigCount = sigCount;
        this.deepSize = deepSize;
        this.deepFileCount = deepFileCount;
        this.deepDirCount = deepDirCount;
        this.downloadDeepFileCount = downloadDeepFileCount;
        this.downloadDeepSha1Count = downloadDeepSha1Count;
        this.totalRank = totalRank;
        this.releaseId = releaseId;
        this.downloadReleaseId = downloadReleaseId;
        this.channelReleaseId = channelReleaseId;
        this.projectUuid = projectUuid;
        this.version = version;
        this.channelVersion = channelVersion;
        this.pathMatch = pathMatch;
        this.projectName = projectName;
        this.downloadCount = downloadCount;
        this.downloads = downloads;
    }

    /**
     * Unlike the JSON constructor, this one takes equivalentMatchedSha1Count and always starts
     * with a new, empty downloads list.
     */
    public VersionSigEvidence(final Map<String, Set<String>> sigMap,
            final Long sigCount, final Long deepSize,
            final Long deepFileCount, final Long deepDirCount,
            final Long equivalentMatchedSha1Count,
            final Long downloadDeepFileCount,
            final Long downloadDeepSha1Count, final Double totalRank,
            final UUID releaseId, final UUID downloadReleaseId, final UUID channelReleaseId,
            final UUID projectUuid,
            final String version, final String channelVersion, final String pathMatch, final String projectName) {

        this.sigMap = sigMap;
        this.sigCount = sigCount;
        this.deepSize = deepSize;
        this.deepFileCount = deepFileCount;
        this.deepDirCount = deepDirCount;
        this.equivalentMatchedSha1Count = equivalentMatchedSha1Count;
        this.downloadDeepFileCount = downloadDeepFileCount;
        this.downloadDeepSha1Count = downloadDeepSha1Count;
        this.totalRank = totalRank;
        this.releaseId = releaseId;
        this.downloadReleaseId = downloadReleaseId;
        this.channelReleaseId = channelReleaseId;
        this.projectUuid = projectUuid;
        this.version = version;
        this.channelVersion = channelVersion;
        this.pathMatch = pathMatch;
        this.projectName = projectName;
        this.downloads = Lists.newArrayList();
    }

    /**
     * Adds into any set already held for the type, so the map given to a constructor must accept
     * puts.
     */
    public void addSigs(final SignatureType sigType, final Set<String> sigVals) {
        if (!this.sigMap.containsKey(sigType.toString())) {
            this.sigMap.put(sigType.toString(), new HashSet<String>());
        }

        this.sigMap.get(sigType.toString()).addAll(sigVals);
    }

    /**
     * True when both share a project and every non-empty set here is contained in the other's set
     * of the same type. Types with empty sets are ignored, so evidence with an empty map is a
     * subset of any evidence for the same project. Versions are not compared.
     */
    public boolean isSubsetOf(final VersionSigEvidence other) {
        if (!this.projectUuid.equals(other.projectUuid)) {
            return false;
        }

        final Set<String> mySigTypes = this.sigMap.keySet();

        for (final String sigType : mySigTypes) {
            final Set<String> mySignatures = this.sigMap.get(sigType);
            if ((mySignatures == null) || (mySignatures.size() == 0)) {
                continue;
            }

            final Set<String> otherSignatures = other.sigMap.get(sigType);
            if ((otherSignatures == null) || (otherSignatures.size() == 0)) {
                return false;
            }

            if (!otherSignatures.containsAll(mySignatures)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Merges only when the versions match; the project is not checked. Each of the other's sets is
     * copied into this map's set for that type, which is created when absent, so the two maps
     * share no sets afterwards.
     */
    public void mergeSignatures(final VersionSigEvidence otherEvidence) {
        if (!this.version.equals(otherEvidence.getVersion())) {
            return;
        }

        for (final String sigType : otherEvidence.getSigMap().keySet()) {
            Set<String> mySigs = this.sigMap.get(sigType);
            final Set<String> otherSigs = otherEvidence.getSigMap().get(sigType);

            if (mySigs == null) {
                mySigs = Sets.newHashSet();
                this.sigMap.put(sigType, mySigs);
            }

            mySigs.addAll(otherSigs);
        }
    }

    /**
     * Adds a download version descriptor
     *
     * @param downloadDescriptor
     *            the descriptor to add
     */
    public void addDownloadDescriptor(final DownloadDescriptor downloadDescriptor) {
        this.downloads.add(downloadDescriptor);
    }

    /**
     * Finds a download version descriptor matching the given type/value pair
     *
     * @param sigType
     *            type to use in matching
     * @param signatureValue
     *            value to use in matching
     * @return Optional DownloadDescriptor
     */
    public Optional<DownloadDescriptor> findDownloadDescriptorBySignature(final SignatureType sigType, final String signatureValue) {
        return DownloadDescriptor.findBySignature(this.downloads, sigType, signatureValue);
    }

    public Optional<DownloadDescriptor> findDownloadDescriptorBySignatureAndDownloadRelease(final SignatureType sigType, final String signatureValue,
            final UUID downloadReleaseId) {
        return DownloadDescriptor.findBySignatureAndDownloadRelease(this.downloads, sigType, signatureValue, downloadReleaseId);
    }

    /**
     * Left out of JSON because it changes state: the best descriptor's SHA-1 count and download
     * release replace downloadDeepSha1Count and downloadReleaseId.
     */
    @JsonIgnore
    public double getMaxMatchPercentage() {
        if (this.downloads == null) {
            return 0.0;
        }

        double maxPercentage = 0;
        final long matchSha1Count = (this.equivalentMatchedSha1Count != null) ? this.equivalentMatchedSha1Count : 0;

        DownloadDescriptor matchingDescriptor = null;
        for (final DownloadDescriptor download : this.downloads) {
            final long deepSha1Count = download.getDeepSha1Count();
            // Percentage of this download's deep SHA-1s that were matched. For example, 40 matched
            // against 80 gives 50.0 and against 50 gives 80.0, so the second descriptor wins. A
            // zero count scores 1.
            final double matchPercentage = (deepSha1Count == 0) ? 1 : (matchSha1Count / (double) deepSha1Count) * 100;

            // The strict comparison keeps the first descriptor on ties. It selects none when every
            // score is 0, as when nothing was matched and every count is non-zero.
            if (matchPercentage > maxPercentage) {
                maxPercentage = matchPercentage;
                matchingDescriptor = download;
            }
        }

        // if a matching download was located, use its sha1 count and download id
        if (matchingDescriptor != null) {
            this.downloadDeepSha1Count = matchingDescriptor.getDeepSha1Count();
            this.downloadReleaseId = matchingDescriptor.getDownloadReleaseUuid();
        } else {
            // use the stored download sha1 count to get the percentage
            final long deepSha1Count = (this.downloadDeepSha1Count != null) ? this.downloadDeepSha1Count : 0;
            maxPercentage = (deepSha1Count == 0) ? 1 : (matchSha1Count / (double) deepSha1Count) * 100;
        }

        return maxPercentage;
    }

    public Long getSigCount() {
        return this.sigCount;
    }

    public void setSigCount(final Long sigCount) {
        this.sigCount = sigCount;
    }

    public Long getDeepSize() {
        return this.deepSize;
    }

    public Long getDeepFileCount() {
        return this.deepFileCount;
    }

    public Long getDeepDirCount() {
        return this.deepDirCount;
    }

    public Map<String, Set<String>> getSigMap() {
        return this.sigMap;
    }

    /**
     * @return the componentCount
     */
    public Integer getComponentCount() {
        return this.componentCount;
    }

    /**
     * @param componentCount
     *            the componentCount to set
     */
    public void setComponentCount(final Integer componentCount) {
        this.componentCount = componentCount;
    }

    public void setDeepSize(final Long deepSize) {
        this.deepSize = deepSize;
    }

    public void setDeepFileCount(final Long deepFileCount) {
        this.deepFileCount = deepFileCount;
    }

    public void setDeepDirCount(final Long deepDirCount) {
        this.deepDirCount = deepDirCount;
    }

    public Long getDownloadDeepFileCount() {
        return this.downloadDeepFileCount;
    }

    public void setDownloadDeepFileCount(final Long downloadDeepFileCount) {
        this.downloadDeepFileCount = downloadDeepFileCount;
    }

    public Long getDownloadDeepSha1Count() {
        return this.downloadDeepSha1Count;
    }

    public void setDownloadDeepSha1Count(final Long downloadDeepSha1Count) {
        this.downloadDeepSha1Count = downloadDeepSha1Count;
    }

    public Long getEquivalentMatchedSha1Count() {
        return this.equivalentMatchedSha1Count;
    }

    /**
     * Takes a primitive, so this setter can never reset the count to null.
     */
    public void setEquivalentMatchedSha1Count(final long equivalentMatchedSha1Count) {
        this.equivalentMatchedSha1Count = equivalentMatchedSha1Count;
    }

    public Double getTotalRank() {
        return this.totalRank;
    }

    public UUID getReleaseId() {
        return this.releaseId;
    }

    public UUID getDownloadReleaseId() {
        return this.downloadReleaseId;
    }

    public UUID getProjectUuid() {
        return this.projectUuid;
    }

    public String getVersion() {
        return this.version;
    }

    public String getPathMatch() {
        return this.pathMatch;
    }

    public String getProjectName() {
        return this.projectName;
    }

    public UUID getChannelReleaseId() {
        return this.channelReleaseId;
    }

    public String getChannelVersion() {
        return this.channelVersion;
    }

    /**
     * Keeps every evidence whose set for the type contains the signature, then sorts with
     * compareTo so the heaviest weight comes first. An empty result returns before sorting.
     */
    public static List<VersionSigEvidence> findAllBySignature(final List<VersionSigEvidence> vseList, final SignatureType sigType, final String signature) {
        final List<VersionSigEvidence> evidenceList = new ArrayList<VersionSigEvidence>();

        for (final VersionSigEvidence vse : vseList) {
            final Set<String> sigSet = vse.getSigMap().get(sigType.toString());
            if (sigSet == null) {
                continue;
            }

            if (sigSet.contains(signature)) {
                evidenceList.add(vse);
            }
        }

        if (evidenceList.isEmpty()) {
            return evidenceList;
        }

        Collections.sort(evidenceList);
        return evidenceList;
    }

    /**
     * Takes the first, strongest entry of the sorted list, or absent when no evidence carries the
     * signature.
     */
    public static Optional<VersionSigEvidence> findBySignature(final List<VersionSigEvidence> vseList, final SignatureType sigType, final String signature) {
        final List<VersionSigEvidence> evidenceList = findAllBySignature(vseList, sigType, signature);

        if (evidenceList.isEmpty()) {
            return Optional.<VersionSigEvidence>absent();
        } else {
            return Optional.<VersionSigEvidence>fromNullable(evidenceList.get(0));
        }
    }

    public boolean containsSignature(final SignatureType signatureType, final String signatureValue) {
        final Set<String> signatures = this.getSigMap().get(signatureType.toString());
        if ((signatures == null) || signatures.isEmpty()) {
            return false;
        }

        return signatures.contains(signatureValue);
    }

    // Written without the parent's children, which list this evidence again.
    @JsonIgnoreProperties(value = "bomChildren", allowSetters = true)
    public VersionSigEvidence getParent() {
        return this.parent;
    }

    /**
     * Setter of this versionSig's parent. Also sets the child/parent
     * relationship on the parent itself.
     *
     * @param parent
     *            the parent to set
     */
    public void setParent(final VersionSigEvidence parent) {
        // Links both directions. Reassigning or repeating the call never removes this evidence
        // from an earlier parent's list, so the same child can appear more than once.
        this.parent = parent;
        if (parent != null) {
            parent.getBomChildren().add(this);
        }
    }

    /**
     * Depth-first search through bomChildren at every depth, matching by equals, so any descendant
     * with the same project and version counts. The children graph must have no cycle or the
     * recursion never ends.
     */
    public boolean isAncestor(final VersionSigEvidence potentialDescendant) {
        for (final VersionSigEvidence vse : this.bomChildren) {
            if (vse.equals(potentialDescendant)) {
                return true;
            }
            if (vse.isAncestor(potentialDescendant)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the bomChildren
     */
    public List<VersionSigEvidence> getBomChildren() {
        return this.bomChildren;
    }

    /**
     * @param bomChildren
     *            the bomChildren to set
     */
    public void setBomChildren(final List<VersionSigEvidence> bomChildren) {
        // Replaces the list outright, so children linked earlier through setParent are no longer
        // listed here, although their parent fields still point to this evidence.
        this.bomChildren = bomChildren;
    }

    public int getDownloadCount() {
        return this.downloadCount;
    }

    public List<DownloadDescriptor> getDownloads() {
        return this.downloads;
    }

    @Override
    public boolean equals(final Object o) {
        // Identity is project UUID plus version only. sigMap, counts and release IDs are ignored,
        // so two evidences for the same version with different signatures are equal.
        return (o instanceof VersionSigEvidence) && this.projectUuid.equals(((VersionSigEvidence) o).getProjectUuid()) && this.version.equals(((VersionSigEvidence) o).getVersion());
    }

    @Override
    public int hashCode() {
        // Hashes the concatenated text, which stays consistent with equals because equal objects
        // build the same string.
        return (this.projectUuid.toString() + this.version).hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("projectName", this.projectName)
                .add("version", this.version)
                .add("totalRank", this.totalRank)
                .add("sigMap", this.sigMap)
                .add("pathMatch", this.pathMatch)
                .add("sigWeight", getSigTypeWeight())
                .add("sigCount", this.sigCount)
                .add("deepSize", this.deepSize)
                .add("deepFileCount", this.deepFileCount)
                .add("deepDirCount", this.deepDirCount)
                .add("downloadDeepFileCount", this.downloadDeepFileCount)
                .add("downloadDeepSha1Count", this.downloadDeepSha1Count)
                .add("componentCount", this.componentCount)
                .add("releaseId", this.releaseId)
                .add("downloadReleaseId", this.downloadReleaseId)
                .add("channelReleaseId", this.channelReleaseId)
                .add("projectUuid", this.projectUuid)
                .add("channelVersion", this.channelVersion)
                .toString();
    }

    /**
     * Returns an integer representing the potential strength of this match.
     * Includes factors of signatures found by this VSE, and the path match
     *
     * @return int representing the weight
     */
    public int getSigTypeWeight() {
        int retVal = 0;

        // Only the first key present in this order counts: DEEP_WITH_SIZE, DEEP_NO_SIZE,
        // STRUCTURE_ONLY, MATCH_CLEAN_SHA1, MATCH_SHA1. Other keys add nothing.
        if (this.sigMap.containsKey(SignatureType.DEEP_WITH_SIZE.toString())) {
            // deepFileCount times 30 (or 1 when totalRank is not positive) times the number of
            // signatures. For example, 10 files, rank 0.5 and 2 signatures give 600. The compound
            // assignment narrows the long product to int.
            retVal += (this.deepFileCount * (this.totalRank > 0 ? 30 : 1)) * this.sigMap.get(SignatureType.DEEP_WITH_SIZE.toString()).size();
        } else if (this.sigMap.containsKey(SignatureType.DEEP_NO_SIZE.toString())) {
            // Same form as above with a multiplier of 5 instead of 30.
            retVal += (this.deepFileCount * (this.totalRank > 0 ? 5 : 1)) * this.sigMap.get(SignatureType.DEEP_NO_SIZE.toString()).size();
        } else if (this.sigMap.containsKey(SignatureType.STRUCTURE_ONLY.toString())) {
            // Uses the directory count with no rank factor, and returns before the path-match
            // step.
            retVal += (this.deepDirCount) * this.sigMap.get(SignatureType.STRUCTURE_ONLY.toString()).size();
            // structure-only weight is not scaled by the path match
            return retVal;
        } else if (this.sigMap.containsKey(SignatureType.MATCH_CLEAN_SHA1.toString())) {
            // SHA-1 matches add one per signature value.
            retVal += (1 * this.sigMap.get(SignatureType.MATCH_CLEAN_SHA1.toString()).size());
        } else if (this.sigMap.containsKey(SignatureType.MATCH_SHA1.toString())) {
            retVal += (1 * this.sigMap.get(SignatureType.MATCH_SHA1.toString()).size());
        }

        // A non-empty pathMatch multiplies the score by its length: the 600 above with pathMatch
        // "lang" becomes 2400. An empty pathMatch leaves the score unchanged, and a null one must
        // not occur.
        if (this.pathMatch.length() > 0) {
            retVal *= this.pathMatch.length();
        }

        return retVal;
    }

    /**
     * Sort {@link VersionSigEvidence}.
     * <ol>
     * <li>SigTypeWeight</li>
     * <li>TotalRank</li>
     * <li>ChannelReleaseId</li>
     * </ol>
     */
    @Override
    public int compareTo(final VersionSigEvidence that) {
        // Higher weight sorts first, then higher totalRank, then channelReleaseId ascending. The
        // weight is recomputed on every comparison.
        if (this.getSigTypeWeight() < that.getSigTypeWeight()) {
            return 1;
        }
        if (this.getSigTypeWeight() > that.getSigTypeWeight()) {
            return -1;
        }
        if (this.getTotalRank() < that.getTotalRank()) {
            return 1;
        }
        if (this.getTotalRank() > that.getTotalRank()) {
            return -1;
        }
        return this.channelReleaseId.compareTo(that.channelReleaseId);
    }
}
