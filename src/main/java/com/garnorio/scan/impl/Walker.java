package com.garnorio.scan.impl;

import com.garnorio.scan.Configuration;

import java.nio.file.FileVisitor;
import java.nio.file.Path;

/**
 * A {@code Walker} visits the contents of a file tree.
 * 
 * @see java.nio.file.Files#walkFileTree(Path, java.util.Set, int, FileVisitor)
 */
public interface Walker {
    /**
     * Visits a file tree.
     * 
     * @param start the start {@link Path}.
     * @param config the {@link Configuration}.
     * @param visitor the {@link FileVisitor}.
     */
    void walkFileTree(Path start, Configuration config, FileVisitor<Path> visitor);
}
