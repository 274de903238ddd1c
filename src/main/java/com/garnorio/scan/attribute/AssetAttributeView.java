package com.garnorio.scan.attribute;

import com.google.common.base.Optional;
import com.google.common.hash.HashCode;
import com.google.common.net.MediaType;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttributeView;

/**
 * A simple interface providing extended attributes not among the standard {@link FileAttributeView} attributes.
 *
 */
public interface AssetAttributeView extends FileAttributeView {
    /**
     * Get the "apparent" MIME type ("content type").
     * <p>
     * This implementation may be deferred to {@link Files#probeContentType(Path)} as the default implementation of
     * {@link FileTypeDetector} essentially does.
     * 
     * @return The MIME type.
     */
    MediaType contentType();

    /**
     * Get the apparent {@link Charset}. For MIME types like, {@code text/csv} that can define their charset, that
     * declaration must be used, and a best effort is made from there.
     * 
     * @return The encoding or {@link Optional#absent()} if no confident setting or generic binary type.
     */
    Optional<Charset> encoding();

    /**
     * Get the MD5 hash of the contents.
     * 
     * @return The MD5 hash
     */
    HashCode md5();

    /**
     * Get a {@link Path} navigating from the root of the scan.
     * 
     * For a real {@link FileSystem}, this was a {@link Path} relative to the "chroot".
     * 
     * @return the relative {@link Path}
     */
    Path path();
}
