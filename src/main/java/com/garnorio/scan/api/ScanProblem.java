/*
 * Wraps one Problem so the same JSON shape serves both a whole scan's failure and each resource's
 * failure. Jackson reads and writes the field directly and builds instances through the annotated
 * constructor.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * A problem of a whole scan or of one of its resources.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ScanProblem {

    private final Problem problem;

    @JsonCreator
    public ScanProblem(@JsonProperty("problem") final Problem problem) {
        this.problem = problem;
    }

    public Problem getProblem() {
        return problem;
    }

    @Override
    public String toString() {
        // Shows the wrapped problem, whose own toString leaves out the stack.
        return MoreObjects.toStringHelper(this).add("problem", problem).toString();
    }
}
