/*
 * Checks a tree walk over a temporary folder and the pattern normalizer used for ignore files. The
 * walk test creates four files in nested folders and makes a FileSystem from a path that resolves
 * back to the root. It then expects the root first, every entry exactly once, and that chained
 * including matchers must all accept a path for it to stay. The normalizer test feeds one
 * ignore-style text and expects comments and blank lines dropped and the remaining lines trimmed
 * or rewritten.
 */
package com.garnorio.rxfiles.file;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void walkListsTreeAndHonoursIncluding() throws Exception {
        // toRealPath resolves links in the temporary root, so root matches the normalized form
        // that roots() and the walk are expected to report.
        Path root = tmp.getRoot().toPath().toRealPath();
        Files.createDirectories(root.resolve("d/e"));
        Files.createDirectories(root.resolve("skip"));
        for (String file : new String[] {"a.txt", "d/b.txt", "d/e/c.txt", "skip/x.txt"}) {
            Files.write(root.resolve(file), file.getBytes());
        }
        // The "d/.." path is expected to collapse to the root, so roots() holds one entry equal to
        // root.
        FileSystem fileSystem = FileSystem.from(root.resolve("d/.."));
        assertEquals(ImmutableSet.of(root), fileSystem.roots());

        List<Path> all = fileSystem.walk().getPaths().toList().toBlocking().single();
        assertEquals(root, all.get(0));
        assertEquals(ImmutableSet.of(root, root.resolve("a.txt"), root.resolve("d"), root.resolve("d/b.txt"),
                root.resolve("d/e"), root.resolve("d/e/c.txt"), root.resolve("skip"), root.resolve("skip/x.txt")),
                ImmutableSet.copyOf(all));
        // The size check adds what the set comparison cannot: no path is reported twice.
        assertEquals(8, all.size());

        // a folder the matcher rejects is left out with its content, even if the content matches
        PathMatcher noSkipOrC = path -> !path.endsWith("skip") && !path.endsWith("c.txt");
        // Both matchers apply, so a path stays only if each accepts it: a.txt, c.txt and skip all
        // drop out, leaving four paths.
        PathMatcher noA = path -> !path.endsWith("a.txt");
        assertEquals(ImmutableSet.of(root, root.resolve("d"), root.resolve("d/b.txt"), root.resolve("d/e")),
                ImmutableSet.copyOf(fileSystem.walk().including(noSkipOrC).including(noA).getPaths()
                        .toList().toBlocking().single()));
    }

    @Test
    public void defaultPatternNormalizerReadsIgnoreFileLines() {
        assertEquals(ImmutableList.of("CVS/", "build/", "name", "trailing ", "\\!bang", "!negated"),
                ImmutableList.copyOf(Filter.defaultPatternNormalizer().apply(
                        "# comment\n\n**/CVS/\r\nbuild/**\nname  \ntrailing\\ \n\\!bang\n!negated")));
    }
}
