package com.garnorio.scan.fsscanner.scan.nodejs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * An npm package as read from a package.json, from {@code npm ls --json --long}, or from one
 * value of their "dependencies". In a package.json that value is the requested version range
 * ("^1.0.0"), which becomes a package with only that version.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public final class Package {
    @Nullable
    private String name;

    private String version;

    @JsonProperty("_from")
    private String from;

    @JsonProperty("_resolved")
    private String resolved;

    private String homepage;

    private boolean extraneous;

    private Map<String, Package> dependencies = new LinkedHashMap<>();

    private Package() {
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    private static Package ofVersion(String version) {
        Package result = new Package();
        result.version = version;
        return result;
    }

    public @Nullable String name() {
        return name;
    }

    public String version() {
        return version;
    }

    public String _from() {
        return from;
    }

    public String _resolved() {
        return resolved;
    }

    public String homepage() {
        return homepage;
    }

    public boolean extraneous() {
        return extraneous;
    }

    public Map<String, Package> dependencies() {
        return dependencies;
    }
}
