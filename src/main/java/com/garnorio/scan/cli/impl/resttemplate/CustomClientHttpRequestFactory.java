package com.garnorio.scan.cli.impl.resttemplate;

import org.apache.http.client.HttpClient;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * The RestTemplate's request factory over the HttpClient RestTemplateBuilder set up.
 */
public class CustomClientHttpRequestFactory extends HttpComponentsClientHttpRequestFactory {

    public CustomClientHttpRequestFactory(final HttpClient httpClient) {
        super(httpClient);
    }
}
