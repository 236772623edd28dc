package com.elverel.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Replacement for the service manager's JSON helper.
 */
public final class Json {
    private static final ObjectMapper s_mapper = new ObjectMapper();

    private Json() {
    }

    public static String writePrettyValue(Object value) {
        try {
            return s_mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
