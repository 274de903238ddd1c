package com.garnorio.rxfiles.archive.reader;

import java.security.Principal;

import javax.annotation.Nullable;

/**
 * A numeric POSIX id with an optional name. Without a name, getName() gives the id.
 */
public class PosixPrincipal implements Principal {
    private final int id;
    private final @Nullable String name;

    protected PosixPrincipal(int id, @Nullable String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getName() {
        return name != null ? name : Integer.toUnsignedString(id);
    }

    /**
     * Like id(1): "1000(alice)", or "1000" without a name.
     */
    @Override
    public String toString() {
        return Integer.toUnsignedString(id) + (name != null ? "(" + name + ")" : "");
    }
}
