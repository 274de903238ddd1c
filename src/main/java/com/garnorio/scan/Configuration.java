package com.garnorio.scan;

import com.garnorio.scan.AssetHandler.Key;
import com.garnorio.scan.core.util.concurrent.FutureCallbackList;

import java.nio.file.FileVisitOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The configuration object controls the file filtering, execution policy and
 * operations of the {@link Scanner}. Instances of this object may be
 * constructed via the {@link ConfigBuilder#newBuilder()} method.
 * 
 */
public interface Configuration {
    /**
     * Returns the configuration applicable to the specified paths specified
     * via {@link ConfigBuilder#forPaths(java.nio.file.PathMatcher)}.
     * 
     * @param path an absolute (non-relative) path being scanned
     * @return the configuration applicable to this path or this
     *         {@link Configuration} if no sub-configuration matches the
     *         file
     */
    Configuration forPath(Path path);

    /**
     * Specifies a map whose entries constitute file system environment
     * properties.
     * 
     * @return a non-null map of properties
     * @see {@link FileSystem#provider()}
     * @see {@link FileSystems#newFileSystem(URI, Map)}
     * @see {@link Paths#get(URI)}
     */
    Map<String, ?> fileSystemEnvironment();

    /**
     * Returns the maximum depth the {@link Scanner} will traverse a
     * directory hierarchy. This quantity corresponds to the depth-limiting
     * behavior of a traditional depth-first search algorithm. If the only
     * configuration object is this object and the maximum depth is set to
     * {@code 0}, only the initial file will be scanned. If it is set to
     * {@code 1}, then the {@link Scanner} will scan the initial file (if
     * not a directory) or the children of the initial file (if a
     * directory). By default the maximum depth is effectively infinite.
     * <p>
     * A {@link Configuration} will inherit the maximum depth from a parent
     * {@link Configuration} if a specific value was not specified.
     * 
     * @return the maximum directory recursion depth
     */
    int maxDepth();

    /**
     * Returns a set of flags controlling the behavior of the
     * {@link Scanner} when a symbolic link is encountered. By default,
     * the {@link Scanner} follows all symbolic links as if they were
     * transparent.
     * <p>
     * A {@link Configuration} will inherit the set of file visit options
     * from a parent {@link Configuration} if a specific set was not
     * specified.
     * 
     * @return the set of file visit options
     */
    Set<FileVisitOption> fileVisitOptions();

    /**
     * Returns the {@link PathMatcher} used to control which files this
     * {@link Configuration} will acccept. It is distinct from
     * {@link #traversalPathMatcher()}, which allows a path to be traversed
     * without being accepted for further processing.
     * <p>
     * A {@link Configuration} will inherit the file matcher from a parent
     * {@link Configuration} if a specific value was not specified.
     * 
     * @return the path matcher
     */
    PathMatcher assetPathMatcher();

    /**
     * Returns a {@link PathMatcher} used to control which files are
     * traversed by this configuration. If a file is not traversed, then
     * none of its children are visited. Note that this matcher is
     * distinct from the {@link #assetPathMatcher()}, which determines
     * whether a file is accepted for scanning.
     * 
     * @return the path matcher
     */
    PathMatcher traversalPathMatcher();

    /**
     * Returns the {@link Executor} used to execute asynchronous tasks.
     * 
     * @return the completion policy
     */
    Executor executionPolicy();

    /**
     * Returns the {@link FutureCallback}s that are invoked when the
     * content for an individual file has been collected.
     * 
     * @return the post-asset enumeration callbacks
     */
    FutureCallbackList<Asset> callbacks();

    /**
     * Returns an ordered list of keys for the associated
     * {@link AssetHandler}s associated with this {@link Configuration}.
     * 
     * @return the ordered list of keys associated with the
     *         {@link AssetHandler}s
     */
    Iterable<Key<?>> assetHandlerKeys();

    /**
     * Returns the {@link AssetHandler} for a particular key in this
     * {@link Configuration}.
     * 
     * @param key a non-null key
     * @return the asset handler
     */
    <T> AssetHandler<T> assetHandler(Key<T> key);
}
