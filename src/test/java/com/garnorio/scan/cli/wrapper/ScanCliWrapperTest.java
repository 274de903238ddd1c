package com.garnorio.scan.cli.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnorio.scan.cli.rest.StandIn;
import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the wrapper as a user would, in its own VM, against the stand-in (or a server made here) serving a tiny jar made
 * here.
 */
public class ScanCliWrapperTest {

    /**
     * The main class of the served jar: it says where it was loaded from and with which arguments. Like the scanner
     * (through Spring and Jackson) it needs a JDK module that the boot class loader no longer holds since Java 9.
     */
    public static class FetchedMain {
        public static void main(final String[] args) {
            System.out.println("fetched main ran from " + FetchedMain.class.getProtectionDomain().getCodeSource().getLocation()
                    + " with " + Arrays.toString(args) + " and " + java.sql.SQLException.class.getSimpleName());
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The wrapper caches the jar in "cache" beside its own classes.
     */
    private final Path cachedJar;

    public ScanCliWrapperTest() throws Exception {
        cachedJar = new File(JarFileManager.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParentFile().toPath().resolve("cache").resolve("scan.cli.impl-standalone.jar");
        Files.deleteIfExists(cachedJar);
    }

    @After
    public void removeCachedJar() throws IOException {
        Files.deleteIfExists(cachedJar);
    }

    @Test
    public void fetchesTheJarOnceAndRunsItFromTheCacheUntilItsMd5Changes() throws Exception {
        final File served = new File(temp.newFolder("served"), "scan.cli.impl-standalone.jar");
        writeJar(served, "first");
        try (StandIn standIn = StandIn.start("--jar", served.getPath())) {
            final String ran = "fetched main ran from " + cachedJar.toUri().toURL() + " with [--host, 127.0.0.1, --port, "
                    + standIn.port + ", scanMe";

            String output = runWrapper(standIn.port());
            assertTrue(output, output.contains(ran) && output.contains("] and SQLException"));
            assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(cachedJar));

            // Same MD5 on the server: the cached jar is run as it is, not fetched again
            Files.setLastModifiedTime(cachedJar, FileTime.fromMillis(0));
            output = runWrapper(standIn.port());
            assertTrue(output, output.contains(ran));
            assertEquals(0, Files.getLastModifiedTime(cachedJar).toMillis());

            // Another jar on the server replaces the cached one
            writeJar(served, "second");
            output = runWrapper(standIn.port());
            assertTrue(output, output.contains(ran));
            assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(cachedJar));
        }
    }

    @Test
    public void keepsTheCachedJarWhenTheConnectionDropsWhileFetchingANewOne() throws Exception {
        Files.createDirectories(cachedJar.getParent());
        writeJar(cachedJar.toFile(), "first");
        final byte[] cached = Files.readAllBytes(cachedJar);
        final File newer = temp.newFile("scan.cli.impl-standalone.jar");
        writeJar(newer, "second");
        final byte[] served = Files.readAllBytes(newer.toPath());
        // A server with a new jar whose connection drops halfway through its body
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clientimpl/", exchange -> {
            final boolean md5 = exchange.getRequestURI().getPath().endsWith("_md5");
            final byte[] body = md5 ? Hashing.md5().hashBytes(served).toString().getBytes(StandardCharsets.UTF_8) : served;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body, 0, md5 ? body.length : body.length / 2);
            exchange.close();
        });
        server.start();
        try {
            final String output = runWrapper(String.valueOf(server.getAddress().getPort()));
            assertTrue(output, output.contains("fetched main ran from " + cachedJar.toUri().toURL()));
            assertArrayEquals(cached, Files.readAllBytes(cachedJar));
        } finally {
            server.stop(0);
        }
    }

    private String runWrapper(final String port) throws Exception {
        final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ScanCliWrapper.class.getName(), "--host", "127.0.0.1", "--port",
                port, "scanMe").redirectErrorStream(true).start();
        final String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /**
     * A jar whose main class is FetchedMain; the version entry tells two such jars apart.
     */
    private static void writeJar(final File jar, final String version) throws IOException {
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, FetchedMain.class.getName());
        final String classFile = FetchedMain.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
                InputStream in = FetchedMain.class.getClassLoader().getResourceAsStream(classFile)) {
            out.putNextEntry(new JarEntry(classFile));
            IOUtils.copy(in, out);
            out.putNextEntry(new JarEntry("version.txt"));
            out.write(version.getBytes(StandardCharsets.UTF_8));
        }
    }
}
