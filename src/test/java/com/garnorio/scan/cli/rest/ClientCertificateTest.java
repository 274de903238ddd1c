/*
 * Checks TLS client authentication against a StandIn that is given a server certificate and asks
 * clients for a certificate. Class setup runs openssl four times in a shared temporary folder: it
 * makes a server pair, a client pair, a PKCS#12 bundle of the client pair and an encrypted PKCS#8
 * copy of the client key. It then builds a truststore holding the server certificate and points
 * the JVM-wide javax.net.ssl trust properties at it. Teardown stops the server and restores the
 * earlier properties. Tests send scans with both key formats, check the wrong-password message and
 * probe key store type detection from leading bytes.
 */
package com.garnorio.scan.cli.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.cli.exception.ScanCliException;
import com.garnorio.scan.cli.impl.RestApiFactory;
import com.garnorio.scan.cli.impl.ScanClient;
import com.garnorio.scan.cli.impl.resttemplate.RestTemplateBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scans sent over HTTPS to the stand-in, which asks for a client certificate. The keys are made here with openssl.
 */
public class ClientCertificateTest {

    @ClassRule
    public static TemporaryFolder keys = new TemporaryFolder();

    /**
     * Holds whichever trust properties were set before the class ran, so teardown can put them
     * back after clearing its own.
     */
    private static final Properties savedProperties = new Properties();

    private static StandIn standIn;

    /**
     * Resolves a name inside the shared key folder; the key files exist only after class setup has
     * run.
     */
    private static String file(final String name) {
        return new File(keys.getRoot(), name).getPath();
    }

    /**
     * Prepends openssl to the arguments and runs it in the key folder, sending both output streams
     * to openssl.log, which each call overwrites. A non-zero exit fails the assertion with the
     * log's content as the message.
     */
    private static void openssl(final String... args) throws Exception {
        final String[] command = new String[args.length + 1];
        command[0] = "openssl";
        System.arraycopy(args, 0, command, 1, args.length);
        final Process process = new ProcessBuilder(command).directory(keys.getRoot()).redirectErrorStream(true)
                .redirectOutput(new File(keys.getRoot(), "openssl.log")).start();
        assertEquals(new String(Files.readAllBytes(new File(keys.getRoot(), "openssl.log").toPath())), 0, process.waitFor());
    }

    @BeforeClass
    public static void makeKeysAndStartTheStandIn() throws Exception {
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "server.key", "-out", "server.crt", "-days",
                "1", "-subj", "/CN=localhost", "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost");
        // This self-signed client certificate is also what the server checks clients against,
        // passed as --client-ca below.
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "client.key", "-out", "client.crt", "-days",
                "1", "-subj", "/CN=scanner");
        openssl("pkcs12", "-export", "-in", "client.crt", "-inkey", "client.key", "-out", "client.p12", "-passout",
                "pass:certpass");
        // -topk8 with -v2 writes the key encrypted under a password, which the PEM test must
        // supply through a callback.
        openssl("pkcs8", "-topk8", "-in", "client.key", "-v2", "aes-256-cbc", "-out", "client-encrypted.key", "-passout",
                "pass:keypass");

        // The client trusts the server's certificate
        final KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store ready for entries.
        trust.load(null, null);
        try (InputStream in = new FileInputStream(file("server.crt"))) {
            trust.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        try (OutputStream out = new FileOutputStream(file("trust.p12"))) {
            trust.store(out, "trustpass".toCharArray());
        }
        // Only properties that are set get saved, since Properties cannot hold null values.
        for (final String name : new String[] { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
                "javax.net.ssl.trustStoreType" }) {
            if (System.getProperty(name) != null) {
                savedProperties.setProperty(name, System.getProperty(name));
            }
        }
        System.setProperty("javax.net.ssl.trustStore", file("trust.p12"));
        System.setProperty("javax.net.ssl.trustStorePassword", "trustpass");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // Started last, after the trust properties are in place.
        standIn = StandIn.start("--tls-cert", file("server.crt"), "--tls-key", file("server.key"), "--client-ca",
                file("client.crt"));
    }

    @AfterClass
    public static void stopTheStandIn() throws Exception {
        standIn.close();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        // putAll restores the saved values; properties that were unset before stay cleared.
        System.getProperties().putAll(savedProperties);
    }

    @Test
    public void theScannerSendsAScanWithAPkcs12KeyStore() throws Exception {
        final File folder = keys.newFolder();
        Files.write(new File(folder, "a.txt").toPath(), new byte[] { 'a' });
        // The PKCS#12 file and its password go on the command line. The server's request log is
        // then checked for a scan POST answered with 201.
        assertEquals(ExitStatus.SUCCESS, ScanClient.scanNoExit(new String[] { "--host", "localhost", "--port",
                standIn.port(), "--tlscert", file("client.p12"), "--tlscertpass", "certpass", folder.getPath() }));
        assertTrue(standIn.log(), standIn.log().contains("\"POST /api/v1/scans HTTP/1.1\" 201"));
    }

    @Test
    public void sendsAScanWithAPemCertificateAndItsEncryptedKeyAskingForItsPassword() {
        // Answers the key password prompt by filling the first callback; the cast fails if that
        // callback is any other type.
        final CallbackHandler prompt = new CallbackHandler() {
            @Override
            public void handle(final Callback[] callbacks) {
                ((PasswordCallback) callbacks[0]).setPassword("keypass".toCharArray());
            }
        };
        // The encrypted key and the certificate are passed as separate files with callback
        // protection. The node count of 3 matches the root, file and archive of
        // ScannerRestClientTest.container.
        assertEquals(3, new RestApiFactory().getAuthenticatedScannerApi("127.0.0.1", standIn.port(), null,
                file("client-encrypted.key"), file("client.crt"), new KeyStore.CallbackHandlerProtection(prompt))
                .create(ScannerRestClientTest.container("tls")).getNodeCount());
    }

    @Test
    public void aWrongCertificatePasswordEndsWithItsMessage() {
        // Each pair is a key file and a certificate file; a null key goes with the PKCS#12 bundle,
        // which holds both.
        for (final String[] keyAndCert : new String[][] { { null, "client.p12" }, { "client-encrypted.key", "client.crt" } }) {
            try {
                new RestApiFactory().getAuthenticatedScannerApi("localhost", standIn.port(), null,
                        keyAndCert[0] == null ? null : file(keyAndCert[0]), file(keyAndCert[1]),
                        new KeyStore.PasswordProtection("wrong".toCharArray()));
                // Reached only if no exception was thrown. fail() raises an AssertionError, which
                // the catch below does not take.
                fail();
            } catch (final ScanCliException e) {
                assertEquals("Bad TLS client certificate password", e.getMessage());
            }
        }
    }

    @Test
    public void theKeyStoreTypeIsToldByTheFirstBytes() throws Exception {
        // Each call writes exactly the given bytes as a whole file and asks keyStoreAlgorithm for
        // the type.
        assertEquals("jks", KeyStoreTypes.of(0xfe, 0xed, 0xfe, 0xed));
        assertEquals("jceks", KeyStoreTypes.of(0xce, 0xce, 0xce, 0xce));
        assertEquals("pkcs12", KeyStoreTypes.of(0x30, 0x82, 0x0a, 0x1b));
        for (final int[] bytes : new int[][] { { 0x30, 0x82, 0x0a }, { 0x2d, 0x2d, 0x2d, 0x2d } }) {
            try {
                KeyStoreTypes.of(bytes);
                fail();
            } catch (final ScanCliException e) {
                // too small, or not a key store
            }
        }
        // The real bundle made by openssl must be recognized the same way as the four-byte sample.
        assertEquals("pkcs12", KeyStoreTypes.of(Files.readAllBytes(new File(file("client.p12")).toPath())));
    }

    /**
     * Reaches RestTemplateBuilder.keyStoreAlgorithm.
     */
    private static class KeyStoreTypes extends RestTemplateBuilder {
        /**
         * Narrows each int to a byte, so values from 0x80 to 0xff can be written as literals
         * without casts.
         */
        static String of(final int... bytes) throws Exception {
            final byte[] content = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                content[i] = (byte) bytes[i];
            }
            return of(content);
        }

        static String of(final byte[] content) throws Exception {
            // Each call makes a new file in the class-wide folder, so repeated probes do not
            // overwrite one another.
            final File file = keys.newFile();
            Files.write(file.toPath(), content);
            return keyStoreAlgorithm(file);
        }
    }
}
