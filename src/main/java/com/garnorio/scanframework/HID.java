package com.garnorio.scanframework;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Hierarchical identifier of a resource, parsed from its URI. A hierarchical URI such as
 * {@code file:///dir/a.zip} names a path with no container. An opaque URI such as
 * {@code zip:file:%2F%2F%2Fdir%2Fa.zip#lib/b.jar} (ArchiveEntryResource) or
 * {@code dex:<escaped dex URI>#/com/x/Foo.class} (Android) names a path inside the container
 * whose escaped URI is its scheme-specific part; the fragment is the path.
 * <p>
 * Paths are kept as names, without empty or "." segments, so "./a/", "a" and "/a" are the same
 * path "/a". Two HIDs are equal when scheme, container and path are.
 */
public final class HID {

    private static final Splitter PATH_SPLITTER = Splitter.on('/').omitEmptyStrings();

    private static final Joiner PATH_JOINER = Joiner.on('/');

    private final URI uri;

    private final String scheme;

    @Nullable
    private final HID container;

    private final List<String> pathNames;

    private HID(final URI uri, final String scheme, @Nullable final HID container, final List<String> pathNames) {
        this.uri = Preconditions.checkNotNull(uri);
        this.scheme = scheme;
        this.container = container;
        this.pathNames = ImmutableList.copyOf(pathNames);
    }

    public static HID from(final URI uri) {
        if (uri.isOpaque()) {
            return new HID(uri, uri.getScheme(), from(URI.create(uri.getSchemeSpecificPart())), pathNames(uri.getFragment()));
        }
        return new HID(uri, uri.getScheme(), null, pathNames(uri.getPath()));
    }

    private static List<String> pathNames(@Nullable final String path) {
        final ImmutableList.Builder<String> names = ImmutableList.builder();
        if (path != null) {
            for (final String name : PATH_SPLITTER.split(path)) {
                if (!name.equals(".")) {
                    names.add(name);
                }
            }
        }
        return names.build();
    }

    public URI toUri() {
        return uri;
    }

    public String getScheme() {
        return scheme;
    }

    /**
     * The last path name, or "" for the root.
     */
    public String getName() {
        return pathNames.isEmpty() ? "" : Iterables.getLast(pathNames);
    }

    /**
     * The path inside the container (or file system), starting with "/", for example
     * "/etc/os-release".
     */
    public String getPath() {
        return '/' + PATH_JOINER.join(pathNames);
    }

    public List<String> getPathNames() {
        return pathNames;
    }

    public boolean isRoot() {
        return pathNames.isEmpty();
    }

    /**
     * The directory holding this path in the same container, or null for the root.
     */
    @Nullable
    public HID getParent() {
        if (isRoot()) {
            return null;
        }
        final List<String> parentNames = pathNames.subList(0, pathNames.size() - 1);
        final String parentPath = parentNames.isEmpty() ? "/" : '/' + PATH_JOINER.join(parentNames) + '/';
        try {
            final URI parentUri = container == null
                    ? new URI(scheme, uri.getAuthority(), parentPath, null, null)
                    : new URI(scheme, container.toUri().toString(), parentPath);
            return new HID(parentUri, scheme, container, parentNames);
        } catch (final URISyntaxException e) {
            throw new IllegalStateException("failed to construct parent URI of " + uri, e);
        }
    }

    public boolean hasContainer() {
        return container != null;
    }

    /**
     * The archive (or dex file) this is an entry of, or null.
     */
    @Nullable
    public HID getContainer() {
        return container;
    }

    /**
     * The path of the given HID below this one, without a leading "/" ("" for this one itself), or
     * null when it is not in this directory's subtree of the same container.
     */
    @Nullable
    public String getRelativizedPath(final HID other) {
        if (Objects.equals(scheme, other.scheme) && Objects.equals(container, other.container)
                && other.pathNames.size() >= pathNames.size()
                && other.pathNames.subList(0, pathNames.size()).equals(pathNames)) {
            return PATH_JOINER.join(other.pathNames.subList(pathNames.size(), other.pathNames.size()));
        }
        return null;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HID)) {
            return false;
        }
        final HID other = (HID) obj;
        return Objects.equals(scheme, other.scheme) && Objects.equals(container, other.container)
                && pathNames.equals(other.pathNames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scheme, container, pathNames);
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
