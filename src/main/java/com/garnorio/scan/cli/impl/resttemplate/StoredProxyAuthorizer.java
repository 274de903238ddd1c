/*
 * Wraps an HttpClient auth scheme so that each time it produces a Proxy-Authorization header, the
 * scheme and credentials are handed to the AddProxyAuthorizationHeaderInterceptor singleton as a
 * new StoredProxyAuthorizer. That stored object later builds a header for another request by
 * calling the same scheme again. Both the wrapper and the stored object compute headers through
 * the static authenticate helper, which chooses the context-aware overload when the scheme offers
 * one.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.ContextAwareAuthScheme;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The scheme and credentials that last answered a proxy's challenge. HttpClient keeps them only for the request that
 * was challenged; kept here, AddProxyAuthorizationHeaderInterceptor answers the proxy up front on every later
 * request.
 */
public class StoredProxyAuthorizer {

    private final AuthScheme authScheme;

    private final Credentials credentials;

    public StoredProxyAuthorizer(final AuthScheme authScheme, final Credentials credentials) {
        this.authScheme = authScheme;
        this.credentials = credentials;
    }

    public Header generateProxyAuthorizationHttpHeader(final HttpRequest request, final HttpContext context)
            throws AuthenticationException {
        // The header comes from the wrapped scheme's current challenge state. An
        // AuthenticationException from the scheme reaches the caller unchanged.
        return authenticate(authScheme, credentials, request, context);
    }

    private static Header authenticate(final AuthScheme scheme, final Credentials credentials,
            final HttpRequest request, final HttpContext context) throws AuthenticationException {
        // Schemes that are not context-aware only get the two-argument overload, so the context is
        // not passed to them.
        return scheme instanceof ContextAwareAuthScheme
                ? ((ContextAwareAuthScheme) scheme).authenticate(credentials, request, context)
                : scheme.authenticate(credentials, request);
    }

    /**
     * Wraps a scheme made by CustomBasicSchemeFactory or CustomDigestSchemeFactory: when it answers a proxy, the
     * scheme and credentials are stored in the AddProxyAuthorizationHeaderInterceptor.
     */
    static AuthScheme storing(final AuthScheme scheme) {
        // Every method except authenticate delegates unchanged, so HttpClient sees the wrapped
        // scheme's name, realm, parameters and completion state.
        return new ContextAwareAuthScheme() {
            @Override
            public Header authenticate(final Credentials credentials, final HttpRequest request,
                    final HttpContext context) throws AuthenticationException {
                final Header header = StoredProxyAuthorizer.authenticate(scheme, credentials, request, context);
                // Only proxy answers are handed over. A target-server Authorization header passes
                // through without touching the interceptor.
                if (AUTH.PROXY_AUTH_RESP.equalsIgnoreCase(header.getName())) {
                    AddProxyAuthorizationHeaderInterceptor.getInstance()
                            .setStoredProxyAuthorizer(new StoredProxyAuthorizer(scheme, credentials));
                }
                return header;
            }

            @Override
            @Deprecated
            public Header authenticate(final Credentials credentials, final HttpRequest request)
                    throws AuthenticationException {
                // A fresh empty context is used, so callers of the deprecated form also go through
                // the storing branch.
                return authenticate(credentials, request, new BasicHttpContext());
            }

            @Override
            public void processChallenge(final Header header) throws MalformedChallengeException {
                // The stored authorizer holds this same inner scheme object. A challenge processed
                // here therefore also changes what the stored authorizer sends afterwards.
                scheme.processChallenge(header);
            }

            @Override
            public String getSchemeName() {
                return scheme.getSchemeName();
            }

            @Override
            public String getParameter(final String name) {
                return scheme.getParameter(name);
            }

            @Override
            public String getRealm() {
                return scheme.getRealm();
            }

            @Override
            public boolean isConnectionBased() {
                return scheme.isConnectionBased();
            }

            @Override
            public boolean isComplete() {
                return scheme.isComplete();
            }
        };
    }
}
