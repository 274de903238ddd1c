/*
 * Collects the pieces of one scan run and turns them into a ScanExecResult. The start time is
 * taken when builder() creates the instance and the completion time when build() runs, so the
 * builder belongs at the start of the run. The add methods may be called in any order, and a later
 * call replaces an earlier value of the same kind.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanSummaryView;
import com.garnorio.scan.api.ScanView;

import java.util.Date;

public final class ScanExecResultBuilder {

    private final long startTime;

    private ExitStatus result;

    private String dataFileName;

    private ScanContainerView scanContainer;

    private ScanView scanResult;

    private ScanSummaryView scanSummary;

    private ScanClientSettings scanClientSettings;

    private boolean isScanCreated;

    /**
     * The exit status starts at SUCCESS, so a run that never records a status reports success.
     */
    private ScanExecResultBuilder() {
        isScanCreated = false;
        result = ExitStatus.SUCCESS;
        startTime = System.currentTimeMillis();
    }

    public static ScanExecResultBuilder builder() {
        return new ScanExecResultBuilder();
    }

    public ScanExecResult build() {
        final long completionTime = System.currentTimeMillis();

        ExitStatus exitStatus = null;
        // A scan problem in the container overrides any status set through add(ExitStatus). For
        // example, after add(ExitStatus.SUCCESS), a container whose problem names an exception
        // type still yields ExitStatus.forExceptionString of that type.
        if (scanContainer != null && scanContainer.getScanProblem() != null) {
            exitStatus = ExitStatus.forExceptionString(scanContainer.getScanProblem().getProblem().getExceptionType());
        } else {
            exitStatus = result;
        }

        // Each call takes its own completion time, while the start time stays the one fixed at
        // creation.
        return new ScanExecResult(scanClientSettings, exitStatus, dataFileName, scanContainer, scanResult, scanSummary, new Date(startTime), new Date(completionTime), isScanCreated);
    }

    public ScanExecResultBuilder add(final ScanClientSettings scanClientSettings) {
        this.scanClientSettings = scanClientSettings;
        return this;
    }

    public ScanExecResultBuilder add(final ExitStatus result) {
        this.result = result;
        return this;
    }

    public ScanExecResultBuilder addDataFileName(final String dataFileName) {
        this.dataFileName = dataFileName;
        return this;
    }

    public ScanExecResultBuilder add(final ScanContainerView ce) {
        this.scanContainer = ce;
        return this;
    }

    public ScanExecResultBuilder add(final ScanView scan) {
        this.scanResult = scan;
        return this;
    }

    public ScanExecResultBuilder add(final ScanSummaryView summary) {
        this.scanSummary = summary;
        return this;
    }

    public ScanExecResultBuilder addScanCreated() {
        isScanCreated = true;
        return this;
    }
}
