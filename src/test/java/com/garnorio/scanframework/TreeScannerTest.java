/*
 * Runs TreeScanner over temporary folders holding files and nested zip and tar archives, and
 * checks the assets it emits: one per HID, parent links that form a single tree, directory and
 * archive flags, sizes, hashes only when requested, error reporting for a damaged archive, and the
 * default excludes. The scan helper wires a file system's roots and walk into the scanner,
 * collects every asset under a readable path key, and keeps the scanner in a field. Tests then
 * query identifiers and parent identifiers through that field, so scan must run before
 * assertParent.
 */
package com.garnorio.scanframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnorio.rxfiles.archive.ArchiveTraversalException;
import com.garnorio.rxfiles.file.FileSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreeScannerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Filled by the error handler passed to the scanner; JUnit makes a new test instance per test,
     * so each test starts with an empty list.
     */
    private final List<Throwable> resourceErrors = new ArrayList<>();

    private final ErrorHandler errors = new ErrorHandler() {
        @Override
        public void doResourceError(final Throwable failure) {
            resourceErrors.add(failure);
        }
    };

    /**
     * Set by scan and read afterwards by assertParent and the identifier checks.
     */
    private TreeScanner<Long> scanner;

    /**
     * Set up as 013 ScanEngine does; assets by their path (entries: "container path!entry path").
     */
    private Map<String, Asset> scan(final Path root, final StandardAssetAttributes.StandardKey<?>... optional) {
        final FileSystem fileSystem = FileSystem.from(root);
        scanner = TreeScanner.create(new AtomicLong(), fileSystem.roots());
        // Optional keys such as hashes are added only when a test names them; hashesOnlyWhenAsked
        // relies on their absence.
        for (final StandardAssetAttributes.StandardKey<?> key : optional) {
            scanner.with(key);
        }
        // toBlocking().single() waits for the whole scan to finish and requires toList to emit
        // exactly one list.
        final List<Asset> assets = scanner
                .with(StandardAssetAttributes.IS_DIRECTORY)
                .with(StandardAssetAttributes.IS_ARCHIVE)
                .with(StandardAssetAttributes.SIZE)
                .with(errors)
                .scanPaths(fileSystem.walk().getPaths())
                .filter(AssetFilter.defaultExcludes())
                .toList().toBlocking().single();
        final Map<String, Asset> byPath = new LinkedHashMap<>();
        for (final Asset asset : assets) {
            byPath.put(key(asset.get(StandardAssetAttributes.HID), root), asset);
        }
        // Two assets mapping to the same key would overwrite each other in the map, so a size
        // mismatch reveals duplicate HIDs.
        assertEquals("one asset per HID", assets.size(), byPath.size());
        return byPath;
    }

    /**
     * Builds the key recursively: the outermost file is relativized to the scan root ("" for the
     * root itself), and each container level appends '!' and the entry path. For deep.txt, b.zip
     * gives "sub/b.zip", inner.zip adds "!/lib/inner.zip", and deep.txt adds "!/deep.txt".
     */
    private static String key(final HID hid, final Path root) {
        if (hid.hasContainer()) {
            return key(hid.getContainer(), root) + '!' + hid.getPath();
        }
        return HID.from(root.toUri()).getRelativizedPath(hid);
    }

    /**
     * Takes name and content pairs; a null content writes an entry with no data, which is how the
     * directory entry "docs/" is made.
     */
    private static byte[] zip(final Object... namesAndContents) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                if (namesAndContents[i + 1] != null) {
                    zip.write((byte[]) namesAndContents[i + 1]);
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private void assertParent(final Map<String, Asset> assets, final String child, final String parent) {
        // The child key serves as the failure message; the check compares the parent asset's
        // identifier with the identifier the scanner records as the child's parent.
        assertEquals(child, scanner.getIdentifier(assets.get(parent)), scanner.getParentIdentifier(assets.get(child)));
    }

    @Test
    public void scansFolderWithNestedArchiveIntoTree() throws IOException {
        final Path root = temp.newFolder("root").toPath();
        // A three-byte byte order mark, eleven bytes of "hello world" and two bytes of CR LF give
        // the 16 bytes asserted for the size below.
        final byte[] text = "\uFEFFhello world\r\n".getBytes(StandardCharsets.UTF_8);
        Files.write(root.resolve("a.txt"), text);
        Files.createDirectory(root.resolve("sub"));
        final byte[] inner = zip("deep.txt", "deep".getBytes(StandardCharsets.UTF_8));
        // no "lib/" entry: inner.zip hangs from b.zip itself
        Files.write(root.resolve("sub/b.zip"), zip("docs/", null, "docs/readme.txt", "read me".getBytes(StandardCharsets.UTF_8), "lib/inner.zip", inner));

        final Map<String, Asset> assets = scan(root, StandardAssetAttributes.MD5, StandardAssetAttributes.SHA1,
                StandardAssetAttributes.SHA1_ASCII_PRINTABLE);

        assertEquals(new HashSet<>(Arrays.asList("", "a.txt", "sub", "sub/b.zip", "sub/b.zip!/docs", "sub/b.zip!/docs/readme.txt",
                "sub/b.zip!/lib/inner.zip", "sub/b.zip!/lib/inner.zip!/deep.txt")), assets.keySet());

        // Only the scan root has no parent, and its HID is the only one in getRoots.
        assertNull(scanner.getParentIdentifier(assets.get("")));
        assertEquals(scanner.getRoots(), new HashSet<>(Arrays.asList(assets.get("").get(StandardAssetAttributes.HID))));
        assertParent(assets, "a.txt", "");
        assertParent(assets, "sub", "");
        assertParent(assets, "sub/b.zip", "sub");
        assertParent(assets, "sub/b.zip!/docs", "sub/b.zip");
        assertParent(assets, "sub/b.zip!/docs/readme.txt", "sub/b.zip!/docs");
        // With no "lib/" directory entry in b.zip, inner.zip's parent is the archive itself rather
        // than a lib directory.
        assertParent(assets, "sub/b.zip!/lib/inner.zip", "sub/b.zip");
        assertParent(assets, "sub/b.zip!/lib/inner.zip!/deep.txt", "sub/b.zip!/lib/inner.zip");
        // Mapping each identifier back to its key proves that no two assets share an identifier.
        final Map<Long, String> ids = new LinkedHashMap<>();
        for (final Map.Entry<String, Asset> asset : assets.entrySet()) {
            ids.put(scanner.getIdentifier(asset.getValue()), asset.getKey());
        }
        assertEquals("distinct ids", assets.size(), ids.size());

        assertTrue(assets.get("sub").check(StandardAssetAttributes.IS_DIRECTORY));
        assertTrue(assets.get("sub/b.zip!/docs").check(StandardAssetAttributes.IS_DIRECTORY));
        assertTrue(assets.get("sub/b.zip").check(StandardAssetAttributes.IS_ARCHIVE));
        assertTrue(assets.get("sub/b.zip!/lib/inner.zip").check(StandardAssetAttributes.IS_ARCHIVE));
        assertFalse(assets.get("a.txt").check(StandardAssetAttributes.IS_ARCHIVE));
        assertFalse(assets.get("sub/b.zip!/docs/readme.txt").check(StandardAssetAttributes.IS_ARCHIVE));
        assertEquals(Long.valueOf(16), assets.get("a.txt").get(StandardAssetAttributes.SIZE));
        assertEquals(Long.valueOf(7), assets.get("sub/b.zip!/docs/readme.txt").get(StandardAssetAttributes.SIZE));
        assertEquals(Long.valueOf(inner.length), assets.get("sub/b.zip!/lib/inner.zip").get(StandardAssetAttributes.SIZE));

        final Asset a = assets.get("a.txt");
        assertEquals("88d7622b1f20c0180ccd4f3b21ac6692", a.get(StandardAssetAttributes.MD5).toString());
        assertEquals("8126a81fa354717d02c58669cf8f4ce15607693b", a.get(StandardAssetAttributes.SHA1).toString());
        // only "hello world" is printable ASCII: the byte order mark and CR LF are left out
        assertEquals("2aae6c35c94fcfb415dbe95f408b9ce91ee846ed", a.get(StandardAssetAttributes.SHA1_ASCII_PRINTABLE).toString());
        // Directories get no content hash even when SHA1 was requested.
        assertNull(assets.get("sub").get(StandardAssetAttributes.SHA1));
        assertTrue(resourceErrors.isEmpty());
    }

    @Test
    public void hashesOnlyWhenAsked() throws IOException {
        final Path root = temp.newFolder("root").toPath();
        Files.write(root.resolve("a.txt"), "hello".getBytes(StandardCharsets.UTF_8));

        final Asset a = scan(root).get("a.txt");

        assertNull(a.get(StandardAssetAttributes.MD5));
        assertNull(a.get(StandardAssetAttributes.SHA1));
        assertNull(a.get(StandardAssetAttributes.SHA1_ASCII_PRINTABLE));
        // LAST_MODIFIED_TIME was never requested, so it stays unset just like the hashes.
        assertNull(a.get(StandardAssetAttributes.LAST_MODIFIED_TIME));
    }

    @Test
    public void damagedArchiveIsReportedAndScanGoesOn() throws IOException {
        // Each entry is a 512-byte header followed by 4000 bytes of data, so cutting the archive
        // at 2048 bytes keeps big.bin's header and only 1536 bytes of its data.
        final ByteArrayOutputStream tar = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(tar)) {
            for (final String name : Arrays.asList("big.bin", "more.bin")) {
                final TarArchiveEntry entry = new TarArchiveEntry(name);
                entry.setSize(4000);
                out.putArchiveEntry(entry);
                out.write(new byte[4000]);
                out.closeArchiveEntry();
            }
        }
        // cut inside big.bin's data
        final byte[] damaged = Arrays.copyOf(tar.toByteArray(), 2048);
        final Path root = temp.newFolder("root").toPath();
        Files.write(root.resolve("outer.zip"), zip("bad.tar", damaged, "after.txt", "after".getBytes(StandardCharsets.UTF_8)));
        Files.write(root.resolve("z.txt"), "z".getBytes(StandardCharsets.UTF_8));

        final Map<String, Asset> assets = scan(root);

        // Exactly one traversal error is reported, and the scan still lists bad.tar, the later zip
        // entry after.txt and the separate file z.txt.
        assertEquals(1, resourceErrors.size());
        assertTrue(resourceErrors.get(0) instanceof ArchiveTraversalException);
        assertTrue(assets.keySet().containsAll(Arrays.asList("outer.zip!/bad.tar", "outer.zip!/after.txt", "outer.zip", "z.txt")));
        assertTrue(assets.get("outer.zip").check(StandardAssetAttributes.IS_ARCHIVE));
    }

    @Test
    public void defaultExcludesDropVersionControlAndSystemFiles() throws IOException {
        final Path root = temp.newFolder("root").toPath();
        Files.createDirectories(root.resolve(".git/objects"));
        Files.write(root.resolve(".git/objects/ab"), new byte[] {1});
        Files.write(root.resolve(".gitignore"), new byte[] {1});
        Files.createDirectories(root.resolve("src"));
        Files.write(root.resolve("src/.DS_Store"), new byte[] {1});
        Files.write(root.resolve("src/Main.java"), new byte[] {1});
        Files.write(root.resolve("src/a.zip"), zip("__MACOSX/._x", new byte[] {1}, "x", new byte[] {1}));

        // The .git directory and its contents, .gitignore, .DS_Store and the __MACOSX entry inside
        // the zip are all dropped; the plain archive entry x is kept.
        assertEquals(new HashSet<>(Arrays.asList("", "src", "src/Main.java", "src/a.zip", "src/a.zip!/x")), scan(root).keySet());
    }
}
