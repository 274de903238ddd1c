/*
 * Static helper that reads a scan container file with the shared configured ObjectMapper.
 */
package com.garnorio.scan.api.util;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.scan.api.ScanContainerView;

import java.io.File;
import java.io.IOException;

public final class ScanApiUtil {

    private ScanApiUtil() {
    }

    /**
     * Reads a scan container written as JSON, e.g. by ScanReporter.persistScanContainer.
     */
    public static ScanContainerView getScanFromFile(final String fileName) throws IOException {
        // A relative name resolves against the working directory, and a missing file or mismatched
        // JSON surfaces as IOException.
        return JsonUtil.configuredObjectMapper().readValue(new File(fileName), ScanContainerView.class);
    }
}
