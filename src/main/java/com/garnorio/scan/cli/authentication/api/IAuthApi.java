package com.garnorio.scan.cli.authentication.api;

/**
 * Logs in to the server. The session the server opens is kept by the client that logged in, so later calls over the
 * same RestTemplate are made as that user.
 */
public interface IAuthApi {

    /**
     * @return true when the server accepted the credentials
     */
    boolean authenticate(String username, String password);
}
