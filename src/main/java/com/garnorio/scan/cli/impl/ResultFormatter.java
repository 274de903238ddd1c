/*
 * Turns a finished scan run into "Label: value" lines in a fixed order, each ended by the platform
 * line separator, with every null value left out. The values come from the run result, its
 * settings and its scan container.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.scan.api.ScanContainerView;

/**
 * Formats the result of one scan run as the text of its log file.
 */
public class ResultFormatter {

    public String format(final ScanExecResult result) {
        final ScanContainerView ce = result.getScanContainer();
        final ScanClientSettings settings = result.getScanClientSettings();
        final StringBuilder text = new StringBuilder();
        line(text, "Base directory", ce.getBaseDir());
        // orNull turns an absent project or release into null, so its line is dropped.
        line(text, "Project", settings.getProject().orNull());
        line(text, "Release", settings.getRelease().orNull());
        line(text, "Started", result.getScanDate());
        line(text, "Ended", result.getScanEndDate());
        line(text, "Files", result.getFileCount());
        line(text, "Data file", result.getDataFileName());
        line(text, "Scan created", result.isScanCreated());
        line(text, "Problem", ce.getScanProblem() == null ? null : ce.getScanProblem().getProblem());
        // The text built here is never null, so a status line is always written: the constant's
        // name followed by its toString text in parentheses.
        line(text, "Status", result.getResult().name() + " (" + result.getResult() + ")");
        return text.toString();
    }

    /**
     * Leaves out values that are not set.
     */
    private static void line(final StringBuilder text, final String label, final Object value) {
        if (value != null) {
            text.append(label).append(": ").append(value).append(System.lineSeparator());
        }
    }
}
