/*
 * Decorates a file visitor so that, after the wrapped visitor handles a file, the file is also
 * tried as a file system through MoreFileSystems. If that succeeds, each root of the new file
 * system is walked through the given Walker with the wrapped visitor. A ProviderNotFoundException
 * is passed over silently, and an I/O error is logged and swallowed, so one unreadable file does
 * not end the walk. Directories are handled by the wrapped visitor alone.
 */
package com.garnorio.scan.impl;

import static java.nio.file.FileVisitResult.CONTINUE;

import com.garnorio.scan.Configuration;
import com.garnorio.scan.core.nio.file.InterruptibleFileVisitor;
import com.garnorio.scan.core.nio.file.MoreFileSystems;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PseudoFileSystemVisitor extends InterruptibleFileVisitor<Path> {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Walker walker;

    public PseudoFileSystemVisitor(FileVisitor<Path> visitor, Walker walker) {
        super(visitor);
        this.walker = walker;
    }

    /**
     * If the path is a valid pseudo-file system, walks each of its roots with this visitor's delegate
     * for recursive descent, then continues.
     * Otherwise, does nothing.
     * 
     * {@inheritDoc}
     */
    @Override
    public FileVisitResult visitFile(final Path file, BasicFileAttributes attrs) throws IOException {
        final FileVisitResult result = super.visitFile(file, attrs);

        // Only files the wrapped visitor answered with CONTINUE are opened; AssetFileVisitor
        // answers SKIP_SUBTREE for paths its traversal matcher rejects.
        if (result == CONTINUE) {
            try {
                // The nested walks use the configuration for this file, which each nested walk
                // task then pushes as its thread's context.
                final Configuration pathConfig = ContextConfiguration.get().forPath(file);
                final FileSystem fileSystem = MoreFileSystems.newFileSystem(
                        file,
                        pathConfig.fileSystemEnvironment());

                for (Path root : fileSystem.getRootDirectories()) {
                    // When the walker is a DefaultWalker, it wraps this delegate in a new
                    // PseudoFileSystemVisitor, so file systems found inside this one are explored
                    // too.
                    walker.walkFileTree(root, pathConfig, delegate());
                }

            } catch (ProviderNotFoundException e) {
                return CONTINUE;
            } catch (IOException e) {
                logger.warn(file.toString() + ": " + e);
                return CONTINUE;
            }
        }

        return result;
    }
}
