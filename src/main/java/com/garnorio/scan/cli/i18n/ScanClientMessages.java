/*
 * Two constant string keys naming input validation error messages; interface fields are implicitly
 * public, static and final.
 */
package com.garnorio.scan.cli.i18n;

public interface ScanClientMessages {
    static final String INPUT_VALIDATION_MISSING_PATH_ELEMENT = "input.validation.error.missingPathElement";
    static final String INPUT_VALIDATION_DRY_RUN_READ_WITH_PROJECT = "input.validation.error.dryRunReadWithProject";
}
