package com.garnorio.core.rest.client;

import com.garnorio.core.page.Page;
import com.garnorio.core.rest.exception.RestException;
import com.google.common.base.Optional;

import java.net.URI;

import javax.annotation.Nullable;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.ResolvableType;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Calls one REST resource of type T on a server: its base path (for posting and for pages) and, below it, the path
 * of a single item. Placeholders such as {scanId} in either path are filled from the uri variables in order. An
 * error status from the server is thrown as a RestException carrying that status.
 */
public class RestResourceClient<T> {

    private final String scheme;

    private final String host;

    private final int port;

    private final String basePath;

    private final String singleItemPath;

    private final RestOperations restOperations;

    private final Class<T> resourceType;

    public RestResourceClient(final String scheme, final String host, final int port, final String basePath,
            @Nullable final String singleItemPath, final RestOperations restOperations, final Class<T> resourceType) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.basePath = basePath;
        this.singleItemPath = singleItemPath;
        this.restOperations = restOperations;
        this.resourceType = resourceType;
    }

    /**
     * Posts the body to the base path and returns the resource the server answers with.
     */
    public T post(@Nullable final RestResourcePathBuilder pathBuilder, final Object body, final Object... uriVariables) {
        try {
            return restOperations.postForObject(uri(basePath, pathBuilder, uriVariables), body, resourceType);
        } catch (final HttpStatusCodeException e) {
            throw restException(e);
        }
    }

    /**
     * Gets the single item; a 404 answer gives absent.
     */
    public Optional<T> getOptional(@Nullable final RestResourcePathBuilder pathBuilder, final Object... uriVariables) {
        try {
            return Optional.fromNullable(restOperations.getForObject(
                    uri(basePath + "/" + singleItemPath, pathBuilder, uriVariables), resourceType));
        } catch (final HttpStatusCodeException e) {
            if (HttpStatus.NOT_FOUND.equals(e.getStatusCode())) {
                return Optional.absent();
            }
            throw restException(e);
        }
    }

    /**
     * Gets one page of items from the base path.
     */
    public Page<T> getPage(@Nullable final RestResourcePathBuilder pathBuilder, final Object... uriVariables) {
        final ParameterizedTypeReference<Page<T>> pageType = ParameterizedTypeReference
                .forType(ResolvableType.forClassWithGenerics(Page.class, resourceType).getType());
        try {
            return restOperations.exchange(uri(basePath, pathBuilder, uriVariables), HttpMethod.GET, null, pageType)
                    .getBody();
        } catch (final HttpStatusCodeException e) {
            throw restException(e);
        }
    }

    private URI uri(final String path, @Nullable final RestResourcePathBuilder pathBuilder, final Object... uriVariables) {
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.newInstance().scheme(scheme).host(host).port(port)
                .path(path);
        if (pathBuilder != null) {
            uriBuilder = pathBuilder.applyTo(uriBuilder);
        }
        return uriBuilder.buildAndExpand(uriVariables).encode().toUri();
    }

    private RestException restException(final HttpStatusCodeException e) {
        return new RestException(e.getStatusCode(),
                e.getStatusCode() + " " + e.getStatusText() + " from " + resourceType.getSimpleName() + " resource " + basePath, e);
    }
}
