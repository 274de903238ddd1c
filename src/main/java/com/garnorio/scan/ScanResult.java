package com.garnorio.scan;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

/**
 * Represents a set of assets scanned as the result of a call to
 * {@link Scanner#scan(java.net.URI, Configuration)}.
 * Call methods on the {@link ScanResult} object to obtain the
 * assets scanned, wait on termination of the scan operation, or obtain any
 * exception that caused the scan to fail.
 * 
 */
public interface ScanResult {

    /**
     * Blocks until the scan has completed.
     * @throws ExecutionException
     * @throws InterruptedException
     */
    void await() throws ExecutionException, InterruptedException;

    /**
     * Returns an iterable that allows the asset objects to be consumed.
     * @return an iterable over the scanned assets
     */
    Iterable<Asset> iterate(BlockingQueue<Future<Asset>> bq);

    /**
     * Returns the exception that caused the scan to fail.
     * @return the exception that caused the scan to fail
     */
    @Nullable
    Throwable getException();

    /**
     * Stops processing new assets.
     */
    void cancel();
}
