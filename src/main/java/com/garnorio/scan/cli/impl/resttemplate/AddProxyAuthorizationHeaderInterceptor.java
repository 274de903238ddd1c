/*
 * A single shared request interceptor that, before each request, asks an optional stored proxy
 * authorizer for a proxy authorization header and adds the header when one is returned. Every
 * client that registers this instance sees whatever authorizer was last passed to the setter.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class AddProxyAuthorizationHeaderInterceptor implements HttpRequestInterceptor {

    /**
     * RestTemplateBuilder registers this one instance, so the authorizer set here applies to every
     * client built with a proxy.
     */
    private static final AddProxyAuthorizationHeaderInterceptor INSTANCE = new AddProxyAuthorizationHeaderInterceptor();

    /**
     * Null until the setter is called; until then process adds nothing.
     */
    private StoredProxyAuthorizer storedProxyAuthorizer;

    private AddProxyAuthorizationHeaderInterceptor() {
    }

    public static AddProxyAuthorizationHeaderInterceptor getInstance() {
        return INSTANCE;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        if (null != storedProxyAuthorizer) {
            Header proxyAuthorizationHeader = storedProxyAuthorizer.generateProxyAuthorizationHttpHeader(request, context);
            // A null header from the authorizer means no header is added for this request.
            if (null != proxyAuthorizationHeader) {
                request.addHeader(proxyAuthorizationHeader);
            }
        }
    }

    public void setStoredProxyAuthorizer(StoredProxyAuthorizer storedProxyAuthorizer) {
        this.storedProxyAuthorizer = storedProxyAuthorizer;
    }

}
