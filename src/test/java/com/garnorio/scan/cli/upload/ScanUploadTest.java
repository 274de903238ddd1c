/*
 * Checks that ScanClient.scanNoExit uploads a scanned folder to a running StandIn instance, and
 * then asks that instance through an authenticated IScannerApi what it stored. folder() builds a
 * three-file tree in the JUnit temporary folder. scan(...) puts the connection arguments in front
 * of each test's own arguments. scansOf looks stored scans up by the name
 * ScanUtil.generatedScanName derives from the folder's normalized absolute URI path. The static
 * password on ScanClientSettings.PASSWORD_CALLBACK is shared state, so the one test that sets it
 * clears it in a finally block.
 */
package com.garnorio.scan.cli.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.cli.impl.RestApiFactory;
import com.garnorio.scan.cli.impl.ScanClient;
import com.garnorio.scan.cli.impl.ScanClientSettings;
import com.garnorio.scan.cli.impl.ScanUtil;
import com.garnorio.scan.cli.rest.StandIn;
import com.garnorio.scan.processor.api.IScannerApi;
import com.garnorio.scan.processor.api.Scan;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scanner sends its scans to the stand-in, which is then asked what it holds.
 */
public class ScanUploadTest {

    /**
     * Each test gets a fresh folder that JUnit deletes afterwards; folder() and the dry-run "out"
     * folder both live inside it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A folder holding a file and a sub folder with two files.
     */
    private File folder() throws IOException {
        final File folder = temp.newFolder("my project");
        // The sub folder must exist first, because Files.write does not create parent directories
        // for "sub/b.txt".
        new File(folder, "sub").mkdir();
        for (final String file : new String[] { "a.txt", "sub/b.txt", "sub/c.txt" }) {
            // Each file holds its own relative name as content, so no two of the three files have
            // the same bytes.
            Files.write(new File(folder, file).toPath(), file.getBytes(StandardCharsets.UTF_8));
        }
        return folder;
    }

    /**
     * The scans the stand-in holds for the folder, asked as the scanner's user.
     */
    private static Page<Scan> scansOf(final StandIn standIn, final String context, final File folder) {
        // The scheme, loopback host and port match the arguments scan() passes; context is null
        // when the StandIn was started without "--context".
        final IScannerApi api = new RestApiFactory().getAuthenticatedScannerApi("http", "127.0.0.1", standIn.port(),
                context, StandIn.USER, StandIn.PASSWORD);
        // Asks for the first page of up to 10 scans, keyed by the same decoded URI path that the
        // base-dir assertion compares against.
        return api.findByOwnerEntityKeyToken(new PageRequest(0, 10),
                ScanUtil.generatedScanName(folder.toPath().toAbsolutePath().normalize().toUri().getPath()));
    }

    /**
     * For example, args {"--password", "wrong", path} give a nine-element array with the path
     * last. No password is added here, so each test either passes one or leaves it to the
     * callback.
     */
    private static String[] scan(final StandIn standIn, final String... args) {
        final String[] all = new String[args.length + 6];
        System.arraycopy(new String[] { "--host", "127.0.0.1", "--port", standIn.port(), "--username", StandIn.USER }, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        return all;
    }

    @Test
    public void aScannedFolderIsSentAndTheStandInHoldsIt() throws Exception {
        final File folder = folder();
        try (StandIn standIn = StandIn.start("--context", "hub")) {
            // The client and the StandIn both use context "hub", so scansOf must be asked with
            // "hub" as well.
            assertEquals(ExitStatus.SUCCESS, ScanClient.scanNoExit(scan(standIn, "--context", "hub", "--password",
                    StandIn.PASSWORD, folder.getPath())));

            final Page<Scan> held = scansOf(standIn, "hub", folder);
            assertEquals(1, held.getTotalCount());
            final Scan scan = held.getItems().get(0);
            assertEquals(folder.toPath().toAbsolutePath().normalize().toUri().getPath(), scan.getBaseDir());
            // Three is the count of files written by folder(): a.txt, sub/b.txt and sub/c.txt.
            assertEquals(3, scan.getFileCount());
            final IScannerApi api = new RestApiFactory().getAuthenticatedScannerApi("http", "127.0.0.1", standIn.port(),
                    "hub", StandIn.USER, StandIn.PASSWORD);
            assertEquals(scan.getId(), api.get(scan.getId()).get().getId());
            // An unknown id yields an empty Optional rather than an exception.
            assertFalse(api.get(UUID.randomUUID()).isPresent());
        }
    }

    @Test
    public void aWrongPasswordEndsWithTheFailureStatusAndNoScanIsStored() throws Exception {
        final File folder = folder();
        try (StandIn standIn = StandIn.start()) {
            // After the refused upload, a query with the correct credentials must find no scans.
            assertEquals(ExitStatus.FAILURE, ScanClient.scanNoExit(scan(standIn, "--password", "wrong", folder.getPath())));
            assertEquals(0, scansOf(standIn, null, folder).getTotalCount());
        }
    }

    @Test
    public void aSavedScanIsSentWithThePasswordTheWindowSet() throws Exception {
        final File folder = folder();
        final File out = temp.newFolder("out");
        // With no host and with --dryRunWriteDir, the scan is only written to disk; the saved file
        // is the single entry under out/data.
        assertEquals(ExitStatus.SUCCESS, ScanClient.scanNoExit(new String[] { "--dryRunWriteDir", out.getPath(), folder.getPath() }));
        final File saved = new File(out, "data").listFiles()[0];

        try (StandIn standIn = StandIn.start()) {
            // As ScanClient2 does with the password typed in its window
            ScanClientSettings.PASSWORD_CALLBACK.setPassword(StandIn.PASSWORD.toCharArray());
            try {
                // No --password argument is given, so the upload can only succeed with the
                // password set on the callback.
                assertEquals(ExitStatus.SUCCESS, ScanClient.scanNoExit(scan(standIn, "--dryRunReadFile", saved.getPath())));
            } finally {
                ScanClientSettings.PASSWORD_CALLBACK.clearPassword();
            }
            final Page<Scan> held = scansOf(standIn, null, folder);
            assertEquals(1, held.getTotalCount());
            // The stored node count must equal the length of the "scanNodes" array in the saved
            // JSON file.
            assertEquals(new ObjectMapper().readTree(saved).get("scanNodes").size(), held.getItems().get(0).getNodeCount());
        }
    }
}
