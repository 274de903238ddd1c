/*
 * Decorates an IScannerApi so that every call first ensures one successful login through IAuthApi,
 * then passes the call through unchanged. The authenticated flag is the only state. It is set
 * after the first success and never cleared, so later calls skip the login entirely.
 */
package com.garnorio.scan.cli.scanner.impl;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.rest.exception.RestException;
import com.garnorio.scan.cli.authentication.api.IAuthApi;
import com.garnorio.scan.processor.api.IScannerApi;
import com.garnorio.scan.processor.api.Scan;
import com.garnorio.scan.processor.api.ScanContainer;
import com.google.common.base.Optional;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;

/**
 * A scanner API that logs in with the given credentials before its first call, then delegates every call. Rejected
 * credentials are thrown as a RestException with status 401 and nothing is delegated.
 */
public class AuthenticatedScannerApi implements IScannerApi {

    private final IScannerApi scannerApi;

    private final IAuthApi authApi;

    private final String username;

    private final String password;

    private boolean authenticated;

    public AuthenticatedScannerApi(final IScannerApi scannerApi, final IAuthApi authApi, final String username,
            final String password) {
        this.scannerApi = scannerApi;
        this.authApi = authApi;
        this.username = username;
        this.password = password;
    }

    /**
     * Every public method goes through here before delegating. On rejected credentials the
     * RestException is thrown before the delegate is touched.
     */
    private IScannerApi loggedIn() {
        if (!authenticated) {
            if (!authApi.authenticate(username, password)) {
                throw new RestException(HttpStatus.UNAUTHORIZED, "Authentication failed for user " + username);
            }
            // Set only after a successful login. A failed attempt leaves it false, so the next
            // call tries to log in again with the same username and password.
            authenticated = true;
        }
        return scannerApi;
    }

    @Override
    public Scan create(final ScanContainer container) {
        return loggedIn().create(container);
    }

    @Override
    public Optional<Scan> get(final UUID id) {
        return loggedIn().get(id);
    }

    @Override
    public void deleteScan(final UUID id) {
        loggedIn().deleteScan(id);
    }

    @Override
    public List<Scan> findAll() {
        return loggedIn().findAll();
    }

    @Override
    public Map<UUID, Scan> findByIds(final List<UUID> ids) {
        return loggedIn().findByIds(ids);
    }

    @Override
    public Page<Scan> findByOwnerEntityKeyToken(final PageRequest pageRequest, final String ownerEntityKeyToken) {
        // The page request and owner token are passed through as given. No paging or filtering
        // happens in this wrapper.
        return loggedIn().findByOwnerEntityKeyToken(pageRequest, ownerEntityKeyToken);
    }
}
