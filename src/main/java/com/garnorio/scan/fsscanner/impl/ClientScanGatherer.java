/*
 * Turns a base directory into a ScanContainerView by wrapping it in a ScanView and handing it to a
 * freshly configured ScanEngine. Hash, clean-hash and file-date flags and two extension whitelists
 * are fixed at construction, directly or through Builder. They decide which optional data and
 * signature whitelists each engine gets. Project, release and the path filter stay mutable and are
 * read again on every scan. The read overloads fill in the host name and container version, then
 * funnel into the four-argument read, which turns any failure into a container carrying a single
 * scan problem and stamps the elapsed time on the result.
 */
package com.garnorio.scan.fsscanner.impl;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.util.HostUtil;
import com.garnorio.core.version.CurrentVersion;
import com.garnorio.core.version.Version;
import com.garnorio.kb.match.api.SignatureVersion;
import com.garnorio.scan.api.ClientSignatureType;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanProblem;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.fsscanner.util.ProblemUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.URI;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientScanGatherer {

    /**
     * Default extensions for MD5 and SHA-1 signatures, used whenever the given list has a blank
     * entry.
     */
    private static final String[] DEFAULT_HASH_WHITE_LIST = { "apklib", "bin", "dll", "exe", "o", "so" };

    /**
     * Default extensions for clean SHA-1 signatures, mostly source and header types; it replaces a
     * given list by the same rule.
     */
    private static final String[] DEFAULT_CLEAN_HASH_WHITE_LIST = { "js", "c", "h", "c++", "cc", "cpp", "cxx", "hh",
            "hpp", "hxx", "h++", "cs", "idl", "rc" };

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Taken from this class's own version and used as the container version by the read overloads
     * that take none.
     */
    private final Version scannerVersion = CurrentVersion.version(ClientScanGatherer.class);

    private final String[] hashWhiteList;

    private final String[] cleanHashWhiteList;

    private final boolean collectMd5;

    private final boolean collectSha1;

    private final boolean collectCleanSha1;

    private final boolean collectFileDates;

    /**
     * Holds the ScanView from the latest read. If building a new one throws, it is null and the
     * error container wraps no scan.
     */
    private ScanView scan;

    /**
     * Never null: the constructor, Builder and setter all reject null, and an absent value is
     * passed on as it is to every container.
     */
    private Optional<String> project;

    private Optional<String> release;

    /**
     * When null, createScanEngine leaves the engine's match-all filter in place, so every path is
     * walked.
     */
    @Nullable
    private PathMatcher filter;

    public ClientScanGatherer(final boolean collectMd5, final boolean collectSha1, final boolean collectCleanSha1,
            final boolean collectFileDates, final String[] hashWhiteList, final String[] cleanHashWhiteList,
            final Optional<String> project, final Optional<String> release) {
        this.collectMd5 = collectMd5;
        this.collectSha1 = collectSha1;
        this.collectCleanSha1 = collectCleanSha1;
        this.collectFileDates = collectFileDates;

        this.project = Preconditions.checkNotNull(project);
        this.release = Preconditions.checkNotNull(release);

        // A single blank entry discards the whole given list: {"exe", " "} becomes
        // DEFAULT_HASH_WHITE_LIST, not {"exe"}.
        if (StringUtils.isAnyBlank(hashWhiteList)) {
            this.hashWhiteList = DEFAULT_HASH_WHITE_LIST;
        } else {
            this.hashWhiteList = hashWhiteList;
        }

        // Same rule for the clean list; each list falls back to its default on its own.
        if (StringUtils.isAnyBlank(cleanHashWhiteList)) {
            this.cleanHashWhiteList = DEFAULT_CLEAN_HASH_WHITE_LIST;
        } else {
            this.cleanHashWhiteList = cleanHashWhiteList;
        }

    }

    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * Collects constructor arguments; flags default to false, project and release to absent, and
     * unset whitelists are passed to the constructor as null.
     */
    public static class Builder {
        private String[] hashWhiteList;
        private String[] cleanHashWhiteList;
        private boolean collectMd5;
        private boolean collectSha1;
        private boolean collectCleanSha1;
        private boolean collectFileDates;
        private Optional<String> project = Optional.absent();
        private Optional<String> release = Optional.absent();

        public Builder() {
        }

        public Builder hashWhiteList(final String[] hashWhiteList) {
            this.hashWhiteList = hashWhiteList;
            return this;
        }

        public Builder cleanHashWhiteList(final String[] cleanHashWhiteList) {
            this.cleanHashWhiteList = cleanHashWhiteList;
            return this;
        }

        public Builder collectMd5(final boolean collectMd5) {
            this.collectMd5 = collectMd5;
            return this;
        }

        public Builder collectSha1(final boolean collectSha1) {
            this.collectSha1 = collectSha1;
            return this;
        }

        public Builder collectCleanSha1(final boolean collectCleanSha1) {
            this.collectCleanSha1 = collectCleanSha1;
            return this;
        }

        public Builder collectFileDates(final boolean collectFileDates) {
            this.collectFileDates = collectFileDates;
            return this;
        }

        public Builder project(final Optional<String> project) {
            this.project = Preconditions.checkNotNull(project);
            return this;
        }

        public Builder release(final Optional<String> release) {
            this.release = Preconditions.checkNotNull(release);
            return this;
        }

        public ClientScanGatherer build() {
            return new ClientScanGatherer(collectMd5, collectSha1, collectCleanSha1, collectFileDates, hashWhiteList,
                    cleanHashWhiteList, project, release);
        }

    }

    /**
     * Uses the local host name and this class's version; see the four-argument read for error
     * handling.
     */
    public ScanContainerView read(final String baseDir, final String ownerEntityKeyToken)
            throws GarnoRioException {

        return this.read(baseDir, HostUtil.getHostName(), ownerEntityKeyToken, this.scannerVersion);
    }

    /**
     * Same as above but with a container version chosen by the caller.
     */
    @VisibleForTesting
    public ScanContainerView read(final String baseDir, final String ownerEntityKeyToken,
            final Version scanContainerVersion) throws GarnoRioException {

        return this.read(baseDir, HostUtil.getHostName(), ownerEntityKeyToken, scanContainerVersion);
    }

    /**
     * For callers that supply the host name themselves.
     */
    public ScanContainerView read(final String baseDir, final String hostName, final String ownerEntityKeyToken)
            throws GarnoRioException {

        return this.read(baseDir, hostName, ownerEntityKeyToken, this.scannerVersion);
    }

    /**
     * Scan failures are not thrown here: a base dir that new URI rejects, or any exception from
     * the engine, is logged and turned into a container with one ScanProblem, empty node and
     * problem lists, and the current project and release.
     */
    @VisibleForTesting
    public ScanContainerView read(final String baseDir, final String hostName, final String ownerEntityKeyToken,
            final Version scanContainerVersion) throws GarnoRioException {
        ScanContainerView theAnswer = null;
        final long startTime = System.currentTimeMillis();
        logger.debug(
                "Begin load of '{}' using include symlinks value {}:, scanContainerVersion: {}, expected signatureVersion: {}",
                baseDir, System.getProperty("blackduck.scan.includeSymlinks"), scanContainerVersion,
                this.getSignatureVersion());

        // Reset first so a failure while building the ScanView leaves null, not the previous
        // read's view, in the error container.
        this.scan = null;
        try {
            // baseDir must be a valid URI string; a URISyntaxException lands in the catch below.
            this.scan = new ScanView(scanContainerVersion, getSignatureVersion(), hostName, ownerEntityKeyToken,
                    new URI(baseDir), null, "");

            theAnswer = this.read(this.scan);
        } catch (final Exception e) {
            logger.error("Unable to scan, scan: {} - Exception: {}", this.scan, e);
            final ScanProblem scanProblem = new ScanProblem(ProblemUtil.createProblem(e));
            final List<ScanProblem> scanNodeProblems = Lists.newArrayList();
            final List<ScanNode> scanNodes = Lists.newArrayList();

            // this.scan is still null here if the failure came from building the ScanView.
            theAnswer = new ScanContainerView(this.scan, scanProblem, scanNodeProblems, scanNodes, this.project,
                    this.release);
        } finally {
            // Measured in the finally block so failed reads are timed too; it includes ScanView
            // creation, so it can exceed the engine's own duration.
            final long duration = System.currentTimeMillis() - startTime;
            // theAnswer is null only if building the error container itself threw, in which case
            // that exception propagates after this block.
            if (null != theAnswer) {
                theAnswer = new ScanContainerView(theAnswer, duration, this.project, this.release);
            }
            // Integer division truncates: 1999 ms is logged as 1 second.
            logger.info("Total time: {} seconds to scan path: {}", duration / 1000L, baseDir);
        }
        return theAnswer;
    }

    /**
     * A new engine is built for each read, so filter changes made between reads take effect on the
     * next one.
     */
    private ScanEngine createScanEngine() {
        final ScanEngine scanEngine = ScanEngine.create();
        // Null keeps the engine's default filter, which accepts every path.
        if (null != getFilter()) {
            scanEngine.setFilter(getFilter());
        }
        if (collectMd5) {
            scanEngine.optionalScanData().add(ScanEngine.OptionalScanData.MD5);
            // MD5 and SHA-1 share hashWhiteList; the clean SHA-1 below uses its own list.
            scanEngine.signatureWhiteList().putAll(ClientSignatureType.FILE_MD5, Arrays.asList(hashWhiteList));
        }
        if (collectSha1) {
            scanEngine.optionalScanData().add(ScanEngine.OptionalScanData.SHA1);
            scanEngine.signatureWhiteList().putAll(ClientSignatureType.FILE_SHA1, Arrays.asList(hashWhiteList));
        }
        if (collectCleanSha1) {
            scanEngine.optionalScanData().add(ScanEngine.OptionalScanData.CLEAN_SHA1);
            scanEngine.signatureWhiteList().putAll(ClientSignatureType.FILE_CLEAN_SHA1,
                    Arrays.asList(cleanHashWhiteList));
        }
        // One flag turns on both timestamp attributes.
        if (collectFileDates) {
            scanEngine.optionalScanData().add(ScanEngine.OptionalScanData.LAST_MODIFIED_TIME);
            scanEngine.optionalScanData().add(ScanEngine.OptionalScanData.CREATION_TIME);
        }
        return scanEngine;

    }

    /**
     * Unlike the four-argument read, exceptions from the engine reach the caller here.
     */
    public ScanContainerView read(final ScanView scan) {
        return this.createScanEngine().scan(scan, this.project, this.release);
    }

    public String[] getHashWhiteList() {
        return hashWhiteList;
    }

    public String[] getCleanHashWhiteList() {
        return cleanHashWhiteList;
    }

    /**
     * Read on each call, not cached; this is the signature version written into every ScanView
     * built here.
     */
    public Version getSignatureVersion() {
        return SignatureVersion.getCurrentSignatureVersion();
    }

    public Version getScanContainerVersion() {
        return this.scannerVersion;
    }

    public ClientScanGatherer getScan() {

        return null;
    }

    public Optional<String> getProject() {
        return project;
    }

    /**
     * Rejects null; pass Optional.absent() to clear the project.
     */
    public void setProject(final Optional<String> project) {
        this.project = Preconditions.checkNotNull(project);
    }

    public Optional<String> getRelease() {
        return release;
    }

    public void setRelease(final Optional<String> release) {
        this.release = Preconditions.checkNotNull(release);
    }

    @Nullable
    public PathMatcher getFilter() {
        return filter;
    }

    public void setFilter(@Nullable final PathMatcher filter) {
        this.filter = filter;
    }

}
