/*
 * Writes scan outcomes to disk as three kinds of file: a formatted text log, a JSON summary and
 * the JSON scan container. Each kind goes under its own subdirectory ("log", "status" or "data")
 * of a configurable root. All three paths are built the same way by resultFile, which names the
 * file from the scan's base directory and creation time, then has createDataOutputDir make sure
 * the directory exists. The root for a kind must be set, through a constructor or setter, before
 * the matching report method runs.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.util.ScanApiUtil;
import com.garnorio.scan.cli.exception.ScanCliException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScanReporter {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ResultFormatter resultFormatter;

    private String dataRootDir = null;

    private String statusRootDir = null;

    private String logRootDir = null;

    private final ObjectMapper objectMapper;

    public ScanReporter() {
        resultFormatter = new ResultFormatter();
        objectMapper = JsonUtil.configuredObjectMapper();
    }

    public ScanReporter(final String dataRootDir, final String statusRootDir, final String logDir) {
        resultFormatter = new ResultFormatter();
        objectMapper = JsonUtil.configuredObjectMapper();
        logRootDir = logDir;
        this.dataRootDir = dataRootDir;
        this.statusRootDir = statusRootDir;
    }

    /**
     * Leaves statusRootDir null, so setStatusRootDir is needed before reportResultStatus.
     */
    public ScanReporter(final ResultFormatter resultFormatter, final String dataRootDir, final String logRootDir) {
        this.resultFormatter = resultFormatter;
        this.dataRootDir = dataRootDir;
        this.logRootDir = logRootDir;
        objectMapper = JsonUtil.configuredObjectMapper();
    }

    public String getDataRootDir() {
        return dataRootDir;
    }

    public void setDataRootDir(final String rootDirOverride) {
        dataRootDir = rootDirOverride;
    }

    public String getStatusRootDir() {
        return statusRootDir;
    }

    public void setStatusRootDir(final String rootDirOverride) {
        statusRootDir = rootDirOverride;
    }

    public String getLogRootDir() {
        return logRootDir;
    }

    public void setLogRootDir(final String logRootDir) {
        this.logRootDir = logRootDir;
    }

    /**
     * Results are handled in order, and an exception from building a path stops the loop at that
     * result.
     */
    public void reportResultLog(final List<ScanExecResult> resultList) throws IOException {
        for (final ScanExecResult result : resultList) {
            reportResultLog(result);
        }
    }

    /**
     * Results without a container are skipped. An IOException from opening or writing the file is
     * logged and swallowed, while one raised while resolving the path, outside the try,
     * propagates.
     */
    public void reportResultLog(final ScanExecResult result) throws IOException {
        PrintWriter writer = null;
        if (result.getScanContainer() == null) {
            return;
        }
        final File file = logFile(result.getScanContainer());
        logger.info("Logging to file: {}", file);
        System.out.println("Logging to file: " + file);
        try {
            // PrintWriter creates the file or truncates an existing one, so a repeated name
            // overwrites the earlier log.
            writer = new PrintWriter(file, Charset.defaultCharset().name());
            writer.write(resultFormatter.format(result));
        } catch (final IOException x) {
            logger.error("reportResultLog: IOException: {}", x.getMessage());
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public void reportResultStatus(final List<ScanExecResult> resultList) throws URISyntaxException, IOException {
        for (final ScanExecResult result : resultList) {
            reportResultStatus(result);
        }
    }

    /**
     * Returns the written path, or null when the container or summary is missing. Jackson write
     * errors propagate here, unlike in reportResultLog.
     */
    public String reportResultStatus(final ScanExecResult result) throws URISyntaxException, IOException {
        if ((result.getScanContainer() == null) || (result.getScanSummary() == null)) {
            return null;
        }
        final File statusFile = statusFile(result);
        logger.info("Persist ScanSummary to file...");
        objectMapper.writeValue(statusFile, result.getScanSummary());
        logger.info("Pesisted status: {}", statusFile);
        return statusFile.getPath();
    }

    /**
     * Serializes the whole container to JSON under the data root and returns the file's path.
     */
    public String persistScanContainer(final ScanContainerView ce) throws URISyntaxException, IOException {
        final File reportFile = dataFile(ce);
        logger.info("Persist ScanContainer to file...");
        objectMapper.writeValue(reportFile, ce);
        logger.info("Persisted result: {}", reportFile);
        return reportFile.getPath();
    }

    private File logFile(final ScanContainerView ce) throws IOException {
        return resultFile(ce, "log", "log", logRootDir);
    }

    private File dataFile(final ScanContainerView ce) throws IOException {
        return resultFile(ce, "data", "json", dataRootDir);
    }

    private File statusFile(final ScanExecResult result) throws IOException {
        return resultFile(result.getScanContainer(), "status", "json", statusRootDir);
    }

    private File resultFile(final ScanContainerView ce, final String subDirectory, final String ext, final String rootDir) throws IOException {
        // Name is the generated scan name, a dash and the creation time, with every colon removed;
        // a time part like 10:15:30 becomes 101530. Without createdOn the current time is used, so
        // log, status and data files for the same container may get different names.
        final String reportFile = (ScanUtil.generatedScanName(ce.getBaseDir()) + "-" + (ce.getCreatedOn() == null ? new DateTime() : ce.getCreatedOn())).replaceAll(":", "");
        final String reportDir = createDataOutputDir(subDirectory, rootDir);
        // The directory comes from createDataOutputDir, which has already verified that it exists.
        final File file = new File(reportDir + File.separator + reportFile + "." + ext);
        logger.info("Creating data output file: {}", (reportDir + File.separator + reportFile + "." + ext));
        return file;
    }

    /**
     * Verify and create data output directory
     *
     * @throws IOException
     */
    private String createDataOutputDir(final String name, final String rootDir) throws IOException, ScanCliException {
        // The canonical form resolves relative paths and ".." against the working directory, so
        // the logged and returned paths are absolute.
        final File root = new File(FilenameUtils.separatorsToSystem(rootDir)).getCanonicalFile();
        final File dir = new File(root, name);
        // mkdirs returns false both on failure and when the directory already exists, so the
        // result is only logged and the exists check below decides.
        final boolean createResult = dir.mkdirs();
        logger.debug("Creating output directory for new scan file: - rootDir:'{}' - new directory, {}: ? result={}", rootDir, dir.getPath(), createResult);
        if (!dir.exists()) {
            logger.error("Check permissions. Unable to create data output directory: " + dir);
            throw new ScanCliException("Unable to create output directory: " + dir);
        }
        return dir.getPath();
    }

    public ScanContainerView getScanFromFile(final String fileName) throws IOException {
        return ScanApiUtil.getScanFromFile(fileName);
    }
}
