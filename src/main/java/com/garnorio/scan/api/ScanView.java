package com.garnorio.scan.api;

import com.garnorio.core.version.Version;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.net.URI;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * What was scanned, where and by which client: container and signature versions, host, owner
 * token and base directory, plus the creation time and name of the scan once they are known.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ScanView {

    private final Version scanContainerVersion;

    private final Version signatureVersion;

    private final String hostName;

    private final String ownerEntityKeyToken;

    private final URI baseDir;

    /**
     * Null until the scan has been created.
     */
    @Nullable
    private final DateTime createdOn;

    /**
     * Empty when the scan has no name of its own.
     */
    private final String name;

    @JsonCreator
    public ScanView(@JsonProperty("scanContainerVersion") final Version scanContainerVersion,
            @JsonProperty("signatureVersion") final Version signatureVersion,
            @JsonProperty("hostName") final String hostName,
            @JsonProperty("ownerEntityKeyToken") final String ownerEntityKeyToken,
            @JsonProperty("baseDir") final URI baseDir,
            @JsonProperty("createdOn") @Nullable final DateTime createdOn,
            @JsonProperty("name") final String name) {
        this.scanContainerVersion = scanContainerVersion;
        this.signatureVersion = signatureVersion;
        this.hostName = hostName;
        this.ownerEntityKeyToken = ownerEntityKeyToken;
        this.baseDir = baseDir;
        this.createdOn = createdOn;
        this.name = name;
    }

    /**
     * The decoded path of the base directory URI, e.g. "/opt/x" or, on Windows, "/C:/scans".
     */
    public String getBaseDir() {
        return baseDir.getPath();
    }

    @Nullable
    public DateTime getCreatedOn() {
        return createdOn;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("scanContainerVersion", scanContainerVersion)
                .add("signatureVersion", signatureVersion)
                .add("hostName", hostName)
                .add("baseDir", baseDir)
                .add("createdOn", createdOn)
                .add("name", name)
                .toString();
    }
}
