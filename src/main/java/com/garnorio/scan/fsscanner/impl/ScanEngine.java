/*
 * Walks a base directory, computes asset attributes and turns each kept asset into a ScanNode,
 * returning everything in one ScanContainerView. Callers configure an engine before calling scan
 * by adding to the live optionalScanData set and signatureWhiteList multimap returned by the
 * accessors, and may replace the path filter. scan builds a TreeScanner over the directory's file
 * system and registers the optional attribute keys, the Android dex parts and the standard
 * directory, archive and size attributes. It then streams the filtered paths through the scanner
 * and blocks until the whole node list is collected. ScanProblemErrorHandler gathers per-asset
 * errors, while CaptureScanProblem catches an error that ends the stream, so nodes produced before
 * that error are still returned.
 */
package com.garnorio.scan.fsscanner.impl;

import com.garnorio.rxfiles.file.FileSystem;
import com.garnorio.scan.api.ClientSignatureType;
import com.garnorio.scan.api.Problem;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanProblem;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.fsscanner.util.ProblemUtil;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetFilter;
import com.garnorio.scanframework.ErrorHandler;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.garnorio.scanframework.TreeScanner;
import com.garnorio.scan.fsscanner.scan.android.Android;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class ScanEngine {

    /**
     * Each constant names the asset attribute key that scan registers on the TreeScanner when the
     * constant is in optionalScanData.
     */
    public enum OptionalScanData {
        LAST_MODIFIED_TIME(StandardAssetAttributes.LAST_MODIFIED_TIME),
        CREATION_TIME(StandardAssetAttributes.CREATION_TIME),
        MD5(StandardAssetAttributes.MD5),
        SHA1(StandardAssetAttributes.SHA1),
        CLEAN_SHA1(StandardAssetAttributes.SHA1_ASCII_PRINTABLE);

        @Nullable
        final StandardAssetAttributes.StandardKey<?> key;

        OptionalScanData(@Nullable final StandardAssetAttributes.StandardKey<?> key) {
            this.key = Preconditions.checkNotNull(key);
        }
    }

    /**
     * Collects resource and attribute errors reported during the walk; the list becomes the
     * container's scan node problems.
     */
    private static final class ScanProblemErrorHandler extends ErrorHandler {

        private final Logger logger = LoggerFactory.getLogger(getClass());

        private final List<ScanProblem> scanProblemList = new LinkedList<>();

        @Override
        public void doResourceError(final Throwable failure) {

            final Problem problem = ProblemUtil.createProblem(failure);
            scanProblemList.add(new ScanProblem(problem));

            logger.info("visit failure, problem {}", problem);
        }

        @Override
        public void doAssetAttributeError(final Throwable failure) {

            final Problem problem = ProblemUtil.createProblem(failure);
            scanProblemList.add(new ScanProblem(problem));

            logger.info("visit failure, problem {}", problem);
        }

        private List<ScanProblem> get() {
            return scanProblemList;
        }

    }

    /**
     * Error fallback for the node stream: it records the failure as the scan-level problem and
     * completes the stream empty instead of passing the error on.
     */
    private static final class CaptureScanProblem implements Func1<Throwable, Observable<ScanNode>> {

        private final Logger logger = LoggerFactory.getLogger(getClass());

        private final ScanView scan;

        /**
         * Stays null when the stream finishes without error, and is passed to the container as it
         * is.
         */
        private ScanProblem scanProblem;

        protected CaptureScanProblem(final ScanView scan) {
            this.scan = Preconditions.checkNotNull(scan);
        }

        @Override
        public Observable<ScanNode> call(final Throwable t) {
            scanProblem = new ScanProblem(ProblemUtil.createProblem(t));

            // At debug level the trailing throwable is logged with its stack trace; otherwise it
            // fills the second placeholder, so only its text is logged.
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to scan, scan: {}", scan, t);
            } else {
                logger.error("Unable to scan, scan: {} - Exception: {}", scan, t);
            }

            // Ending with an empty Observable lets toList emit the nodes gathered before the
            // failure.
            return Observable.empty();
        }

        private ScanProblem get() {
            return scanProblem;
        }

    }

    /**
     * Reads logger when it is called, not when it is created, so declaring it above the logger
     * field does no harm.
     */
    private final Action1<Path> LOG_VISIT_PATH = new Action1<Path>() {
        @Override
        public void call(final Path path) {
            logger.debug("visit: path:'{}'", path);
        }
    };

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Set<OptionalScanData> optionalScanData = EnumSet.noneOf(OptionalScanData.class);

    /**
     * EnumMap keys with HashSet values: adding the same extension twice under one signature type
     * stores it once.
     */
    private final SetMultimap<ClientSignatureType, String> signatureWhiteList =
            Multimaps.newSetMultimap(new EnumMap<ClientSignatureType, Collection<String>>(ClientSignatureType.class),
                    new Supplier<Set<String>>() {
                        @Override
                        public Set<String> get() {
                            return new HashSet<>();
                        }
                    });

    /**
     * The default accepts every path; setFilter replaces it and rejects null.
     */
    private PathMatcher filter = new PathMatcher() {
        @Override
        public boolean matches(final Path path) {
            return true;
        }
    };

    public static ScanEngine create() {
        return new ScanEngine();
    }

    private ScanEngine() {
        // Do nothing
    }

    public Set<OptionalScanData> optionalScanData() {
        return optionalScanData;
    }

    public SetMultimap<ClientSignatureType, String> signatureWhiteList() {
        return signatureWhiteList;
    }

    public void setFilter(final PathMatcher filter) {
        this.filter = Preconditions.checkNotNull(filter);
    }

    public ScanContainerView scan(final ScanView scan, final Optional<String> project, final Optional<String> release) {
        Preconditions.checkNotNull(project, "project cannot be null");
        Preconditions.checkNotNull(release, "release cannot be null");

        ScanNodeConverter toScanNodes;
        List<ScanNode> scanNodeList;
        ScanContainerView result;

        final Path baseDir = getBaseDir(scan);

        logger.debug("Start walker, walkPath: {}", baseDir);

        final FileSystem scanRoot = FileSystem.from(baseDir);

        // The scanner is typed on Long, matching the Long node and parent ids the converter reads
        // back from it.
        TreeScanner<Long> scanner = TreeScanner.create(new AtomicLong(), scanRoot.roots());

        toScanNodes = createScanNodeConverter(scanner);

        final ScanProblemErrorHandler scanProblemList = new ScanProblemErrorHandler();
        final CaptureScanProblem scanProblem = new CaptureScanProblem(scan);

        final Android android = Android.create();
        // Only the attributes the caller asked for are computed; an empty set adds none here.
        for (final OptionalScanData optional : optionalScanData) {
            scanner.with(optional.key);
        }

        // Times only the pipeline below, not the setup above.
        final Stopwatch duration = Stopwatch.createStarted();
        // Order matters: the engine's filter applies to paths before scanning, and the default
        // excludes apply to assets before conversion. onErrorResumeNext sits before toList so that
        // a stream failure still yields a list, and toBlocking().single() waits for that one list.
        scanNodeList = //
                scanner
                        .with(android.dexSymbolExpansion())
                        .with(android.dexParser())
                        .with(StandardAssetAttributes.IS_DIRECTORY)
                        .with(StandardAssetAttributes.IS_ARCHIVE)
                        .with(StandardAssetAttributes.SIZE)
                        .with(scanProblemList)
                        .scanPaths(scanRoot.walk().including(filter).getPaths().doOnNext(LOG_VISIT_PATH))
                        .filter(AssetFilter.defaultExcludes())
                        .map(toScanNodes)
                        .onErrorResumeNext(scanProblem)
                        .toList()
                        .toBlocking()
                        .single();

        duration.stop();

        logger.info("Total time: {} seconds to scan path: {}", duration.elapsed(TimeUnit.SECONDS), baseDir);

        // scanProblem.get() is null on a run with no stream failure.
        result = new ScanContainerView(scan,
                scanProblem.get(),
                scanProblemList.get(),
                scanNodeList,
                project,
                release);

        // Wraps again to attach the pipeline time in milliseconds.
        return new ScanContainerView(result,
                        duration.elapsed(TimeUnit.MILLISECONDS),
                        project,
                        release);
    }

    /**
     * Both functions defer to the scanner at conversion time, so each asset's id and parent id
     * come from the same scanner that produced the asset.
     */
    private ScanNodeConverter createScanNodeConverter(final TreeScanner<Long> scanner) {
        final Func1<Asset, Long> getIdentifier = new Func1<Asset, Long>() {
            @Override
            public Long call(final Asset asset) {
                return scanner.getIdentifier(asset);
            }
        };
        final Func1<Asset, Long> getParentId = new Func1<Asset, Long>() {
            @Override
            public Long call(final Asset asset) {
                return scanner.getParentIdentifier(asset);
            }
        };
        return ScanNodeConverter.create(getIdentifier, getParentId, scanner.getRoots(),
                signatureWhiteList);
    }

    // On Windows, strips a leading separator from the base dir before turning it into a path
    private static Path getBaseDir(final ScanView scan) {
        String path = scan.getBaseDir();
        // This happens only when the separator is a backslash, and only one leading "\" or "/" is
        // dropped, so "/C:/src" becomes "C:/src". With other separators the path is kept as given.
        if ("\\".equals(File.separator) && ((path.indexOf(File.separator) == 0)
                || (path.indexOf('/') == 0))) {
            path = path.substring(1);
        }
        return Paths.get(path);
    }

}
