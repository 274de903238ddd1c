/*
 * Command-line scanner built on Tool: initialize fills the shared settings from the parsed
 * options, with defaults for most, and checks that the arguments fit together, and execute then
 * works from those settings. In dry-run read mode execute reports one scan loaded from a file;
 * otherwise it gathers one scan per path argument, filtered by the exclude patterns, and passes
 * each to report. report either writes the scan to a file or sends it through scannerApi, which
 * logs in once and keeps the client for later scans, then writes the status and log files asked
 * for.
 */
package com.garnorio.scan.cli.impl;

import static com.garnorio.scan.cli.impl.ScanClientSettings.*;

import com.garnorio.core.rest.exception.RestException;
import com.garnorio.core.tool.Tool;
import com.garnorio.core.tool.util.ConsoleCallbackHandler;
import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.core.tool.util.OptionalConfig;
import com.garnorio.core.tool.util.UsageException;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanSummaryView;
import com.garnorio.scan.cli.i18n.ScanClientMessages;
import com.garnorio.scan.fsscanner.impl.ClientScanGatherer;
import com.garnorio.scan.processor.api.IScannerApi;
import com.garnorio.scan.processor.api.Scan;
import com.garnorio.scan.processor.api.ScanContainer;
import com.google.common.base.CharMatcher;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The command-line scanner: scans the files and folders given as arguments, and sends each scan
 * to the server or, with --dryRunWriteDir, writes it to a file.
 */
public class ScanClient extends Tool {
    private static final Logger logger = LoggerFactory.getLogger(ScanClient.class);

    private static final ResourceBundle messages = messagesFor(ScanClient.class);

    /**
     * Every option of ScanClientSettings takes a value; exclude and exclude-from may be repeated.
     */
    private static final String[] VALUE_OPTS = { SCHEME_OPT, HOST_OPT, PORT_OPT, CONTEXT_OPT, USERNAME_OPT,
            PASSWORD_OPT, TLSKEY_OPT, TLSCERT_OPT, TLSCERTPASS_OPT, DRY_RUN_WRITE_DIR_OPT, STATUS_WRITE_DIR_OPT,
            LOG_DIR_OPT, BASE_DIR_OPT, RELEASE_OPT, PROJECT_OPT, DRY_RUN_READ_FILE_OPT, SELF_TEST_OPT, EXCLUDE_OPT,
            EXCLUDE_FROM_OPT };

    /**
     * Filled by initialize and read by every later step, including scannerApi.
     */
    private final ScanClientSettings settings = new ScanClientSettings();

    /**
     * Null until the first scan is sent; one login then serves every scan of the run.
     */
    private IScannerApi scannerApi;

    public static void main(final String[] args) {
        // The VM ends with the numeric value of the run's exit status.
        System.exit(scanNoExit(args).status());
    }

    /**
     * Runs the scanner without ending the VM, and logs the line ScanClientUI waits for.
     */
    public static ExitStatus scanNoExit(final String[] args) {
        // Times the whole run call, from the raw arguments to the final status.
        final Stopwatch stopwatch = Stopwatch.createStarted();
        final ExitStatus status = run(new ScanClient(), args);
        logger.info("Finished in {} with status {}", stopwatch.stop(), status);
        return status;
    }

    @Override
    protected Options options() {
        final Options options = super.options();
        for (final String opt : VALUE_OPTS) {
            // Each option is long-only, takes one value per use, and reads its help text from the
            // key "<option>.description" in the message bundle.
            options.addOption(null, opt, true, messages.getString(opt + ".description"));
        }
        return options;
    }

    @Override
    protected String usageFooter() {
        return messages.getString("usage.footer");
    }

    @Override
    protected void initialize(final CommandLine cmd) throws Exception {
        super.initialize(cmd);
        settings.setCommandLine(cmd);
        // Options with a default fall back to it when absent; context, password and the three TLS
        // values stay null instead.
        settings.setScheme(OptionalConfig.option(cmd, SCHEME_OPT).or(SCHEME_DEFAULT_VALUE).get());
        settings.setHost(OptionalConfig.option(cmd, HOST_OPT).or(HOST_DEFAULT_VALUE).get());
        settings.setPort(OptionalConfig.option(cmd, PORT_OPT).or(PORT_DEFAULT_VALUE).get());
        settings.setContext(OptionalConfig.option(cmd, CONTEXT_OPT).orNull());
        settings.setUsername(OptionalConfig.option(cmd, USERNAME_OPT).or(USERNAME_DEFAULT_VALUE).get());
        settings.setPassword(OptionalConfig.option(cmd, PASSWORD_OPT).orNull());
        settings.setTlsKey(OptionalConfig.option(cmd, TLSKEY_OPT).orNull());
        settings.setTlsCert(OptionalConfig.option(cmd, TLSCERT_OPT).orNull());
        settings.setTlsCertPass(OptionalConfig.option(cmd, TLSCERTPASS_OPT).orNull());
        settings.setDryRunWriteDir(OptionalConfig.option(cmd, DRY_RUN_WRITE_DIR_OPT).or(DRY_RUN_WRITE_DIR_DEFAULT_VALUE).get());
        settings.setDryRunReadFile(OptionalConfig.option(cmd, DRY_RUN_READ_FILE_OPT).or(DRY_RUN_READ_FILE_DEFAULT_VALUE).get());
        settings.setStatusWriteDir(OptionalConfig.option(cmd, STATUS_WRITE_DIR_OPT).or(STATUS_WRITE_DIR_DEFAULT_VALUE).get());
        settings.setLogDir(OptionalConfig.option(cmd, LOG_DIR_OPT).or(LOG_DIR_DEFAULT_VALUE).get());
        settings.setBaseDir(OptionalConfig.option(cmd, BASE_DIR_OPT).or(BASE_DIR_DEFAULT_VALUE).get());
        settings.setRelease(OptionalConfig.option(cmd, RELEASE_OPT).or(RELEASE_DEFAULT_VALUE).get());
        settings.setProject(OptionalConfig.option(cmd, PROJECT_OPT).or(PROJECT_DEFAULT_VALUE).get());
        settings.setSelfTest(OptionalConfig.option(cmd, SELF_TEST_OPT).or(SELF_TEST_DEFAULT_VALUE).isBoolean());
        // getOptionValues returns every value of a repeated option, in order, or null when the
        // option is absent.
        settings.addExcludePatterns(cmd.getOptionValues(EXCLUDE_OPT));
        settings.addExcludeFromFiles(cmd.getOptionValues(EXCLUDE_FROM_OPT));

        // A LinkedHashSet keeps the arguments' order and drops repeats; since each path is made
        // absolute and normalized first, "src" and "./src" give one URI and one scan.
        final Set<URI> fileUriSet = new LinkedHashSet<>();
        for (final String path : cmd.getArgs()) {
            fileUriSet.add(Paths.get(path).toAbsolutePath().normalize().toUri());
        }
        settings.setFileUriSet(fileUriSet);

        // With a dry-run file to read, the project option is refused; otherwise at least one path
        // is required, and either failure throws a UsageException before any scan starts.
        if (settings.readFromDryRunFile()) {
            if (settings.isProjectSpecified()) {
                throw new UsageException(messages.getString(ScanClientMessages.INPUT_VALIDATION_DRY_RUN_READ_WITH_PROJECT));
            }
        } else if (fileUriSet.isEmpty()) {
            throw new UsageException(messages.getString(ScanClientMessages.INPUT_VALIDATION_MISSING_PATH_ELEMENT));
        }
    }

    /**
     * Each scan is reported on its own; the run ends with the status of the first one that
     * failed.
     */
    @Override
    protected ExitStatus execute() throws Exception {
        // One reporter serves every scan of the run.
        final ScanReporter reporter = new ScanReporter(settings.getDryRunWriteDir(), settings.getStatusWriteDir(), settings.getLogDir());
        // In this mode the path arguments are not used and exactly one scan, loaded from the file,
        // is reported.
        if (settings.readFromDryRunFile()) {
            final ScanExecResultBuilder result = ScanExecResultBuilder.builder().add(settings);
            return report(reporter, result, reporter.getScanFromFile(settings.getDryRunReadfile()));
        }

        // Excludes join the exclude patterns with the lines of each exclude-from file, read as
        // UTF-8, trimmed, with blank lines skipped; a file that cannot be read stops the run
        // before any scan.
        final List<String> excludes = new ArrayList<>(settings.getExcludePatterns());
        for (final String file : settings.getExcludeFromFiles()) {
            for (final String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    excludes.add(line.trim());
                }
            }
        }
        // One gatherer is reused for every path, with all digests and file dates turned on.
        final ClientScanGatherer gatherer = ClientScanGatherer.getBuilder().project(settings.getProject())
                .release(settings.getRelease()).collectMd5(true).collectSha1(true).collectCleanSha1(true)
                .collectFileDates(true).build();
        ExitStatus status = ExitStatus.SUCCESS;
        for (final URI uri : settings.getFileUriSet()) {
            // A fresh builder per path gives each scan its own start time, status and summary.
            final ScanExecResultBuilder result = ScanExecResultBuilder.builder().add(settings);
            // The filter is rebuilt for each path because patterns are matched relative to that
            // path; null means no filtering.
            gatherer.setFilter(excludes.isEmpty() ? null : excluding(Paths.get(uri), excludes));
            // The scan is named from the URI's path, e.g. "/home/u/my dir/" becomes
            // "home_u_my_dir".
            final ExitStatus scanStatus = report(reporter, result, gatherer.read(uri.toString(), ScanUtil.generatedScanName(uri.getPath())));
            // Later scans still run after a failure; only the first non-success status is kept.
            if (status == ExitStatus.SUCCESS) {
                status = scanStatus;
            }
        }
        return status;
    }

    /**
     * Writes or sends the scan, then its status and log files as asked. A written scan has no id in
     * its summary; a sent one has the server's.
     */
    private ExitStatus report(final ScanReporter reporter, final ScanExecResultBuilder result, final ScanContainerView ce)
            throws Exception {
        // The container goes in first so that build can replace the status with one derived from a
        // problem it records.
        result.add(ce);
        // Writing only never contacts the server, so no login happens in this mode.
        if (settings.isWriteDryRunFileOnly()) {
            result.addDataFileName(reporter.persistScanContainer(ce));
            result.add(new ScanSummaryView(null, ce.getBaseDir(), ce.getCreatedOn(), ce.getFileCount()));
        } else {
            try {
                final Scan scan = scannerApi().create(new ScanContainer(ce));
                logger.info("Scan created: {}", scan);
                result.addScanCreated().add(new ScanSummaryView(scan.getId(), scan.getBaseDir(), scan.getCreatedOn(), scan.getFileCount()));
            } catch (final RestException e) {
                logger.error("The server refused the scan: {} {}", e.getHttpStatus(), e.getMessage());
                result.add(ExitStatus.forHttpStatus(e.getHttpStatus().value()));
            }
        }
        final ScanExecResult scanResult = result.build();
        // The status and log files are written only when their directory was specified.
        if (settings.isStatusDirSpecified()) {
            reporter.reportResultStatus(scanResult);
        }
        if (settings.isLogDirSpecified()) {
            reporter.reportResultLog(scanResult);
        }
        return scanResult.getResult();
    }

    /**
     * Logs in on first use: with the client certificate if one was given, otherwise with the user
     * name and the password from --password or else from PASSWORD_CALLBACK, which asks on the
     * console when nothing has set it.
     */
    private IScannerApi scannerApi() throws IOException, UnsupportedCallbackException {
        if (scannerApi == null) {
            final RestApiFactory factory = new RestApiFactory();
            if (settings.isTlsClientAuth()) {
                scannerApi = factory.getAuthenticatedScannerApi(settings.getHost(), settings.getPort(), settings.getContext(),
                        settings.getTlsKey(), settings.getTlsCert(), settings.getTlsCertProtection());
            } else {
                // A password already on the callback, such as the one ScanClient2 sets from its
                // window, skips the prompt.
                if (settings.getPassword() == null && PASSWORD_CALLBACK.getPassword() == null) {
                    ConsoleCallbackHandler.getInstance().handle(new Callback[] { PASSWORD_CALLBACK });
                }
                final char[] entered = PASSWORD_CALLBACK.getPassword();
                // Precedence: the password option, then the callback's password, then the default.
                final String password = settings.getPassword() != null ? settings.getPassword()
                        : entered != null ? new String(entered) : PASSWORD_DEFAULT_VALUE;
                scannerApi = factory.getAuthenticatedScannerApi(settings.getScheme(), settings.getHost(), settings.getPort(),
                        settings.getContext(), settings.getUsername(), password);
            }
        }
        return scannerApi;
    }

    /**
     * The paths under baseDir that no pattern matches. A pattern is a glob that matches a path when
     * it matches the path relative to baseDir or its name; the walk leaves out what is inside a
     * folder it leaves out.
     */
    private static PathMatcher excluding(final Path baseDir, final List<String> patterns) {
        final List<PathMatcher> matchers = new ArrayList<>();
        for (final String pattern : patterns) {
            // Slashes at either end are dropped, so "/build/" becomes the glob "build"; globs are
            // parsed by the base directory's file system.
            matchers.add(baseDir.getFileSystem().getPathMatcher("glob:" + CharMatcher.is('/').trimFrom(pattern)));
        }
        return new PathMatcher() {
            @Override
            public boolean matches(final Path path) {
                final Path relative = baseDir.relativize(path);
                for (final PathMatcher matcher : matchers) {
                    if (matcher.matches(relative) || matcher.matches(relative.getFileName())) {
                        // Returning false leaves the path out; a path matched by no pattern is
                        // kept.
                        return false;
                    }
                }
                return true;
            }
        };
    }
}
