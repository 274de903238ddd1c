/*
 * Immutable value for a scan as the server returns it. Jackson builds it through the annotated
 * constructor from JSON properties of the same names. hostName and ownerEntityKeyToken have no
 * getter and appear only in toString.
 */
package com.garnorio.scan.processor.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * A scan as the server holds it: the id it gave the scan, when it took it in, where the scan came from and how many
 * nodes and files it read from the sent container.
 */
public class Scan {

    private final UUID id;

    private final DateTime createdOn;

    private final String hostName;

    private final String ownerEntityKeyToken;

    private final String baseDir;

    private final long nodeCount;

    private final long fileCount;

    /**
     * Each parameter binds by its JsonProperty name. Under Jackson's defaults, a missing nodeCount
     * or fileCount becomes 0, because they are primitive longs, while a missing object property
     * becomes null.
     */
    @JsonCreator
    public Scan(@JsonProperty("id") final UUID id, @JsonProperty("createdOn") final DateTime createdOn,
            @JsonProperty("hostName") final String hostName,
            @JsonProperty("ownerEntityKeyToken") final String ownerEntityKeyToken,
            @JsonProperty("baseDir") final String baseDir, @JsonProperty("nodeCount") final long nodeCount,
            @JsonProperty("fileCount") final long fileCount) {
        this.id = id;
        this.createdOn = createdOn;
        this.hostName = hostName;
        this.ownerEntityKeyToken = ownerEntityKeyToken;
        this.baseDir = baseDir;
        this.nodeCount = nodeCount;
        this.fileCount = fileCount;
    }

    public UUID getId() {
        return id;
    }

    public DateTime getCreatedOn() {
        return createdOn;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    public long getFileCount() {
        return fileCount;
    }

    @Override
    public String toString() {
        // Includes every field, including the two that have no getter, so logs show the host and
        // owner token.
        return MoreObjects.toStringHelper(this).add("id", id).add("createdOn", createdOn).add("hostName", hostName)
                .add("ownerEntityKeyToken", ownerEntityKeyToken).add("baseDir", baseDir).add("nodeCount", nodeCount)
                .add("fileCount", fileCount).toString();
    }
}
