/*
 * Drives archive traversal for one subscriber under backpressure: each request makes next pull one
 * entry from the subscriber's TraversalState, opening the reader on the first call. A read failure
 * becomes onError wrapped in ArchiveTraversalException, the end of the archive becomes
 * onCompleted, and ending the subscription closes the reader.
 */
package com.garnorio.rxfiles.archive;

import static com.google.common.base.Preconditions.checkNotNull;

import com.garnorio.rxfiles.io.ResourceByteSource;

import java.net.URI;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import rx.Observer;
import rx.observables.SyncOnSubscribe;

class ArchiveWalker extends SyncOnSubscribe<TraversalState, Archive.Entry> {
    private final URI identifier;
    private final ResourceByteSource bytes;
    private final @Nullable Charset encoding;

    ArchiveWalker(URI identifier, ResourceByteSource bytes, @Nullable Charset encoding) {
        this.identifier = checkNotNull(identifier);
        this.bytes = checkNotNull(bytes);
        this.encoding = encoding;
    }

    @Override
    protected TraversalState generateState() {
        return new TraversalState(encoding);
    }

    @Override
    protected TraversalState next(TraversalState state, Observer<? super Archive.Entry> observer) {
        // The first call opens the archive; if no reader can be made, start returns null and the
        // stream completes empty.
        TraversalState.EntryResult next = state.isStarted() ? state.next() : state.start(identifier, bytes);

        if (next != null) {
            // get rethrows a stored read failure; an exception from the subscriber's onNext lands
            // in the same catch and is wrapped the same way.
            try {
                observer.onNext(next.get());
            } catch (Exception e) {
                observer.onError(new ArchiveTraversalException(identifier, e));
            }
        } else {
            observer.onCompleted();
        }

        // The state is mutated in place, so the same object is handed back for the next call.
        return state;
    }

    @Override
    protected void onUnsubscribe(TraversalState state) {
        state.close();
    }
}
