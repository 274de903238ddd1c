/*
 * Launches the built standalone jar in a separate JVM against a StandIn server, writes the
 * password to its standard input, and checks the combined output and the exit code.
 */
package com.garnorio.scan.cli.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnorio.scan.cli.rest.StandIn;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the standalone jar as a user would: without --password it asks for one on the console.
 */
public class ScanClientIT {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void theJarAsksForThePasswordAndSendsTheScan() throws Exception {
        final File folder = temp.newFolder("project");
        Files.write(new File(folder, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        try (StandIn standIn = StandIn.start()) {
            // The jar path is relative, so the test runs only from the module folder after
            // packaging. Standard error is merged, so the output string holds both streams.
            final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
                    "target/scan.cli.impl-standalone.jar", "--host", "127.0.0.1", "--port", standIn.port(), "--username",
                    StandIn.USER, folder.getPath()).redirectErrorStream(true).start();
            // Closing the stream after the password line ends the child's input, so it cannot wait
            // for more.
            try (OutputStream in = process.getOutputStream()) {
                in.write((StandIn.PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // Reading to end of stream before waitFor drains the pipe, so a full output buffer
            // cannot stall the child.
            final String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
            assertEquals(output, 0, process.waitFor());
            assertTrue(output, output.contains("Please enter password"));
            assertTrue(output, output.contains("Scan created: Scan{id="));
        }
    }
}
