/*
 * Sends a scan through a second StandIn acting as a proxy that asks for credentials with Basic or
 * Digest authentication. The JVM is pointed at it through the http.proxy properties. The proxy's
 * request log is then expected to show one challenge followed by the login and the scan. The
 * properties are cleared after each test, so later tests connect directly.
 */
package com.garnorio.scan.cli.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.cli.impl.ScanClient;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scans sent through the stand-in's proxy mode, named by the http.proxy* system properties as on the command line.
 */
public class ProxyTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void clearProxyProperties() {
        // JUnit runs @After even when the test fails, so the proxy settings never outlive the test
        // that set them.
        for (final String name : new String[] { "http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword" }) {
            System.clearProperty(name);
        }
    }

    @Test
    public void sendsThroughAProxyAskingForBasicCredentials() throws Exception {
        sendThroughProxy("basic");
    }

    @Test
    public void sendsThroughAProxyAskingForDigestCredentials() throws Exception {
        sendThroughProxy("digest");
    }

    /**
     * The proxy asks once; the login and the scan after it carry its credentials up front.
     */
    private void sendThroughProxy(final String scheme) throws Exception {
        final File folder = temp.newFolder();
        Files.write(new File(folder, "a.txt").toPath(), new byte[] { 'a' });
        try (StandIn server = StandIn.start();
                StandIn proxy = StandIn.start("--proxy", scheme, "--user", "proxyuser", "--password", "proxypass")) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", proxy.port());
            System.setProperty("http.proxyUser", "proxyuser");
            System.setProperty("http.proxyPassword", "proxypass");
            assertEquals(ExitStatus.SUCCESS, ScanClient.scanNoExit(new String[] { "--host", "127.0.0.1", "--port",
                    server.port(), "--username", StandIn.USER, "--password", StandIn.PASSWORD, folder.getPath() }));

            final String log = proxy.log();
            assertEquals(log, 1, StringUtils.countMatches(log, "\" 407 "));
            // A full URL in the request line is how a proxy receives requests, so this line and
            // the next show that the login and the scan went through it.
            assertTrue(log, log.contains("\"POST http://127.0.0.1:" + server.port + "/j_spring_security_check HTTP/1.1\" 204"));
            assertTrue(log, log.contains("\"POST http://127.0.0.1:" + server.port + "/api/v1/scans HTTP/1.1\" 201"));
            // Three lines in all: the challenged request, the login answered with 204 and the scan
            // answered with 201.
            assertEquals(log, 3, StringUtils.countMatches(log, "\n"));
        }
    }
}
