package com.garnorio.scan.cli.impl.resttemplate;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Makes Basic schemes that, once they answer a proxy, are stored to answer it on later requests too.
 */
public class CustomBasicSchemeFactory implements AuthSchemeProvider {

    private final BasicSchemeFactory basicSchemeFactory;

    public CustomBasicSchemeFactory(final BasicSchemeFactory basicSchemeFactory) {
        this.basicSchemeFactory = basicSchemeFactory;
    }

    @Override
    public AuthScheme create(final HttpContext context) {
        return StoredProxyAuthorizer.storing(basicSchemeFactory.create(context));
    }
}
