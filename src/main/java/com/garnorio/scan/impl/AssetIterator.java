/*
 * Turns a queue of asset futures, fed by a running scan, into a blocking iterator that ends once
 * the scan's phaser has terminated and the queue is drained. Each element waits on its future, so
 * the caller blocks until that asset is computed.
 */
package com.garnorio.scan.impl;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Throwables.propagateIfPossible;

import com.garnorio.scan.Asset;
import com.google.common.collect.AbstractIterator;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;

/**
 * Iterates over the {@link Asset assets} in the {@link com.garnorio.scan.ScanResult}.
 */
public final class AssetIterator extends AbstractIterator<Asset> {
    private final Phaser phaser;
    private final BlockingQueue<Future<Asset>> assets;

    protected AssetIterator(Phaser phaser, BlockingQueue<Future<Asset>> assets) {
        this.phaser = checkNotNull(phaser);
        this.assets = checkNotNull(assets);
    }

    /** {@inheritDoc} */
    @Override
    protected Asset computeNext() {
        try {
            Future<Asset> asset;
            do {
                // Both conditions are needed: items left after termination are still returned, and
                // an empty queue before termination may yet be filled.
                if (phaser.isTerminated() && assets.isEmpty()) {
                    return endOfData();
                }
                // Whether assets is empty changes even after checking, so poll instead of take
                asset = assets.poll(1L, TimeUnit.SECONDS);
            } while (asset == null);
            return asset.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and ends iteration rather than throwing, so an
            // interrupted consumer just sees fewer assets.
            Thread.currentThread().interrupt();
            return endOfData();
        } catch (ExecutionException e) {
            // Unchecked causes and errors are rethrown unchanged. Checked causes are wrapped
            // because next() cannot declare them.
            propagateIfPossible(e.getCause());
            throw new UndeclaredThrowableException(e.getCause());
        }
    }

    /**
     * Each call to iterator() creates a new iterator over the same shared queue. Because poll
     * removes elements, two iterators split the assets between them instead of each seeing all of
     * them.
     */
    protected static Iterable<Asset> newIterable(final Phaser phaser, final BlockingQueue<Future<Asset>> assets) {
        return new Iterable<Asset>() {
            @Override
            public Iterator<Asset> iterator() {
                return new AssetIterator(phaser, assets);
            }
        };
    }
}
