package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * The result of one scan: the scan, the problem that ended it (if any), the problems of single
 * resources, the nodes found, the project and release, and how long it took.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ScanContainerView {

    /**
     * Null when building the scan itself failed.
     */
    @Nullable
    private final ScanView scan;

    @Nullable
    private final ScanProblem scanProblem;

    private final List<ScanProblem> scanNodeProblems;

    private final List<ScanNode> scanNodes;

    private final Optional<String> project;

    private final Optional<String> release;

    /**
     * Milliseconds; 0 until a copy records it.
     */
    private final long duration;

    public ScanContainerView(@Nullable final ScanView scan, @Nullable final ScanProblem scanProblem,
            final List<ScanProblem> scanNodeProblems, final List<ScanNode> scanNodes, final Optional<String> project,
            final Optional<String> release) {
        this(scan, scanProblem, scanNodeProblems, scanNodes, project, release, 0L);
    }

    /**
     * A copy of other with the given duration, project and release.
     */
    public ScanContainerView(final ScanContainerView other, final long duration, final Optional<String> project,
            final Optional<String> release) {
        this(other.scan, other.scanProblem, other.scanNodeProblems, other.scanNodes, project, release, duration);
    }

    @JsonCreator
    private ScanContainerView(@JsonProperty("scan") @Nullable final ScanView scan,
            @JsonProperty("scanProblem") @Nullable final ScanProblem scanProblem,
            @JsonProperty("scanNodeProblems") final List<ScanProblem> scanNodeProblems,
            @JsonProperty("scanNodes") final List<ScanNode> scanNodes,
            @JsonProperty("project") final Optional<String> project,
            @JsonProperty("release") final Optional<String> release,
            @JsonProperty("duration") final long duration) {
        this.scan = scan;
        this.scanProblem = scanProblem;
        this.scanNodeProblems = scanNodeProblems;
        this.scanNodes = scanNodes;
        this.project = project;
        this.release = release;
        this.duration = duration;
    }

    @Nullable
    public ScanProblem getScanProblem() {
        return scanProblem;
    }

    /**
     * Nodes that are not directories, archives included.
     */
    public long getFileCount() {
        long count = 0;
        for (final ScanNode scanNode : scanNodes) {
            if (scanNode.getType() != NodeType.DIRECTORY) {
                count++;
            }
        }
        return count;
    }

    /**
     * The scan's base directory path; null when there is no scan.
     */
    @Nullable
    public String getBaseDir() {
        return scan == null ? null : scan.getBaseDir();
    }

    /**
     * The scan's creation time; null when there is no scan or it has not been created yet.
     */
    @Nullable
    public DateTime getCreatedOn() {
        return scan == null ? null : scan.getCreatedOn();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("scan", scan)
                .add("scanProblem", scanProblem)
                .add("scanNodeProblems", scanNodeProblems.size())
                .add("scanNodes", scanNodes.size())
                .add("project", project)
                .add("release", release)
                .add("duration", duration)
                .toString();
    }
}
