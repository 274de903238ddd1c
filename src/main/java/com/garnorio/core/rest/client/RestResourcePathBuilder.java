package com.garnorio.core.rest.client;

import com.garnorio.core.page.PageRequest;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Adds query parameters, such as the paging ones of a page request, to the path a RestResourceClient calls.
 */
public class RestResourcePathBuilder {

    private final MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();

    private RestResourcePathBuilder() {
    }

    /**
     * The page request gives the "offset" and "limit" query parameters.
     */
    public static RestResourcePathBuilder instance(final PageRequest pageRequest) {
        final RestResourcePathBuilder builder = new RestResourcePathBuilder();
        builder.queryParams.add("offset", String.valueOf(pageRequest.getOffset()));
        builder.queryParams.add("limit", String.valueOf(pageRequest.getLimit()));
        return builder;
    }

    UriComponentsBuilder applyTo(final UriComponentsBuilder uriBuilder) {
        return uriBuilder.queryParams(queryParams);
    }
}
