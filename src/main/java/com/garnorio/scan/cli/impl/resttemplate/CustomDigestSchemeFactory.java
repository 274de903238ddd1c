package com.garnorio.scan.cli.impl.resttemplate;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Makes Digest schemes that, once they answer a proxy, are stored to answer it on later requests too.
 */
public class CustomDigestSchemeFactory implements AuthSchemeProvider {

    private final DigestSchemeFactory digestSchemeFactory;

    public CustomDigestSchemeFactory(final DigestSchemeFactory digestSchemeFactory) {
        this.digestSchemeFactory = digestSchemeFactory;
    }

    @Override
    public AuthScheme create(final HttpContext context) {
        return StoredProxyAuthorizer.storing(digestSchemeFactory.create(context));
    }
}
