/*
 * Runs file-tree walks as tasks on one executor and tracks them with a phaser that also serves as
 * the scan result. Each walk task registers a party when it is created and deregisters when it is
 * done, and this includes nested walks started for pseudo file systems. The phaser therefore
 * advances only after every walk has finished. The walker holds a party of its own until the first
 * walkFileTree call has submitted its task, so the count cannot reach zero before the first walk
 * has finished. At zero parties the executor is shut down and the phaser terminates, which
 * releases await and ends iteration.
 */
package com.garnorio.scan.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import com.garnorio.scan.Asset;
import com.garnorio.scan.Configuration;
import com.garnorio.scan.ScanResult;

import java.io.IOException;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Phaser;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @see com.garnorio.scan.Scanner
 */
public final class DefaultWalker implements Walker {
    /**
     * Pushes the walk's configuration as the thread's context for the duration of the walk, so the
     * visitor's ContextConfiguration lookups see it. Try-with-resources pops it even if the walk
     * throws.
     */
    private static final class WalkerTask implements Callable<Path> {
        private final Path start;
        private final Configuration config;
        private final FileVisitor<Path> visitor;

        protected WalkerTask(Path start, Configuration config, FileVisitor<Path> visitor) {
            this.start = checkNotNull(start, "start: null");
            this.config = checkNotNull(config, "config: null");
            this.visitor = checkNotNull(visitor, "visitor: null");
        }

        @Override
        public Path call() throws IOException {
            try (ContextConfiguration config = ContextConfiguration.inContext(this.config)) {
                return Files.walkFileTree(start, config.fileVisitOptions(), config.maxDepth(), visitor);
            }
        }
    }

    private final class WalkerProgressTask extends FutureTask<Path> {
        protected WalkerProgressTask(Path start, Configuration config, FileVisitor<Path> visitor) {
            super(new WalkerTask(start, config, visitor));
            // Registers in the constructor, before execute, so the party already exists when a
            // same-thread executor runs the task and finishes it.
            progress.register();
        }

        @Override
        protected void done() {
            // FutureTask calls done after normal completion, failure or cancellation, releasing
            // this task's party in each case.
            progress.arriveAndDeregister();
        }

        @Override
        protected void setException(Throwable t) {
            // Stored before super.setException runs done(), which releases the party, so await
            // sees it. When several walks fail, the last recorded exception is kept.
            progress.exception = t;
            super.setException(t);
        }
    }

    private class WalkerResult extends Phaser implements ScanResult {
        private Throwable exception;

        /**
         * Returning true terminates the phaser. This happens when no parties remain, after
         * shutting the executor down, or at any advance once the executor was already shut down,
         * for example by cancel.
         */
        @Override
        protected boolean onAdvance(int phase, int registeredParties) {
            if (registeredParties == 0) {
                executor.shutdown();
                return true;
            }
            return executor.isShutdown();
        }

        @Override
        public void await() throws ExecutionException, InterruptedException {
            // Example: the first walk is submitted at phase 0, so 0 is recorded, and this blocks
            // until the last walk task deregisters and the phase moves on. Before any walk, the
            // recorded value is -1, which does not match the current phase, so this returns at
            // once.
            this.awaitAdvanceInterruptibly(finalPhase.get());
            // Reports a walk failure only after all walks have ended, so no walk is still running
            // when this is thrown.
            if (this.exception != null) {
                throw new ExecutionException(this.exception);
            }
        }

        @Override
        public void cancel() {
            // Stops the executor and attempts to interrupt the tasks it is running.
            executor.shutdownNow();
        }

        @Override
        public Iterable<Asset> iterate(BlockingQueue<Future<Asset>> assets) {
            return AssetIterator.newIterable(this, assets);
        }

        @Override
        public Throwable getException() {
            return this.exception;
        }
    }

    private final ExecutorService executor;
    private final WalkerResult progress;
    /**
     * Phase at which the first walk was submitted, or -1 until then.
     */
    private final AtomicInteger finalPhase = new AtomicInteger(-1);

    protected DefaultWalker(ExecutorService executor) {
        this.executor = executor;
        this.progress = new WalkerResult();
        // The walker's own party, released by the first walkFileTree call.
        progress.register();
    }

    @Override
    public void walkFileTree(Path start, Configuration config, FileVisitor<Path> visitor) {
        final FileVisitor<Path> decoratedVisitor = new PseudoFileSystemVisitor(visitor, this);
        final WalkerProgressTask task = new WalkerProgressTask(start, config, decoratedVisitor);
        executor.execute(task);
        // Only the first call records the phase and drops the walker's party; later calls come
        // from nested pseudo file-system walks. With a same-thread executor, the first walk and
        // its nested walks have already finished inside execute, the walker's party having kept
        // the phaser from advancing. The phase read here is therefore still the starting one, and
        // deregistering brings the count to zero.
        if (finalPhase.compareAndSet(-1, progress.getPhase())) {
            progress.arriveAndDeregister();
        }
    }

    protected ScanResult result() {
        return this.progress;
    }
}
