package com.garnorio.rxfiles.file;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Cancellable;

/**
 * A folder tree on the default file system, rooted at one path.
 */
public final class FileSystem {
    private static final Logger logger = LoggerFactory.getLogger(FileSystem.class);

    private static final PathMatcher ALL = new PathMatcher() {
        @Override
        public boolean matches(Path path) {
            return true;
        }
    };

    /**
     * A depth-first walk of the tree: the root first, then each folder before its content.
     * Symbolic links are listed but not followed.
     */
    public static final class Walk {
        private final Path root;
        private final PathMatcher matcher;

        private Walk(Path root, PathMatcher matcher) {
            this.root = root;
            this.matcher = matcher;
        }

        /**
         * Keeps only the paths below the root that the matcher accepts; a rejected folder is
         * skipped with everything in it. The root is always listed.
         */
        public Walk including(final PathMatcher include) {
            checkNotNull(include);
            return new Walk(root, new PathMatcher() {
                @Override
                public boolean matches(Path path) {
                    return matcher.matches(path) && include.matches(path);
                }
            });
        }

        /**
         * Walks the tree again on each subscription. A path whose folder cannot be listed, or
         * whose attributes cannot be read, is still listed; the walk goes on past it.
         */
        public Observable<Path> getPaths() {
            return Observable.create(new Action1<Emitter<Path>>() {
                @Override
                public void call(final Emitter<Path> emitter) {
                    final AtomicBoolean cancelled = new AtomicBoolean();
                    emitter.setCancellation(new Cancellable() {
                        @Override
                        public void cancel() {
                            cancelled.set(true);
                        }
                    });
                    try {
                        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                            private FileVisitResult emit(Path path) {
                                emitter.onNext(path);
                                return cancelled.get() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                            }

                            private boolean included(Path path) {
                                return path.equals(root) || matcher.matches(path);
                            }

                            @Override
                            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                                return included(dir) ? emit(dir) : FileVisitResult.SKIP_SUBTREE;
                            }

                            @Override
                            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                                return included(file) ? emit(file) : FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult visitFileFailed(Path file, IOException e) throws IOException {
                                if (file.equals(root)) {
                                    // A root that cannot be read fails the whole walk.
                                    throw e;
                                }
                                logger.debug("cannot visit: {}", file, e);
                                return included(file) ? emit(file) : FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult postVisitDirectory(Path dir, IOException e) {
                                if (e != null) {
                                    logger.debug("failed listing: {}", dir, e);
                                }
                                return FileVisitResult.CONTINUE;
                            }
                        });
                        emitter.onCompleted();
                    } catch (IOException | RuntimeException e) {
                        emitter.onError(e);
                    }
                }
            }, Emitter.BackpressureMode.BUFFER);
        }
    }

    private final Path root;

    private FileSystem(Path root) {
        this.root = root;
    }

    /**
     * The root is made absolute and normalized, and the walk lists paths in that form.
     */
    public static FileSystem from(Path root) {
        return new FileSystem(root.toAbsolutePath().normalize());
    }

    public Set<Path> roots() {
        return ImmutableSet.of(root);
    }

    public Walk walk() {
        return new Walk(root, ALL);
    }
}
