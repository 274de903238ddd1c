package com.garnorio.core.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.joda.JodaModule;

/**
 * The Jackson set-up shared by the scan files and the REST client: Joda and Guava types.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static ObjectMapper configuredObjectMapper() {
        return configureJacksonJson(new ObjectMapper());
    }

    public static ObjectMapper configureJacksonJson(final ObjectMapper objectMapper) {
        objectMapper.registerModule(new JodaModule());
        objectMapper.registerModule(new GuavaModule());
        return objectMapper;
    }
}
