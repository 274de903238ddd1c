/*
 * Holds one link's relation, target, optional label and optional name, serializes to JSON through
 * Jackson, and renders itself as a single Link header value through toHeaderValue. Equality and
 * hashing use rel and href only, so two links that differ only in label or name are equal.
 * LABEL_COMPARATOR orders links by label and puts unlabelled links first.
 */
package com.garnorio.core.app.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Comparator;
import java.util.Objects;

/**
 * Represents an HTTP link header.
 *
 */
public class ResourceLink {

    /**
     * One shared stateless instance serves every sort. It ignores rel and href, so links with
     * equal labels compare as 0.
     */
    public static final Comparator<? super ResourceLink> LABEL_COMPARATOR = new ResourceLinkComparator();

    @JsonProperty
    private final String rel;

    @JsonProperty
    private final String href;

    @JsonProperty
    private final String label;

    @JsonProperty
    private final String name;

    public ResourceLink(String rel, String href) {
        this(rel, href, null, null);
    }

    public ResourceLink(String rel, String href, String label) {
        this(rel, href, label, null);
    }

    /**
     * Jackson uses this constructor when reading JSON, and it takes the label from the title
     * property.
     */
    @JsonCreator
    public ResourceLink(@JsonProperty("rel") String rel, @JsonProperty("href") String href, @JsonProperty("title") String label, @JsonProperty("name") String name) {
        this.rel = rel;
        this.href = href;
        this.label = label;
        this.name = name;
    }

    public String getRel() {
        return this.rel;
    }

    public String getHref() {
        return this.href;
    }

    public String getLabel() {
        return this.label;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Builds the href in angle brackets, then rel, then title only when a label exists. Only
     * double quotes in the label are escaped, and name is never written. Example: rel self, href
     * /a and label say "hi" give </a>;rel="self";title="say \"hi\"".
     */
    @JsonIgnore
    public String toHeaderValue() {
        StringBuilder linkHeader = new StringBuilder();

        linkHeader.append('<').append(getHref()).append('>');
        linkHeader.append(";rel=\"").append(getRel()).append('"');

        if (getLabel() != null) {
            linkHeader.append(";title=\"").append(getLabel().replace("\"", "\\\"")).append('"');
        }

        return linkHeader.toString();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRel(), getHref());
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other == null) {
            return false;
        }

        // The classes must match exactly, so a subclass instance is never equal to a plain
        // ResourceLink.
        if (getClass() != other.getClass()) {
            return false;
        }

        ResourceLink otherLink = (ResourceLink) other;

        return Objects.equals(this.getRel(), otherLink.getRel()) && Objects.equals(this.getHref(), otherLink.getHref());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).omitNullValues().add("rel", this.rel).add("name", this.name).add("label", this.label).add("href", this.href).toString();
    }

    private static class ResourceLinkComparator implements Comparator<ResourceLink> {

        @Override
        public int compare(ResourceLink r1, ResourceLink r2) {

            // Null labels sort before any label: a labelled r1 against an unlabelled r2 gives 1,
            // and the reverse gives -1. Two labels are compared in case-sensitive String order.
            if (r1.getLabel() != null && r2.getLabel() != null) {
                return r1.getLabel().compareTo(r2.getLabel());
            } else if (r1.getLabel() == null && r2.getLabel() == null) {
                return 0;
            } else if (r1.getLabel() != null) {
                return 1;
            } else {
                return -1;
            }
        }

    }

}
