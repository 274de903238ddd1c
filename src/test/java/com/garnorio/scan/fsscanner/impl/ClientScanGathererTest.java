/*
 * Runs ClientScanGatherer configured like the command-line scanner, with MD5, SHA1, clean SHA1 and
 * file dates on, extension whitelists and a project. It reads a base-directory URI into a
 * ScanContainerView. The configured ObjectMapper turns each result into JSON, and nodes() flattens
 * that JSON into sorted text lines, so expected trees can be compared as strings. The cases are a
 * folder holding a zip and a tar.gz, a missing base dir, an unparsable URI after a good read, a
 * JSON write and read-back, and an apk whose dex yields class nodes.
 */
package com.garnorio.scan.fsscanner.impl;

import static com.garnorio.scan.fsscanner.TestFiles.utf8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.util.ScanApiUtil;
import com.garnorio.scan.fsscanner.TestFiles;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scans through ClientScanGatherer as the command-line scanner sets it up and calls it.
 */
public class ClientScanGathererTest {

    /**
     * More than the 32 bytes below which no signature is taken.
     */
    private static final byte[] LONG = utf8(Strings.repeat("0123456789", 4));

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The same configured mapper writes, reads and tree-converts the results, so the round-trip
     * text comparison uses one configuration.
     */
    private final ObjectMapper json = JsonUtil.configuredObjectMapper();

    private ScanContainerView read(final File baseDir) {
        // Files ending in so, dll or exe get MD5 and SHA1, and c files get only a clean SHA1;
        // every other extension gets none, as notes.txt shows in the expected lines.
        return ClientScanGatherer.getBuilder()
                .collectMd5(true).collectSha1(true).collectCleanSha1(true).collectFileDates(true)
                .hashWhiteList(new String[] { "so", "dll", "exe" })
                .cleanHashWhiteList(new String[] { "c" })
                .project(Optional.of("proj"))
                .build()
                .read(baseDir.toURI().toString(), "owner-token");
    }

    /**
     * One sorted line per node: path, name, type, parent's path, size (files only), archive URI and
     * signature types.
     */
    private static String nodes(final JsonNode container) {
        // The first pass maps node ids to paths, so the second pass can print a parent's path
        // instead of its numeric id.
        final Map<Long, String> pathById = new HashMap<>();
        for (final JsonNode node : container.get("scanNodes")) {
            pathById.put(node.get("id").asLong(), node.get("path").asText());
        }
        // Sorting in a TreeSet makes the comparison independent of node order; identical lines
        // collapse into one.
        final TreeSet<String> lines = new TreeSet<>();
        for (final JsonNode node : container.get("scanNodes")) {
            final boolean file = node.get("type").asText().equals("FILE");
            // A missing parentId becomes -1, which is not in the map and prints as "-". Size is
            // printed for FILE nodes only, and signatures appear as the field names of
            // clientSignatures.
            lines.add(Joiner.on(" | ").useForNull("-").join(node.get("path").asText(), node.get("name").asText(),
                    node.get("type").asText(), pathById.get(node.get("parentId").asLong(-1)),
                    file ? node.get("size").asText() : null, node.get("archiveUri").asText(),
                    Lists.newArrayList(node.get("clientSignatures").fieldNames())));
        }
        return Joiner.on('\n').join(lines);
    }

    @Test
    public void folderWithSubfolderZipAndTarGz() throws Exception {
        final File dir = temp.newFolder("base");
        // LONG is "0123456789" four times, 40 bytes, which is the size 40 in the expected lines.
        TestFiles.write(new File(dir, "lib.so"), LONG);
        // At 4 bytes this file is below the signature threshold, so it gets no hashes despite its
        // whitelisted extension.
        TestFiles.write(new File(dir, "small.so"), utf8("tiny"));
        TestFiles.write(new File(dir, "notes.txt"), LONG);
        TestFiles.write(new File(dir, "sub/app.c"), LONG);
        // The map order puts the "x/" directory entry before x/inner.dll.
        final File zip = TestFiles.zip(new File(dir, "bundle.zip"), ImmutableMap.of("x/", new byte[0], "x/inner.dll", LONG));
        TestFiles.tar(new File(dir, "data.tar.gz"), true, ImmutableMap.of("tool.exe", LONG));

        final JsonNode container = json.valueToTree(read(dir));

        // Nodes inside an archive have paths starting with "/", take the archive node as their
        // parent (or a directory inside it), and carry "name!/" as archiveUri. Top-level files
        // carry an empty archiveUri.
        assertEquals(Joiner.on('\n').join(
                "/ | base | DIRECTORY | - | - | " + dir.toURI() + " | []",
                "/tool.exe | tool.exe | FILE | data.tar.gz | 40 | data.tar.gz!/ | [FILE_MD5, FILE_SHA1]",
                "/x/ | x | DIRECTORY | bundle.zip | - | bundle.zip!/ | []",
                "/x/inner.dll | inner.dll | FILE | /x/ | 40 | bundle.zip!/ | [FILE_MD5, FILE_SHA1]",
                "bundle.zip | bundle.zip | ARCHIVE | / | - | bundle.zip!/ | []",
                "data.tar.gz | data.tar.gz | ARCHIVE | / | - | data.tar.gz!/ | []",
                "lib.so | lib.so | FILE | / | 40 |  | [FILE_MD5, FILE_SHA1]",
                "notes.txt | notes.txt | FILE | / | 40 |  | []",
                "small.so | small.so | FILE | / | 4 |  | []",
                "sub/ | sub | DIRECTORY | / | - |  | []",
                "sub/app.c | app.c | FILE | sub/ | 40 |  | [FILE_CLEAN_SHA1]"), nodes(container));
        for (final JsonNode node : container.get("scanNodes")) {
            if (node.get("name").asText().equals("lib.so")) {
                // The stored MD5 is the lowercase hex digest of the 40 content bytes.
                assertEquals(Hashing.md5().hashBytes(LONG).toString(), node.get("clientSignatures").get("FILE_MD5").asText());
            } else if (node.get("name").asText().equals("bundle.zip")) {
                // The archive node's size is the zip's length on disk, even though nodes() prints
                // "-" for archives.
                assertEquals(zip.length(), node.get("size").asLong());
            }
        }
        assertTrue(container.get("scanProblem").isNull());
    }

    @Test
    public void missingPathGivesScanProblem() throws Exception {
        // A nonexistent base dir still yields a container rather than an exception.
        final ScanContainerView container = read(new File(temp.getRoot(), "missing"));

        assertEquals(0, container.getFileCount());
        assertNotNull("the missing base directory must end the scan", container.getScanProblem());
        // The recorded exception type string maps to the NO_INPUT exit status.
        assertEquals(ExitStatus.NO_INPUT,
                ExitStatus.forExceptionString(container.getScanProblem().getProblem().getExceptionType()));
    }

    @Test
    public void unparsableBaseDirAfterReadCarriesNoEarlierScan() throws Exception {
        // The same gatherer, built with the builder's defaults, is read twice.
        final ClientScanGatherer gatherer = ClientScanGatherer.getBuilder().build();
        assertNotNull(gatherer.read(temp.newFolder("base").toURI().toString(), "owner-token").getBaseDir());

        // The second read must not carry over the base dir of the first read.
        final ScanContainerView container = gatherer.read("not a uri", "other-token");

        assertNotNull(container.getScanProblem());
        assertNull(container.getBaseDir());
    }

    @Test
    public void jsonRoundTrip() throws Exception {
        final File dir = temp.newFolder("base");
        TestFiles.write(new File(dir, "sub/lib.so"), LONG);
        final ScanContainerView container = read(dir);
        final File file = temp.newFile("scan.json");

        json.writeValue(file, container);
        final ScanContainerView readBack = ScanApiUtil.getScanFromFile(file.getPath());

        // Writing the read-back container with the same mapper must reproduce the file byte for
        // byte.
        assertEquals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), json.writeValueAsString(readBack));
        // The stored base dir is the folder's path with a trailing "/".
        assertEquals(dir.getPath() + "/", readBack.getBaseDir());
        assertEquals(1, readBack.getFileCount());
        final JsonNode written = json.readTree(file);
        assertEquals("proj", written.get("project").asText());
        // No release was set on the builder, so it is written as a JSON null.
        assertTrue(written.get("release").isNull());
        // With collectFileDates(true), the third written node carries a modification date.
        assertFalse(written.get("scanNodes").get(2).get("lastModifiedOn").isNull());
    }

    @Test
    public void apkListsClassesOfItsDex() throws Exception {
        final File dir = temp.newFolder("base");
        // The expected lines show no node for "I" or "Ljava/lang/Object;", and array descriptors
        // reduced to their element class. Because nodes() collapses equal lines, the check cannot
        // tell whether Foo was emitted once or twice.
        TestFiles.zip(new File(dir, "app.apk"), ImmutableMap.of("classes.dex", TestFiles.dex(ByteOrder.LITTLE_ENDIAN,
                "I", "Lcom/example/Foo;", "[Lcom/example/Bar;", "[[Lcom/example/Foo;", "Ljava/lang/Object;")));

        // The dex is itself an archive nested in the apk, hence "app.apk!/classes.dex!/"; class
        // nodes have size 0.
        assertEquals(Joiner.on('\n').join(
                "/ | base | DIRECTORY | - | - | " + dir.toURI() + " | []",
                "/classes.dex | classes.dex | ARCHIVE | app.apk | - | app.apk!/classes.dex!/ | []",
                "/com/example/Bar.class | Bar.class | FILE | /classes.dex | 0 | app.apk!/classes.dex!/ | []",
                "/com/example/Foo.class | Foo.class | FILE | /classes.dex | 0 | app.apk!/classes.dex!/ | []",
                "app.apk | app.apk | ARCHIVE | / | - | app.apk!/ | []"), nodes(json.valueToTree(read(dir))));
    }
}
