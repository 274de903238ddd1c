/*
 * Holds the outcome of one scan run in final fields set once by the constructor: the exit status,
 * data file name, container, scan and summary views, start and end dates, the client settings and
 * a created flag. Getters return the stored references unchanged; getFileCount is the only derived
 * value.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanSummaryView;
import com.garnorio.scan.api.ScanView;

import java.util.Date;

public class ScanExecResult {
    private final ExitStatus result;

    private final String dataFileName;

    private final ScanContainerView scanContainer;

    private final ScanView scanResult;

    private final ScanSummaryView scanSummary;

    private final Date scanDate;

    private final Date scanEndDate;

    private final ScanClientSettings scanClientSettings;

    private final boolean isScanCreated;

    /**
     * Stores every argument as given, with no null checks or copies, so later changes to the
     * passed Date objects show through the getters.
     */
    public ScanExecResult(ScanClientSettings scanClientSettings, ExitStatus result, String dataFileName,
            ScanContainerView scanContainer, ScanView scanResult, ScanSummaryView scanSummary, Date scanDate,
            Date scanEndDate, boolean isScanCreated) {
        this.result = result;
        this.dataFileName = dataFileName;
        this.scanContainer = scanContainer;
        this.scanResult = scanResult;
        this.scanSummary = scanSummary;
        this.scanDate = scanDate;
        this.scanEndDate = scanEndDate;
        this.scanClientSettings = scanClientSettings;
        this.isScanCreated = isScanCreated;
    }

    public ExitStatus getResult() {
        return result;
    }

    public String getDataFileName() {
        return dataFileName;
    }

    public ScanContainerView getScanContainer() {
        return scanContainer;
    }

    /**
     * Returns 0 when no container was supplied, so callers can read a count without a null check;
     * otherwise it returns the container's own file count.
     */
    public long getFileCount() {
        return scanContainer == null ? 0 : getScanContainer().getFileCount();
    }

    public ScanView getScanResult() {
        return scanResult;
    }

    public ScanSummaryView getScanSummary() {
        return scanSummary;
    }

    public Date getScanDate() {
        return scanDate;
    }

    public Date getScanEndDate() {
        return scanEndDate;
    }

    public ScanClientSettings getScanClientSettings() {
        return scanClientSettings;
    }

    public boolean isScanCreated() {
        return isScanCreated;
    }

    /**
     * Concatenates every field, so null fields print as "null" and non-null ones use their own
     * toString.
     */
    @Override
    public String toString() {
        return "ScanExecResult [scanClientSettings=" + scanClientSettings + ", result=" + result + ", dataFileName="
                + dataFileName + ", scanContainer=" + scanContainer + ", scanResult=" + scanResult + ", scanSummary="
                + scanSummary + ", scanDate=" + scanDate + ", scanEndDate=" + scanEndDate + ", scanCreated="
                + isScanCreated + "]";
    }
}
