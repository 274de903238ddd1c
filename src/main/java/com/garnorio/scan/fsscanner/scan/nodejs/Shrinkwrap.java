/*
 * Jackson binding for an npm-shrinkwrap.json tree. Fields are read directly and getters are
 * ignored for binding. Each Dependency repeats the same map shape, so the tree nests to any depth.
 */
package com.garnorio.scan.fsscanner.scan.nodejs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An npm-shrinkwrap.json: the locked dependency tree.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public final class Shrinkwrap {
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
    public static final class Dependency {
        private String version;

        private String from;

        private String resolved;

        private boolean extraneous;

        /**
         * The nested locked dependencies, in the order the JSON lists them. If the key is absent,
         * this stays an empty map rather than null.
         */
        private Map<String, Dependency> dependencies = new LinkedHashMap<>();

        /**
         * Private, so instances come only from Jackson, which can reach this constructor because
         * of field-level binding.
         */
        private Dependency() {
        }

        public String version() {
            return version;
        }

        public String from() {
            return from;
        }

        public String resolved() {
            return resolved;
        }

        public boolean extraneous() {
            return extraneous;
        }

        public Map<String, Dependency> dependencies() {
            return dependencies;
        }
    }

    private Map<String, Dependency> dependencies = new LinkedHashMap<>();

    private Shrinkwrap() {
    }

    public Map<String, Dependency> dependencies() {
        return dependencies;
    }
}
