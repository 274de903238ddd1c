/*
 * Runs ScanClient in-process through scanNoExit, which returns the ExitStatus, and inspects the
 * files it writes under the given directories. A shared folder fixture holds plain files, a nested
 * folder and a zip whose entry is expected to appear as its own node. Tests cover writing a
 * dry-run scan and reading it back, exclusion patterns from the command line and from a file, and
 * status and log output. They also cover the usage error, whose log lines are captured through a
 * log4j appender.
 */
package com.garnorio.scan.cli.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnorio.core.tool.util.ExitStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScanClientTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A folder with a file, a sub folder holding a file and a log, and a zip holding a file.
     */
    private String folder() throws IOException {
        // newFolder fails if the name already exists, so folder() can be called at most once per
        // test.
        File folder = temp.newFolder("folder");
        Files.write(new File(folder, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        new File(folder, "sub").mkdir();
        Files.write(new File(folder, "sub/b.txt").toPath(), "b".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "sub/c.log").toPath(), "c".getBytes(StandardCharsets.UTF_8));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "x.zip")))) {
            zip.putNextEntry(new ZipEntry("inner.txt"));
            zip.write("inner".getBytes(StandardCharsets.UTF_8));
        }
        return folder.getPath();
    }

    /** The only file in dir/sub. */
    private static File onlyFile(File dir, String sub) {
        // listFiles returns null when the folder does not exist, so a missing output folder fails
        // here with an exception rather than at the count assertion.
        File[] files = new File(dir, sub).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * Collects the name field of every entry in the scanNodes array. The TreeSet keeps the names
     * sorted and free of duplicates, so two scans compare as sets.
     */
    private static Set<String> nodeNames(File scanFile) throws IOException {
        Set<String> names = new TreeSet<>();
        for (JsonNode node : new ObjectMapper().readTree(scanFile).get("scanNodes")) {
            names.add(node.get("name").asText());
        }
        return names;
    }

    @Test
    public void dryRunWritesTheScanUnderDataAndReadsItBack() throws IOException {
        File out = temp.newFolder("out");
        assertEquals(ExitStatus.SUCCESS, ScanClient.scanNoExit(new String[] { "--dryRunWriteDir", out.getPath(), "--project", "p", folder() }));
        File scanFile = onlyFile(out, "data");
        assertTrue(scanFile.getName(), scanFile.getName().endsWith(".json"));
        // containsAll rather than equals, since the node set may hold names not listed here.
        assertTrue(nodeNames(scanFile).containsAll(Arrays.asList("a.txt", "sub", "b.txt", "c.log", "x.zip", "inner.txt")));
        assertEquals("p", new ObjectMapper().readTree(scanFile).get("project").asText());

        // The saved scan keeps its project: naming another one is a usage error.
        assertEquals(ExitStatus.USAGE, ScanClient.scanNoExit(new String[] { "--dryRunReadFile", scanFile.getPath(), "--project", "q" }));
        File again = temp.newFolder("again");
        // Reading the saved file and writing it again is expected to yield a scan with the same
        // node names, which the next line checks.
        assertEquals(ExitStatus.SUCCESS, ScanClient.scanNoExit(new String[] { "--dryRunReadFile", scanFile.getPath(), "--dryRunWriteDir", again.getPath() }));
        assertEquals(nodeNames(scanFile), nodeNames(onlyFile(again, "data")));
    }

    @Test
    public void excludedPathsStayOutOfTheScan() throws IOException {
        File out = temp.newFolder("out");
        File patterns = temp.newFile("patterns");
        // A pattern without '/' matches a name anywhere; one with '/' matches the path below the folder.
        Files.write(patterns.toPath(), "\n/x.zip\n".getBytes(StandardCharsets.UTF_8));
        // c.* is expected to drop c.log wherever it lies, and /x.zip to drop the zip at the top of
        // the folder together with inner.txt found inside it. The blank first line of the pattern
        // file must not break the run.
        assertEquals(ExitStatus.SUCCESS, ScanClient.scanNoExit(new String[] { "--dryRunWriteDir", out.getPath(), "--exclude", "c.*",
                "--exclude-from", patterns.getPath(), folder() }));
        Set<String> names = nodeNames(onlyFile(out, "data"));
        assertTrue(names.toString(), names.containsAll(Arrays.asList("a.txt", "sub", "b.txt")));
        for (String excluded : new String[] { "c.log", "x.zip", "inner.txt" }) {
            assertTrue(names.toString(), !names.contains(excluded));
        }
    }

    @Test
    public void statusAndLogFilesAreWritten() throws IOException {
        File out = temp.newFolder("out");
        // One directory serves all three outputs; onlyFile then relies on each landing in its own
        // data, status or log subfolder.
        ScanClient.scanNoExit(new String[] { "--dryRunWriteDir", out.getPath(), "--statusWriteDir", out.getPath(), "--logDir", out.getPath(), folder() });
        assertTrue(onlyFile(out, "status").getName().endsWith(".json"));
        String log = new String(Files.readAllBytes(onlyFile(out, "log").toPath()), StandardCharsets.UTF_8);
        // The fixture holds five non-folder entries (a.txt, b.txt, c.log, x.zip and inner.txt),
        // matching the count of 5 expected here.
        assertTrue(log, log.contains("Files: 5") && log.contains("SUCCESS"));
    }

    @Test
    public void noPathIsAUsageErrorAndTheEndIsLogged() {
        final StringBuilder messages = new StringBuilder();
        // Captures every rendered message sent to the root logger while the call runs.
        // requiresLayout returns false, so the appender works without a layout.
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                messages.append(event.getRenderedMessage()).append('\n');
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        LogManager.getRootLogger().addAppender(appender);
        try {
            assertEquals(ExitStatus.USAGE, ScanClient.scanNoExit(new String[] { "--dryRunWriteDir", temp.getRoot().getPath() }));
        } finally {
            // Removing the appender in finally stops it from collecting messages in later tests,
            // even when the assertion fails.
            LogManager.getRootLogger().removeAppender(appender);
        }
        assertTrue(messages.toString(), messages.toString().contains("No file or folder to scan was given."));
        // (?s) lets .* span newlines, so the finishing line may come anywhere in the captured text
        // but must be followed by a newline.
        assertTrue(messages.toString(), messages.toString().matches("(?s).*Finished in .* with status 64\n.*"));
    }
}
