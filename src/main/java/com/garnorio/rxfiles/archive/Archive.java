/*
 * Exposes an archive, given as a URI plus a byte source or as a file path, as a lazy Observable of
 * entries, each pairing an entry's content stream with its attributes. Subscribing runs an
 * ArchiveWalker that opens the bytes and emits one Entry per requested item.
 */
package com.garnorio.rxfiles.archive;

import static com.google.common.base.Preconditions.checkNotNull;

import com.garnorio.rxfiles.archive.reader.ArchiveFileAttributes;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.io.ByteSource;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import javax.annotation.Nullable;

import rx.Observable;

public class Archive {
    /**
     * One archive member as produced by the traversal; its stream is closed before the next entry
     * is fetched, so it must be read before more entries are requested.
     */
    public static class Entry {
        private final InputStream inputStream;
        private final ArchiveFileAttributes attributes;

        Entry(InputStream inputStream, ArchiveFileAttributes attributes) {
            this.inputStream = checkNotNull(inputStream);
            this.attributes = checkNotNull(attributes);
        }

        public String getName() {
            return attributes.name();
        }

        @Nullable
        public <A extends BasicFileAttributes> A readAttributes(Class<A> type) {
            // Returns the attributes only when they are an instance of the requested view:
            // BasicFileAttributes always matches, PosixFileAttributes matches for ar entries, and
            // any other type yields null.
            return type.isInstance(attributes) ? type.cast(attributes) : null;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }



    private final URI identifier;
    private final ResourceByteSource bytes;

    private Archive(URI identifier, ResourceByteSource bytes) {
        this.identifier = checkNotNull(identifier);
        this.bytes = checkNotNull(bytes);
    }

    public static Archive from(URI identifier, ByteSource bytes) {
        return new Archive(identifier, ResourceByteSource.create(bytes));
    }

    public static Archive from(Path path) {
        return from(path.toUri(), ResourceByteSource.create(path));
    }

    public Observable<Archive.Entry> entries() {
        // Entry names are decoded as UTF-8 for every archive opened here.
        Charset encoding = StandardCharsets.UTF_8;
        // The walker is reusable: each subscription generates its own TraversalState, so every
        // subscriber reads the archive from the start.
        ArchiveWalker walker = new ArchiveWalker(identifier, bytes, encoding);

        return Observable.create(walker).serialize();   // must serialize as per ArchiveReader thread-safety guarantees
    }
}
