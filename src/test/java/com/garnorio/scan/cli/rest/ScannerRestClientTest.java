/*
 * Builds a sample ScanContainer that other tests also use, and checks that a scanner API made
 * without credentials is refused. The refusal is expected as a RestException carrying
 * UNAUTHORIZED. try-with-resources stops the server whatever the outcome.
 */
package com.garnorio.scan.cli.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garnorio.core.rest.exception.RestException;
import com.garnorio.core.version.Version;
import com.garnorio.scan.api.NodeType;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanProblem;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.cli.impl.RestApiFactory;
import com.garnorio.scan.processor.api.ScanContainer;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.springframework.http.HttpStatus;

/**
 * The scanner client, as RestApiFactory makes it, against the stand-in; ScanUploadTest sends scans as the scanner does.
 */
public class ScannerRestClientTest {

    /**
     * A container of a root folder holding a file and an archive.
     */
    static ScanContainer container(final String token) {
        // The token argument is passed into the scan view. The %20 in the URI encodes the space in
        // the root node's name.
        final ScanView scan = new ScanView(new Version(1, 0, 0), new Version(7, 0, 0), "scanhost", token,
                URI.create("file:/data/my%20app/"), null, "");
        // Node ids form the tree: the root has id 0 and no parent, and the file and the archive
        // both name 0 as parent, giving three nodes.
        final ScanNode root = new ScanNode(0L, null, NodeType.DIRECTORY, "my app", "/", 0, "file:/data/my%20app/", null,
                null, ImmutableMap.of());
        final ScanNode file = new ScanNode(1L, 0L, NodeType.FILE, "a.txt", "a.txt", 40, "", null, null, ImmutableMap.of());
        final ScanNode archive = new ScanNode(2L, 0L, NodeType.ARCHIVE, "b.zip", "b.zip", 90, "", null, null,
                ImmutableMap.of());
        return new ScanContainer(new ScanContainerView(scan, null, Collections.<ScanProblem> emptyList(),
                Arrays.asList(root, file, archive), Optional.<String> absent(), Optional.<String> absent()));
    }

    @Test
    public void aScanCannotBeSentWithoutLoggingIn() throws Exception {
        try (StandIn standIn = StandIn.start()) {
            try {
                // getScannerApi gets no user or password, unlike getAuthenticatedScannerApi in
                // other tests, so the create call is expected to fail.
                new RestApiFactory().getScannerApi("http", "127.0.0.1", standIn.port(), null).create(container("t"));
                fail();
            } catch (final RestException e) {
                assertEquals(HttpStatus.UNAUTHORIZED, e.getHttpStatus());
            }
        }
    }
}
