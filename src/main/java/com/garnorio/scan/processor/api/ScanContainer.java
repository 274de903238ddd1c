package com.garnorio.scan.processor.api;

import com.garnorio.scan.api.ScanContainerView;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * What is sent to create a scan: the scan container as the client gathered it, written as the same JSON as a dry-run
 * scan file.
 */
public class ScanContainer {

    private final ScanContainerView scanContainerView;

    public ScanContainer(final ScanContainerView scanContainerView) {
        this.scanContainerView = scanContainerView;
    }

    @JsonValue
    public ScanContainerView getScanContainerView() {
        return scanContainerView;
    }
}
