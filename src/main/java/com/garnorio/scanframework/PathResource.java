/*
 * A Resource for a filesystem path: the identifier is the path's URI, attributes are read through
 * FastPath, and content is read from the real path. The attribute view also implements
 * BasicFileAttributeView, so timestamps can be written back to the real path. Instances are made
 * only through toResource, which maps a stream of Paths.
 */
package com.garnorio.scanframework;

import com.garnorio.rxfiles.io.FastPath;
import com.garnorio.rxfiles.io.PathByteSource;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import rx.functions.Func1;

final class PathResource extends Resource {

    private static final class PathResourceAttributeView extends ResourceAttributeView implements BasicFileAttributeView {

        private final FastPath path;

        private PathResourceAttributeView(final FastPath path) {
            // The supplier runs on each attribute read. Supplier cannot throw checked exceptions,
            // so an IOException is wrapped as an IllegalStateException.
            super(path.toUri(), new Supplier<BasicFileAttributes>() {
                @Override
                public BasicFileAttributes get() {
                    try {
                        // Without a LinkOption, symbolic links are followed.
                        return path.readAttributes(BasicFileAttributes.class);
                    } catch (final IOException e) {
                        throw new IllegalStateException("failed to produce basic file attributes for path: " + path, e);
                    }
                }
            });
            this.path = Preconditions.checkNotNull(path);
        }

        @Override
        public void setTimes(final FileTime lastModifiedTime, final FileTime lastAccessTime, final FileTime createTime)
                throws IOException {
            // Times are set on getRealPath(), the same path the content is read from.
            Files.getFileAttributeView(path.getRealPath(), BasicFileAttributeView.class)
                    .setTimes(lastModifiedTime, lastAccessTime, createTime);
        }
    }

    private final FastPath path;

    private final ByteSource content;

    private PathResource(final FastPath path) {
        super(new PathResourceAttributeView(path));
        this.path = Preconditions.checkNotNull(path);
        // The content source is created once, from the real path.
        this.content = PathByteSource.create(path.getRealPath());
    }

    @Override
    protected <A extends BasicFileAttributes> A readAttributes(final Class<A> type) throws IOException {
        return path.readAttributes(type);
    }

    @Override
    public ByteSource content() {
        return content;
    }

    static Func1<Path, Resource> toResource() {
        return new Func1<Path, Resource>() {
            @Override
            public Resource call(final Path path) {
                return new PathResource(FastPath.asFastPath(path));
            }
        };
    }
}
