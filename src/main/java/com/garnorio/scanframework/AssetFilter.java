/*
 * Decides which scanned assets to keep by matching their hierarchical identifiers against two sets
 * of plain names. One set holds names that exclude an asset whose own name equals them. The other
 * holds directory names that exclude anything located under such a directory. ignoring normalises
 * and validates the patterns and splits them into the two sets, with a trailing slash marking a
 * directory pattern, and and merges further patterns into a new filter. call returns true to keep
 * an asset, checking its identifier and then each container identifier in turn.
 */
package com.garnorio.scanframework;

import com.garnorio.rxfiles.file.Filter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import rx.functions.Func1;

public class AssetFilter implements Func1<Asset, Boolean>
{
    public static AssetFilter defaultExcludes()
    {
        // Entries ending in a slash go to the directory set and exclude everything beneath such a
        // directory, while bare entries such as ".git" exclude only an asset with exactly that
        // name.
        return ignoring(
                "CVS/",
                ".cvsignore",
                ".svn/",
                ".git/",
                ".git",
                ".gitignore",
                ".gitattributes",
                ".gitmodules",
                ".hg/",
                ".hgignore",
                ".hgsub",
                ".hgsubstate",
                ".hgtags",
                ".bzr/",
                ".bzrignore",
                "vssver.scc",
                ".DS_Store",
                "__MACOSX/"
        );
    }

    public static AssetFilter ignoring(String... ignorePatterns)
    {
        return ignoring(Arrays.asList(ignorePatterns));
    }
    public static AssetFilter ignoring(Iterable<String> ignorePatterns)
    {
        ImmutableSet.Builder<String> ignoreNamesBuilder = ImmutableSet.builder();
        ImmutableSet.Builder<String> ignoreDirectoriesBuilder = ImmutableSet.builder();
        // The normaliser may turn one pattern into several, which transformAndConcat flattens into
        // this single loop.
        for (String ignoredPattern : FluentIterable.from(ignorePatterns).transformAndConcat(Filter.defaultPatternNormalizer()))
        {
            if (ignoredPattern.startsWith("!"))
            {
                throw new IllegalArgumentException("patterns cannot be negated: " + ignoredPattern);
            }
            // A leading backslash escapes a literal '!', so \!x becomes the name "!x" instead of
            // being rejected as a negation.
            if (ignoredPattern.startsWith("\\!"))
            {
                ignoredPattern = ignoredPattern.substring(1);
            }
            // Example: "CVS/" is stripped to "CVS" and stored as a directory pattern, while
            // "vssver.scc" stays a name pattern.
            boolean directory = ignoredPattern.endsWith("/");
            if (directory)
            {
                ignoredPattern = ignoredPattern.substring(0, ignoredPattern.length() - 1);
            }

            // This check runs after the trailing slash is removed, so only inner slashes such as
            // "a/b" are rejected.
            if (ignoredPattern.indexOf('/') >= 0)
            {
                throw new IllegalArgumentException("patterns cannot contain multiple directory levels: " + ignoredPattern);
            }
            if (ignoredPattern.indexOf('*') >= 0)
            {
                throw new IllegalArgumentException("patterns cannot contain wild cards: " + ignoredPattern);
            }

            if (directory)
            {
                ignoreDirectoriesBuilder.add(ignoredPattern);
            }
            else
            {
                ignoreNamesBuilder.add(ignoredPattern);
            }

        }
        AssetFilter result = new AssetFilter(ignoreNamesBuilder.build(), ignoreDirectoriesBuilder.build());
        // A filter with no patterns is replaced by the shared instance, whose call keeps every
        // asset without reading any attributes.
        if (result.ignoreNames.isEmpty() && result.ignoreDirectories.isEmpty())
        {
            return ignoreNothing();
        }
        return result;
    }

    public static AssetFilter ignoreNothing()
    {
        return IGNORE_NOTHING;
    }


    private static final AssetFilter IGNORE_NOTHING = new AssetFilter(ImmutableSet.<String>of(), ImmutableSet.<String>of()) {
        @Override
        public Boolean call(Asset asset)
        {
            return true;
        }
    };

    private final Set<String> ignoreNames;
    private final Set<String> ignoreDirectories;

    private AssetFilter(Set<String> ignoreNames, Set<String> ignoreDirectories)
    {
        // Copying turns the union views passed in from and into independent immutable sets.
        this.ignoreNames = ImmutableSet.copyOf(ignoreNames);
        this.ignoreDirectories = ImmutableSet.copyOf(ignoreDirectories);
    }

    @Override
    public Boolean call(Asset asset)
    {
        HID hid = asset.get(StandardAssetAttributes.HID);
        // An asset without the IS_DIRECTORY attribute is treated as a directory, which makes the
        // path scan below include its last path name.
        boolean directory = asset.get(StandardAssetAttributes.IS_DIRECTORY) == null ||
                asset.check(StandardAssetAttributes.IS_DIRECTORY);

        return !ignore(hid, directory);
    }

    /**
     * Returns true to exclude. Path names are scanned from the end towards the root, and the last
     * one is skipped for non-directories, so a file named "CVS" is not caught by the "CVS/"
     * pattern here. Example: a non-directory with path names [src, .svn, entries] starts at index
     * 1 and matches ".svn".
     */
    private boolean ignore(@Nullable HID hid, boolean directory)
    {
        if (hid == null)
        {
            return false;
        }

        if (ignoreNames.contains(hid.getName()))
        {
            return true;
        }
        List<String> pathNames = hid.getPathNames();
        for (int i = pathNames.size() - 1 - (directory ? 0 : 1); i >= 0; --i)
        {
            if (ignoreDirectories.contains(pathNames.get(i)))
            {
                return true;
            }
        }

        // Containers are checked as non-directories, and the recursion stops with false at an
        // identifier that has no container.
        return ignore(hid.getContainer(), false);
    }

    public final AssetFilter and(String... ignorePatterns)
    {
        return and(Arrays.asList(ignorePatterns));
    }

    public AssetFilter and(Iterable<String> ignorePatterns)
    {
        // Empty input returns this instance, including the shared ignore-nothing one, instead of
        // building a copy.
        if (Iterables.isEmpty(ignorePatterns))
        {
            return this;
        }

        AssetFilter and = ignoring(ignorePatterns);
        // If every pattern normalises away, ignoring yields the ignore-nothing instance, whose
        // empty sets leave the union equal to this filter's own sets.
        return new AssetFilter(Sets.union(and.ignoreNames, this.ignoreNames), Sets.union(and.ignoreDirectories, this.ignoreDirectories));
    }
}
