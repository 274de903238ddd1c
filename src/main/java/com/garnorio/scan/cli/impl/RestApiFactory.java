/*
 * Builds the REST clients the scanner client talks to: plain scanner access, a login client, a
 * scanner client paired with username and password login, or one that uses a TLS client
 * certificate. Every public method first checks host and port. Each then makes a fresh
 * RestTemplate through newRestTemplateBuilder, which applies proxy settings and this factory's
 * compression flag, and parses the port with Integer.valueOf.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.scan.cli.authentication.api.IAuthApi;
import com.garnorio.scan.cli.authentication.client.AuthRestClient;
import com.garnorio.scan.cli.impl.resttemplate.RestTemplateBuilder;
import com.garnorio.scan.cli.scanner.impl.AuthenticatedScannerApi;
import com.garnorio.scan.processor.api.IScannerApi;
import com.garnorio.scan.scanner.client.ScannerRestClient;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.security.KeyStore;

import javax.annotation.Nullable;

import org.springframework.web.client.RestTemplate;

/**
 * Factory for creating Rest API instances needed by the ScannerClient. This isolates the changing of dependencies from the ScannerClient.
 *
 */
public class RestApiFactory {

    /**
     * Passed to every builder this factory creates; the no-argument constructor sets it to true.
     */
    private final boolean compressingClient;

    public RestApiFactory() {
        this(true);
    }

    /**
     * Allows turning off the compressing client via a constructor parameter.
     */
    public RestApiFactory(final boolean compressingClient) {
        this.compressingClient = compressingClient;
    }

    public IScannerApi getAuthenticatedScannerApi(final String scheme, final String host, final String port, @Nullable final String context, final String username, final String password) {
        validateInput(host, port);

        final RestTemplate restTemplate = newRestTemplateBuilder().build();
        // One RestTemplate instance is handed to both the scanner client and the login client.
        // AuthenticatedScannerApi then combines the two with the credentials.
        final IScannerApi scannerApi = new ScannerRestClient(scheme, host, Integer.valueOf(port), context, restTemplate);
        final IAuthApi authApi = new AuthRestClient(scheme, host, Integer.valueOf(port), context, restTemplate);
        return new AuthenticatedScannerApi(scannerApi, authApi, username, password);
    }

    /**
     * Takes in certificate details for mutual TLS and generates a scanner client that uses them
     */
    public IScannerApi getAuthenticatedScannerApi(final String host, final String port, @Nullable final String context, @Nullable final String tlsKey, final String tlsCert, final KeyStore.ProtectionParameter tlsCertProtection) {
        validateInput(host, port);
        validateTlsCertificate(tlsKey, tlsCert, tlsCertProtection);

        // The scheme is fixed to https here. tlsKey may be null and is passed to the builder
        // unchecked, and the returned client has no login wrapper.
        final RestTemplate restTemplate = newRestTemplateBuilder().clientCertificateAuth(tlsKey, tlsCert, tlsCertProtection).build();
        return new ScannerRestClient("https", host, Integer.valueOf(port), context, restTemplate);
    }

    public IScannerApi getScannerApi(final String scheme, final String host, final String port, @Nullable final String context) {
        validateInput(host, port);

        final RestTemplate restTemplate = newRestTemplateBuilder().build();
        return new ScannerRestClient(scheme, host, Integer.valueOf(port), context, restTemplate);
    }

    public IAuthApi getAuthApi(final String scheme, final String host, final String port, @Nullable final String context) {
        validateInput(host, port);

        final RestTemplate restTemplate = newRestTemplateBuilder().build();
        return new AuthRestClient(scheme, host, Integer.valueOf(port), context, restTemplate);
    }

    /**
     * Throws IllegalArgumentException for a null or empty host or port, or for a port with any
     * non-digit character: 8080 passes, while -1, 80a or a value with spaces fails. A digit string
     * too large for an int still passes here, and Integer.valueOf then throws
     * NumberFormatException.
     */
    private void validateInput(final String host, final String port) {
        if ((host == null) || "".equals(host)) {
            throw new IllegalArgumentException("Missing host value.");
        }

        if ((port == null) || "".equals(port)) {
            throw new IllegalArgumentException("Missing port value.");
        }
        if (!port.matches("[0-9]+")) {
            throw new IllegalArgumentException("Port is not numeric: " + port);
        }
    }

    /**
     * Guava throws IllegalArgumentException for a null or empty certificate path and
     * NullPointerException for a null protection parameter; tlsKey is not checked.
     */
    private void validateTlsCertificate(final String tlsKey, final String tlsCert, final KeyStore.ProtectionParameter tlsCertProtection) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(tlsCert), "Missing client certificate path.");
        Preconditions.checkNotNull(tlsCertProtection, "Missing client certificate password.");
    }

    /**
     * Get a new RestTemplateBuilder configured with the system proxy settings
     */
    private RestTemplateBuilder newRestTemplateBuilder() {
        // ProxySettings.buildFromSystemProperties runs on every call rather than once per factory.
        return new RestTemplateBuilder().proxySettings(ProxySettings.buildFromSystemProperties()).compressingClient(compressingClient);
    }
}
