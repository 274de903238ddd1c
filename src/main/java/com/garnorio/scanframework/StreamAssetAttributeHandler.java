/*
 * Lets several content-derived attributes share one pass over the bytes. create resolves the
 * handler observable into one State per handler when the stream is made. Each write goes to the
 * wrapped stream first, then to every state in order. The first close computes each state's
 * result, publishes the list, and then closes the wrapped stream. Attributes can therefore only be
 * read once the stream is closed.
 */
package com.garnorio.scanframework;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import rx.Observable;

/**
 * Computes one attribute from the content bytes as they stream past, so several of them share a
 * single read. One handler serves many resources: each resource gets its own state S, and the value
 * T is taken from that state once the content is done.
 */
public abstract class StreamAssetAttributeHandler<S, T> {

    /**
     * Writes through to an output stream and feeds every handler the same bytes. Closing it closes
     * the output stream and computes the attributes; a second close does nothing.
     */
    static final class AssetAttributeHandlerOutputStream extends OutputStream {

        private final OutputStream out;

        private final List<State<?, ?>> states;

        private final AtomicBoolean closed = new AtomicBoolean();

        /**
         * Volatile so that a thread reading assetAttributes sees the list another thread set
         * during close.
         */
        private volatile List<AssetAttribute> assetAttributes = ImmutableList.of();

        private AssetAttributeHandlerOutputStream(final OutputStream out, final List<State<?, ?>> states) {
            this.out = Preconditions.checkNotNull(out);
            this.states = states;
        }

        static AssetAttributeHandlerOutputStream create(final OutputStream out,
                final Observable<StreamAssetAttributeHandler<?, ?>> handlers) {
            final ImmutableList.Builder<State<?, ?>> states = ImmutableList.builder();
            // Subscribes synchronously. A deferred handler source, such as the standard hash
            // handlers, is evaluated here, so the handlers are fixed for the life of this stream.
            for (final StreamAssetAttributeHandler<?, ?> handler : handlers.toBlocking().toIterable()) {
                states.add(State.of(handler));
            }
            return new AssetAttributeHandlerOutputStream(out, states.build());
        }

        @Override
        public void write(final int b) throws IOException {
            // Routed through the range write, so handlers only need to implement the range form of
            // update.
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            // The wrapped stream is written first; if it throws, no state receives that chunk.
            out.write(b, off, len);
            for (final State<?, ?> state : states) {
                state.update(b, off, len);
            }
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() throws IOException {
            // Only the first close does any work; a later close neither recomputes the results nor
            // closes the wrapped stream again.
            if (closed.compareAndSet(false, true)) {
                final ImmutableList.Builder<AssetAttribute> result = ImmutableList.builder();
                for (final State<?, ?> state : states) {
                    final AssetAttribute attribute = state.result();
                    if (attribute != null) {
                        result.add(attribute);
                    }
                }
                // Published before out.close, so the attributes can still be read even if closing
                // the wrapped stream throws.
                assetAttributes = result.build();
                out.close();
            }
        }

        /**
         * Empty until closed.
         */
        Observable<AssetAttribute> assetAttributes() {
            return Observable.from(assetAttributes);
        }
    }

    private static final class State<S, T> {

        private final StreamAssetAttributeHandler<S, T> handler;

        private final S state;

        private State(final StreamAssetAttributeHandler<S, T> handler) {
            this.handler = handler;
            // newState runs once per handler per stream, so no state S is shared between two
            // resources.
            this.state = handler.newState();
        }

        private static <S, T> State<S, T> of(final StreamAssetAttributeHandler<S, T> handler) {
            return new State<>(handler);
        }

        private void update(final byte[] b, final int off, final int len) {
            handler.update(state, b, off, len);
        }

        @Nullable
        private AssetAttribute result() {
            final T value = handler.result(state);
            // A null result leaves the attribute out rather than recording a null value.
            return value != null ? AssetAttribute.of(handler.key, value) : null;
        }
    }

    private final Asset.Key<T> key;

    protected StreamAssetAttributeHandler(final Asset.Key<T> key) {
        this.key = Preconditions.checkNotNull(key);
    }

    protected abstract S newState();

    /**
     * Only b[off] through b[off + len - 1] belong to this chunk; the array is the caller's, and an
     * implementation that keeps the bytes must copy them.
     */
    protected abstract void update(S state, byte[] b, int off, int len);

    @Nullable
    protected abstract T result(S state);
}
