/*
 * Scans the file tree below a scan's base directory and returns it as a ScanContainerView of
 * ScanNodes plus any problems found. scan() roots a FileSystem at the base directory, feeds its
 * walked paths into a TreeScanner set up with fixed and chosen optional attributes, maps each
 * asset to a ScanNode, and blocks until the whole list is built. Per-resource failures are
 * gathered by an error handler, and a failure of the stream itself by a capture function; both end
 * up in the result. The optional data set and the whitelist are live state that callers fill
 * before calling scan.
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
import com.garnorio.scanframework.ErrorHandler;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.garnorio.scanframework.TreeScanner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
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
	 * Each constant carries the asset attribute key that scan() asks the scanner for when the
	 * constant is in optionalScanData.
	 */
	public static enum OptionalScanData {
		LAST_MODIFIED_TIME(StandardAssetAttributes.LAST_MODIFIED_TIME),
		CREATION_TIME(StandardAssetAttributes.CREATION_TIME), MD5(StandardAssetAttributes.MD5), SHA1(
				StandardAssetAttributes.SHA1), CLEAN_SHA1(StandardAssetAttributes.SHA1_ASCII_PRINTABLE);

		@Nullable
		final StandardAssetAttributes.StandardKey<?> key;

		private OptionalScanData(@Nullable StandardAssetAttributes.StandardKey<?> key) {
			this.key = Preconditions.checkNotNull(key);
		}

	}

	private final Action1<Path> LOG_VISIT_PATH = new Action1<Path>() {
		@Override
		public void call(Path path) {
			logger.debug("visit: path:'{}'", path);
		}
	};

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final Set<OptionalScanData> optionalScanData = EnumSet.noneOf(OptionalScanData.class);
	/**
	 * Backed by an EnumMap with a HashSet per signature type, so a string added twice for one type
	 * is kept once; it is handed to the converter on every scan.
	 */
	private final SetMultimap<ClientSignatureType, String> signatureWhiteList = Multimaps.newSetMultimap(
			new EnumMap<>(ClientSignatureType.class),
			new Supplier<Set<String>>() {
				@Override
				public Set<String> get() {
					return new HashSet<>();
				}
			});

	/**
	 * Both kinds of failure are turned into a ScanProblem the same way and logged, so one bad
	 * resource is recorded and the scan goes on.
	 */
	private static final class ScanProblemErrorHandler extends ErrorHandler {
		private final Logger logger = LoggerFactory.getLogger(getClass());
		private final List<ScanProblem> scanProblemList = new LinkedList<>();

		@Override
		public void doResourceError(Throwable failure) {
			Problem problem = ProblemUtil.createProblem(failure);
			scanProblemList.add(new ScanProblem(problem));
			logger.info("visit failure, problem {}", problem);
		}

		@Override
		public void doAssetAttributeError(Throwable failure) {
			Problem problem = ProblemUtil.createProblem(failure);
			scanProblemList.add(new ScanProblem(problem));
			logger.info("visit failure, problem {}", problem);
		}

		private List<ScanProblem> get() {
			return scanProblemList;
		}
	}

	/**
	 * Used with onErrorResumeNext: an error in the stream becomes a single recorded problem and
	 * the stream then ends empty, so toList still yields the nodes mapped before the error; get()
	 * stays null when no error occurred.
	 */
	private static final class CaptureScanProblem implements Func1<Throwable, Observable<ScanNode>> {
		private final Logger logger = LoggerFactory.getLogger(getClass());
		private final ScanView scan;
		private ScanProblem scanProblem;

		protected CaptureScanProblem(ScanView scan) {
			this.scan = Preconditions.checkNotNull(scan);
		}

		@Override
		public Observable<ScanNode> call(Throwable t) {
			scanProblem = new ScanProblem(ProblemUtil.createProblem(t));
			logger.error("Unable to scan, scan: {} - Exception: {}", scan, t);
			return Observable.empty();
		}

		private ScanProblem get() {
			return scanProblem;
		}
	}

	private ScanEngine() {

	}

	public static ScanEngine create() {
		return new ScanEngine();
	}

	/**
	 * Returns the live set, so callers configure the engine by adding to it before scan.
	 */
	public Set<OptionalScanData> optionalScanData() {
		return optionalScanData;
	}

	public SetMultimap<ClientSignatureType, String> signatureWhiteList() {
		return signatureWhiteList;
	}

	/**
	 * scans the tree below the base directory of the given scan
	 */
	public ScanContainerView scan(ScanView scan, Optional<String> project, Optional<String> release) {
		Preconditions.checkNotNull(project, "project cannot be null");
		Preconditions.checkNotNull(release, "release cannot be null");

		Path baseDir = getBaseDir(scan);
		logger.debug("Start walker, walkPath: {}", baseDir);
		FileSystem scanRoot = FileSystem.from(baseDir);

		// The scanner hands out asset identifiers from this counter; the converter below reads
		// them back through the scanner.
		TreeScanner<Long> scanner = TreeScanner.create(new AtomicLong(-1L), scanRoot.roots());
		ScanNodeConverter toScanNodes = createScanNodeConverter(scanner);

		ScanProblemErrorHandler scanProblemList = new ScanProblemErrorHandler();
		CaptureScanProblem scanProblem = new CaptureScanProblem(scan);

		// Optional keys must be registered before scanPaths runs, or those attributes are not
		// gathered.
		for (OptionalScanData optional : optionalScanData)
			scanner.with(optional.key);

		Stopwatch duration = Stopwatch.createStarted();

		// toBlocking().single() makes this call wait until the whole tree has been walked and
		// converted.
		List<ScanNode> scanNodeList = scanner
				.with(StandardAssetAttributes.IS_DIRECTORY)
				.with(StandardAssetAttributes.IS_ARCHIVE)
				.with(StandardAssetAttributes.SIZE)
				.with(scanProblemList)
				.scanPaths(scanRoot.walk().getPaths().doOnNext(LOG_VISIT_PATH)).map(toScanNodes)
				.onErrorResumeNext(scanProblem).toList().toBlocking().single();
		duration.stop();
		logger.info("Total time: {} seconds to scan path: {}", duration.elapsed(TimeUnit.SECONDS), baseDir);

		// The first view holds the nodes and problems; it is then wrapped again to add the elapsed
		// time in milliseconds.
		ScanContainerView result = new ScanContainerView(scan, scanProblem.get(), scanProblemList.get(), scanNodeList,
				project, release);

		return new ScanContainerView(result, duration.elapsed(TimeUnit.MILLISECONDS), project, release);
	}

	private ScanNodeConverter createScanNodeConverter(final TreeScanner<Long> scanner) {
		Func1<Asset, Long> getIdentifier = new Func1<Asset, Long>() {
			@Override
			public Long call(Asset asset) {
				return scanner.getIdentifier(asset);
			}
		};

		Func1<Asset, Long> getParentId = new Func1<Asset, Long>() {
			@Override
			public Long call(Asset asset) {
				Long parentId = scanner.getParentIdentifier(asset);
				// a negative parent id is treated as no parent
				return parentId != null && parentId < 0L ? null : parentId;
			}

		};
		return ScanNodeConverter.create(getIdentifier, getParentId, scanner.getRoots(), signatureWhiteList);
	}

	private static Path getBaseDir(ScanView scan) {
		String path = scan.getBaseDir();
		// On Windows, a leading slash or backslash is dropped, so "/C:/src" becomes "C:/src",
		// which Paths.get can parse.
		if ("\\".equals(File.separator) && (path.indexOf(File.separator) == 0 || path.indexOf('/') == 0)) {
			path = path.substring(1);
		}

		return Paths.get(path);
	}
}
