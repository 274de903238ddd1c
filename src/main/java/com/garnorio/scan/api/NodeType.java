/*
 * Kinds of scan node; every kind but DIRECTORY counts as a file.
 */
package com.garnorio.scan.api;

public enum NodeType {
    DIRECTORY,
    ARCHIVE,
    FILE
}
