package com.garnorio.scan.attribute;

import com.garnorio.scan.core.nio.file.MorePaths;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.net.MediaType;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import javax.annotation.Nonnull;

/**
 * Holds one asset's attributes and computes content type, encoding and MD5 on first request. The
 * volatile fields are filled without locking, so concurrent first callers may each compute a
 * value; later reads always see a finished value.
 */
public final class AssetAttributeViewImpl implements AssetAttributeView {
    private final Path path;

    private final Path relativePath;

    private final BasicFileAttributes basic;

    private volatile MediaType contentType;

    private volatile Optional<Charset> encoding;

    private volatile HashCode md5;

    private static enum ToMediaTypeFunction implements Function<CharSequence, MediaType> {
        INSTANCE {
            @Override
            public MediaType apply(@Nonnull CharSequence contentType) throws NullPointerException {
                return MediaType.parse(contentType.toString());
            }
        };
    }

    /**
     * path is the file that gets read; relativePath is only handed back by path(); basic decides
     * whether md5() reads the file at all.
     */
    public AssetAttributeViewImpl(Path path, Path relativePath, BasicFileAttributes basic) {
        this.path = path;
        this.relativePath = relativePath;
        this.basic = basic;
    }

    @Override
    public String name() {
        return "asset";
    }

    /**
     * Get the "apparent" MIME type ("content type").
     * <p>
     * This implementation may be deferred to {@link Files#probeContentType(Path)} as the default implementation of
     * {@link FileTypeDetector} essentially does.
     * 
     * @return The MIME type.
     */
    @Override
    public MediaType contentType() {
        MediaType result = contentType;
        if (result == null) {
            try {
                // probeContentType may return null when it cannot tell the type. Both null and an
                // IOException fall back to application/octet-stream, so this method never returns
                // null.
                result = Optional.fromNullable(Files.probeContentType(path)).transform(ToMediaTypeFunction.INSTANCE)
                        .or(MediaType.OCTET_STREAM);
            } catch (IOException e) {
                result = MediaType.OCTET_STREAM;
            }
            contentType = result;
        }

        return result;
    }

    /**
     * Get the apparent {@link Charset}. For MIME types like, {@code text/csv} that can define their charset, that
     * declaration must be used, and a best effort is made from there.
     * 
     * @return The encoding or {@link Optional#absent()} if no confident setting or generic binary type.
     */
    @Override
    public Optional<Charset> encoding() {
        Optional<Charset> result = encoding;
        if (result == null) {
            final CharsetDetector charsetDetector = new CharsetDetector();
            // A charset parameter on the content type is passed to the detector as a hint; with no
            // parameter the hint is null.
            Optional<String> declaredEncoding = contentType().charset().transform(Functions.toStringFunction());
            charsetDetector.setDeclaredEncoding(declaredEncoding.orNull());

            try (final InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
                charsetDetector.setText(in);
                final CharsetMatch match = charsetDetector.detect();
                if (match != null) {
                    final Charset charset = Charset.forName(match.getName());
                    // Only a match with confidence exactly 100 is reported. Lower confidence, no
                    // match, a read failure or a name Java does not support all give absent.
                    // Absent is cached too, so the file is read once.
                    if (match.getConfidence() == 100) {
                        result = Optional.of(charset);
                    } else {
                        result = Optional.absent();
                    }
                } else {
                    result = Optional.absent();
                }
            } catch (IOException | UnsupportedCharsetException e) {
                result = Optional.absent();
            }
            encoding = result;
        }

        return result;
    }

    /**
     * Get the MD5 hash of the contents.
     * 
     * @return The MD5 hash
     */
    @Override
    public HashCode md5() {
        HashCode result = md5;
        if (result == null) {
            try {
                // Directories, links, other non-regular files and read failures get a hash of zero
                // bytes instead of null. MD5 has 128 bits, so 128 / 8 = 16 bytes.
                if (basic.isRegularFile()) {
                    result = ByteStreams.hash(MorePaths.newInputStreamSupplier(path), Hashing.md5());
                } else {
                    result = HashCode.fromBytes(new byte[Hashing.md5().bits() / 8]);
                }
            } catch (IOException e) {
                result = HashCode.fromBytes(new byte[Hashing.md5().bits() / 8]);
            }
            md5 = result;
        }

        return result;
    }

    /**
     * Get a {@link Path} navigating from the root of the scan.
     * 
     * For a real {@link FileSystem}, this was a {@link Path} relative to the "chroot".
     * 
     * @return the relative {@link Path}
     */
    @Override
    public Path path() {
        return relativePath;
    }

}
