/*
 * Bundles what the server reports about a resource: allowed methods, its own href, related links
 * and a location. Jackson serializes everything except location, and toHttpHeaders turns all four
 * into Spring response headers. Allow and links are copied into immutable lists at construction,
 * so later changes to the caller's iterables are not seen. Location can only be set through the
 * four-argument constructor.
 */
package com.garnorio.core.app.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Represents metadata about a resource.
 *
 */
public class ResourceMetadata {

    @JsonProperty
    private final Collection<String> allow;

    @JsonProperty
    private final String href;

    @JsonProperty("links")
    private final List<ResourceLink> links;

    @JsonIgnore
    private final String location;

    /**
     * Null iterables stay null rather than becoming empty. Guava's ImmutableList.copyOf throws
     * NullPointerException on null elements.
     */
    public ResourceMetadata(Iterable<String> allow, String href, Iterable<ResourceLink> links, String location) {
        this.allow = allow == null ? null : ImmutableList.copyOf(allow);
        this.links = links == null ? null : ImmutableList.copyOf(links);
        this.href = href;
        this.location = location;
    }

    /**
     * Location is JsonIgnored, so an instance read from JSON always has a null location.
     */
    @JsonCreator
    public ResourceMetadata(@JsonProperty("allow") Iterable<String> allow, @JsonProperty("href") String href, @JsonProperty("links") Iterable<ResourceLink> links) {
        this(allow, href, links, null);
    }

    public Collection<String> getAllow() {
        return allow;
    }

    /**
     * A link to this resource.
     */
    public String getHref() {
        return href;
    }

    /**
     * Related or available links.
     */
    public List<ResourceLink> getLinks() {
        return links;
    }

    /**
     * The location of this resource.
     */
    public String getLocation() {
        return location;
    }

    @JsonIgnore
    public Map<String, String> getLinksAsMap() {
        // Keys each entry by rel. When two links share a rel, the merge function keeps the first
        // href: next=/p2 followed by next=/p3 gives next=/p2.
        return links.stream().collect(Collectors.toMap(ResourceLink::getRel, ResourceLink::getHref, (a, b) -> a));
    }

    @JsonIgnore
    public HttpHeaders toHttpHeaders() {
        HttpHeaders headers = new HttpHeaders();

        Optional.ofNullable(getLocation()).map(URI::create).ifPresent(headers::setLocation);

        // The self link is added before the other links, so its value comes first. Each link
        // becomes a separate Link value, and a null links list adds nothing.
        Optional.ofNullable(getHref()).map(href -> new ResourceLink("self", href)).ifPresent(link -> headers.add("Link", link.toHeaderValue()));
        Optional.ofNullable(getLinks()).orElse(Collections.emptyList()).stream().forEach(link -> headers.add("Link", link.toHeaderValue()));
        if (getAllow() != null) {
            // Collecting into a set drops duplicate method names and their order.
            headers.setAllow(getAllow().stream().map(HttpMethod::valueOf).collect(Collectors.toSet()));
        }

        // The returned headers are read-only, so callers must copy them before adding more.
        return HttpHeaders.readOnlyHttpHeaders(headers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getAllow(), getHref(), getLinks(), getLocation());
    }

    /**
     * Location is compared too, even though it is not written to JSON. An instance built with a
     * non-null location therefore never equals one read back from its own JSON.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof ResourceMetadata) {
            final ResourceMetadata other = (ResourceMetadata) obj;

            return Objects.equals(getAllow(), other.getAllow()) && Objects.equals(getHref(), other.getHref()) && Objects.equals(getLinks(), other.getLinks())
                    && Objects.equals(getLocation(), other.getLocation());
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).omitNullValues().add("allow", getAllow()).add("href", getHref()).add("links", getLinks()).add("location", getLocation()).toString();
    }

}
