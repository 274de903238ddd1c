/*
 * Starts a Python server script as a child process with port 0 and learns the real port from the
 * first line the script prints. Its standard error goes to a temporary file, which log() reads
 * back and close() deletes after stopping the process. Each instance owns one process, and is
 * closed by try-with-resources or class teardown.
 */
package com.garnorio.scan.cli.rest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The server's stand-in (stubs/scanserver/scan_server.py), started on a free port for one test.
 */
public final class StandIn implements AutoCloseable {

    public static final String USER = "scanner";

    public static final String PASSWORD = "s3cret";

    private final Process process;

    private final File log;

    public final int port;

    private StandIn(final Process process, final File log, final int port) {
        this.process = process;
        this.log = log;
        this.port = port;
    }

    /**
     * Starts it with the test user and password and the given further arguments, e.g. "--jar", path.
     */
    public static StandIn start(final String... args) throws IOException {
        final List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/scanserver/scan_server.py",
                "--port", "0", "--user", USER, "--password", PASSWORD));
        command.addAll(Arrays.asList(args));
        final File log = File.createTempFile("standin", ".log");
        final Process process = new ProcessBuilder(command).redirectError(log).start();
        // Blocks until the script prints its first line or closes its output; null means it ended
        // before printing anything.
        final String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .readLine();
        // On failure the process is destroyed before throwing, and the message includes whatever
        // the script wrote to the log.
        if (line == null || !line.startsWith("Listening on ")) {
            process.destroy();
            throw new IOException("stand-in did not start: " + line + "\n" + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
        return new StandIn(process, log, Integer.parseInt(line.substring(line.lastIndexOf(':') + 1)));
    }

    public String port() {
        return String.valueOf(port);
    }

    /**
     * What it has logged so far: one line per request.
     */
    public String log() throws IOException {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waits up to ten seconds for the process to end before the log file is deleted.
        process.waitFor(10, TimeUnit.SECONDS);
        log.delete();
    }
}
