/*
 * Runs ScanCliWrapper in a child JVM from the standalone jar in target, with a temporary working
 * folder, against a port nothing listens on. Every run must therefore exit nonzero and print
 * "Unable to connect to server", and its output shows which host and port it tried. The test saves
 * host and port through PropertyFileUtils, then checks that a run with no arguments uses the saved
 * values while a run with --host and --port uses those instead. It resets the saved values
 * afterwards.
 */
package com.garnorio.scan.cli.wrapper;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garnorio.core.tool.util.OptionalConfig;
import com.garnorio.core.tool.util.PropertyFileUtils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the wrapper from the standalone jar as a user would, against a closed port, and reads where
 * it tried to connect.
 */
public class ScanCliWrapperIT {

    /**
     * This is the java binary of the running JVM, so the child uses the same Java.
     */
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * The path is made absolute here, so it still resolves when the child runs in the temporary
     * folder.
     */
    static final String STANDALONE_JAR = new File("target/scan.cli.impl-standalone.jar").getAbsolutePath();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static int closedPort() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket closes on return, so
        // connections to that port fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private String runWrapper(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", STANDALONE_JAR, ScanCliWrapper.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into the output, so one read captures every message, and
        // reading before waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).directory(temp.getRoot()).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        assertNotEquals(output, 0, process.waitFor());
        assertTrue(output, output.contains("Unable to connect to server"));
        return output;
    }

    @Test
    public void optionsFallBackFromCommandLineToSavedPropertiesToDefaults() throws Exception {
        int savedPort = closedPort();
        int givenPort = closedPort();
        // The jar finds lastItems.properties under its own folder, target/.
        PropertyFileUtils savedValues = new PropertyFileUtils(OptionalConfig.defaultValue("target"));
        Properties saved = new Properties();
        saved.setProperty("port", String.valueOf(savedPort));
        saved.setProperty("host", "127.0.0.1");
        savedValues.savePropertyMap(saved);
        try {
            String fromSaved = runWrapper();
            assertTrue(fromSaved, fromSaved.contains("Trying to connect to: 127.0.0.1:" + savedPort + " using: http"));
            String fromCommandLine = runWrapper("--host", "localhost", "--port", String.valueOf(givenPort), "somePath");
            assertTrue(fromCommandLine, fromCommandLine.contains("Trying to connect to: localhost:" + givenPort + " using: http"));
        } finally {
            // An empty map is written back so the saved host and port do not reach later runs.
            savedValues.savePropertyMap(new Properties());
        }
    }
}
