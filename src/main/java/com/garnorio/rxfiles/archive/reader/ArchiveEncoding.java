/*
 * Makes an archive stream's entry-name decoding lenient by replacing, through reflection, its
 * zipEncoding field with a chain that tries the stream's own encoding first and ISO-8859-1 second.
 * The chain keeps the first decoding that contains no U+FFFD replacement character, while encoding
 * always uses the first encoding.
 */
package com.garnorio.rxfiles.archive.reader;

import com.google.common.base.CharMatcher;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;

import org.apache.commons.compress.archivers.zip.ZipEncoding;

public final class ArchiveEncoding {
    /**
     * Some archives do not actually conform to the encoding they claim to be in. Since ISO-8859-1 is a single-byte
     * encoding that can represent every byte perfectly (so round trips will work), we can use it as a last resort to
     * recover entry names.
     */
    private static final class Iso8859_1ZipEncoding implements ZipEncoding {
        private static final ZipEncoding INSTANCE = new Iso8859_1ZipEncoding();

        @Override
        public boolean canEncode(String name) {
            return true;
        }

        @Override
        public ByteBuffer encode(String name) throws IOException {
            return StandardCharsets.ISO_8859_1.encode(name);
        }

        @Override
        public String decode(byte[] data) throws IOException {
            return StandardCharsets.ISO_8859_1.decode(ByteBuffer.wrap(data)).toString();
        }
    }

    private static final class RetryZipEncoding implements ZipEncoding {
        private static final CharMatcher REPLACEMENT_CHARACTER = CharMatcher.is('\uFFFD');

        /**
         * Order matters: the first encoding is the only one used to encode and is the fallback
         * result for decode.
         */
        private final Deque<ZipEncoding> encodings = new LinkedList<>();

        private RetryZipEncoding(Collection<ZipEncoding> encodings) {
            this.encodings.addAll(encodings);
        }

        @Override
        public ByteBuffer encode(String name) throws IOException {
            return encodings.getFirst().encode(name);
        }

        @Override
        public boolean canEncode(String name) {
            for (ZipEncoding encoding : encodings) {
                if (encoding.canEncode(name)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public String decode(byte[] data) throws IOException {
            String firstResult = null;
            // Example: if the first encoding decodes a name to a string containing U+FFFD, the
            // ISO-8859-1 pass maps each byte to one char and that string is returned instead. A
            // decode exception from any encoding propagates and stops the loop.
            for (ZipEncoding encoding : encodings) {
                String result = encoding.decode(data);
                if (firstResult == null) {
                    firstResult = result;
                }

                if (REPLACEMENT_CHARACTER.matchesNoneOf(result)) {
                    return result;
                }
            }

            /* all failed, so return the result from the first encoding */
            return firstResult;
        }
    }

    public static void lenientEntryNameDecoding(Object archive) {
        try {
            // getDeclaredField looks only at the stream's own class, not its superclasses; if that
            // class lacks the field, or any reflective step fails, the stream is left as it was.
            Field zipEncoding = archive.getClass().getDeclaredField("zipEncoding");
            zipEncoding.setAccessible(true);

            Collection<ZipEncoding> encodings = new ArrayList<>(2);
            encodings.add((ZipEncoding) zipEncoding.get(archive));
            encodings.add(Iso8859_1ZipEncoding.INSTANCE);

            zipEncoding.set(archive, new RetryZipEncoding(encodings));
        } catch (ReflectiveOperationException ignored) { }
    }
}
