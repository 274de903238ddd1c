/*
 * Fields are final and have no getters. Because getter detection is off and field visibility is
 * ANY, Jackson writes the four fields directly and rebuilds the object through the annotated
 * constructor, matching JSON keys to the property names.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.UUID;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Summary of a scan the server created, as written to the status file: its id, base directory,
 * creation time and file count.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ScanSummaryView {

    private final UUID id;

    private final String baseDir;

    /**
     * May be null, so readers of the status file must allow a missing creation time.
     */
    @Nullable
    private final DateTime createdOn;

    private final long fileCount;

    @JsonCreator
    public ScanSummaryView(@JsonProperty("id") final UUID id, @JsonProperty("baseDir") final String baseDir,
            @JsonProperty("createdOn") @Nullable final DateTime createdOn, @JsonProperty("fileCount") final long fileCount) {
        this.id = id;
        this.baseDir = baseDir;
        this.createdOn = createdOn;
        this.fileCount = fileCount;
    }

    @Override
    public String toString() {
        // Lists all four fields, a null createdOn included, since omitNullValues is not used here.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("baseDir", baseDir)
                .add("createdOn", createdOn)
                .add("fileCount", fileCount)
                .toString();
    }
}
