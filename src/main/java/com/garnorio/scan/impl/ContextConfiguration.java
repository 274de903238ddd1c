/*
 * Keeps a per-thread stack of configurations, plus one shared instance that forwards every
 * Configuration call to the top of the calling thread's stack. inContext pushes a configuration
 * and returns that instance for try-with-resources, whose close pops it, so each push and pop must
 * pair on the same thread. Child threads inherit the parent's Stack object itself.
 */
package com.garnorio.scan.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import com.garnorio.scan.ConfigBuilder;
import com.garnorio.scan.Configuration;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Controls access to the context {@link Configuration}.
 */
public final class ContextConfiguration extends ForwardingConfiguration implements AutoCloseable {
    private static final ContextConfiguration INSTANCE = new ContextConfiguration();
    private static final ThreadLocal<Stack<Configuration>> context =
            new InheritableThreadLocal<Stack<Configuration>>() {
                @Override
                protected Stack<Configuration> initialValue() {
                    return new Stack<>();
                }
            };

    private ContextConfiguration() {
    }

    protected static ContextConfiguration inContext(Configuration configuration) {
        context.get().push(checkNotNull(configuration));
        return INSTANCE;
    }

    protected static ContextConfiguration inContext(ConfigBuilder builder) {
        return inContext(builder.build());
    }

    /**
     * An empty stack means nothing was pushed on this thread; this is reported as
     * IllegalStateException.
     */
    public static Configuration get() {
        try {
            return context.get().peek();
        } catch (EmptyStackException e) {
            throw new IllegalStateException("no context configuration", e);
        }
    }

    @Override
    public void close() {
        // Pops whatever is on top, so nested contexts must be closed in reverse order of opening.
        context.get().pop();
    }

    @Override
    protected Configuration delegate() {
        return get();
    }
}
