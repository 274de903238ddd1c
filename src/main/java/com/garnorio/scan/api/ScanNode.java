package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * One file, directory or archive of a scan. The path is relative to the scan root ("/" for the
 * root itself, directories end with "/"); the archive URI names the chain of archives holding the
 * node, e.g. "b.tar!/x/a.zip!/", or the base directory's URI for the root.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ScanNode {

    private final Long id;

    /**
     * Null for the scan root.
     */
    @Nullable
    private final Long parentId;

    private final NodeType type;

    private final String name;

    private final String path;

    private final long size;

    private final String archiveUri;

    @Nullable
    private final DateTime lastModifiedOn;

    @Nullable
    private final DateTime createdOn;

    private final Map<ClientSignatureType, String> clientSignatures;

    @JsonCreator
    public ScanNode(@JsonProperty("id") final Long id, @JsonProperty("parentId") @Nullable final Long parentId,
            @JsonProperty("type") final NodeType type, @JsonProperty("name") final String name,
            @JsonProperty("path") final String path, @JsonProperty("size") final long size,
            @JsonProperty("archiveUri") final String archiveUri,
            @JsonProperty("lastModifiedOn") @Nullable final DateTime lastModifiedOn,
            @JsonProperty("createdOn") @Nullable final DateTime createdOn,
            @JsonProperty("clientSignatures") final Map<ClientSignatureType, String> clientSignatures) {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        this.name = name;
        this.path = path;
        this.size = size;
        this.archiveUri = archiveUri;
        this.lastModifiedOn = lastModifiedOn;
        this.createdOn = createdOn;
        this.clientSignatures = clientSignatures;
    }

    /**
     * Package-private: the container counts its file nodes with it.
     */
    NodeType getType() {
        return type;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("id", id)
                .add("parentId", parentId)
                .add("type", type)
                .add("name", name)
                .add("path", path)
                .add("size", size)
                .add("archiveUri", archiveUri)
                .add("lastModifiedOn", lastModifiedOn)
                .add("createdOn", createdOn)
                .add("clientSignatures", clientSignatures)
                .toString();
    }
}
