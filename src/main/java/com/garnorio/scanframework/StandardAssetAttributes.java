/*
 * Defines the standard attribute keys and how they are produced. StandardAssetAttributeHandler
 * builds HID and whichever metadata keys are in the given set from a single ResourceFileAttributes
 * read. The hash keys are instead computed while the content streams past, by shared
 * StreamAssetAttributeHandler instances picked from the same set. Handlers keep only the key set,
 * stored as given and consulted at each call or subscription, so keys added to it later still take
 * effect.
 */
package com.garnorio.scanframework;

import com.google.common.collect.ImmutableList;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.util.Set;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * The attributes the scanner itself provides. HID is always given; the others only once their key
 * has been asked for (see TreeScanner.with). Times are in milliseconds since the epoch.
 */
public final class StandardAssetAttributes {

    /**
     * The constructor is private, so the constants below are the only StandardKeys, and a set
     * typed to StandardKey can hold nothing else.
     */
    public static final class StandardKey<T> extends Asset.Key<T> {
        private StandardKey(final String name) {
            super(name);
        }
    }

    public static final StandardKey<HID> HID = new StandardKey<>("HID");

    public static final StandardKey<Long> SIZE = new StandardKey<>("SIZE");

    public static final StandardKey<Boolean> IS_DIRECTORY = new StandardKey<>("IS_DIRECTORY");

    public static final StandardKey<Boolean> IS_ARCHIVE = new StandardKey<>("IS_ARCHIVE");

    public static final StandardKey<Long> LAST_MODIFIED_TIME = new StandardKey<>("LAST_MODIFIED_TIME");

    public static final StandardKey<Long> CREATION_TIME = new StandardKey<>("CREATION_TIME");

    public static final StandardKey<HashCode> MD5 = new StandardKey<>("MD5");

    public static final StandardKey<HashCode> SHA1 = new StandardKey<>("SHA1");

    /**
     * SHA-1 of the printable ASCII bytes of the content (0x20 space to 0x7E '~') only, so that
     * copies of a source file that differ in line endings, tabs, a byte order mark or other
     * non-ASCII bytes get the same value.
     */
    public static final StandardKey<HashCode> SHA1_ASCII_PRINTABLE = new StandardKey<>("SHA1_ASCII_PRINTABLE");

    /**
     * Reads the standard attributes from the resource's ResourceFileAttributes.
     */
    static final class StandardAssetAttributeHandler implements Func1<Resource, Observable<AssetAttribute>> {

        /**
         * Kept as passed in, not copied, so contains() sees keys added after this handler was
         * built.
         */
        private final Set<StandardKey<?>> keys;

        StandardAssetAttributeHandler(final Set<StandardKey<?>> keys) {
            this.keys = keys;
        }

        @Override
        public Observable<AssetAttribute> call(final Resource resource) {
            final ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
            final ImmutableList.Builder<AssetAttribute> result = ImmutableList.builder();
            // HID is added whether or not it is in the set; every other key must be asked for.
            result.add(AssetAttribute.of(HID, attributes.hierarchicalIdentifier()));
            if (keys.contains(SIZE)) {
                result.add(AssetAttribute.of(SIZE, attributes.size()));
            }
            if (keys.contains(IS_DIRECTORY)) {
                result.add(AssetAttribute.of(IS_DIRECTORY, attributes.isDirectory()));
            }
            if (keys.contains(IS_ARCHIVE)) {
                result.add(AssetAttribute.of(IS_ARCHIVE, attributes.isArchive()));
            }
            if (keys.contains(LAST_MODIFIED_TIME)) {
                // FileTime is converted to milliseconds, so any finer precision the file system
                // reports is lost.
                result.add(AssetAttribute.of(LAST_MODIFIED_TIME, attributes.lastModifiedTime().toMillis()));
            }
            if (keys.contains(CREATION_TIME)) {
                result.add(AssetAttribute.of(CREATION_TIME, attributes.creationTime().toMillis()));
            }
            // Emitted in a fixed order: HID, size, directory flag, archive flag, modified time,
            // creation time.
            return Observable.from(result.build());
        }
    }

    /**
     * Holds only the HashFunction; the running Hasher is the per-resource state from newState, so
     * one instance can serve every resource.
     */
    private static class HashingHandler extends StreamAssetAttributeHandler<Hasher, HashCode> {

        private final HashFunction hashFunction;

        private HashingHandler(final StandardKey<HashCode> key, final HashFunction hashFunction) {
            super(key);
            this.hashFunction = hashFunction;
        }

        @Override
        protected Hasher newState() {
            return hashFunction.newHasher();
        }

        @Override
        protected void update(final Hasher hasher, final byte[] b, final int off, final int len) {
            // Every byte of the chunk is hashed, including control and non-ASCII bytes.
            hasher.putBytes(b, off, len);
        }

        @Override
        protected HashCode result(final Hasher hasher) {
            return hasher.hash();
        }
    }

    private static final class AsciiPrintableHashingHandler extends HashingHandler {

        private AsciiPrintableHashingHandler() {
            super(SHA1_ASCII_PRINTABLE, Hashing.sha1());
        }

        @Override
        protected void update(final Hasher hasher, final byte[] b, final int off, final int len) {
            // Example: the chunk "a\r\nb" (0x61 0x0D 0x0A 0x62) hashes only 0x61 and 0x62, the
            // same as "ab". Java bytes are signed, so 0x80 to 0xFF are negative and fail the first
            // test, and 0x7F fails the second.
            for (int i = off; i < off + len; i++) {
                if (b[i] >= 0x20 && b[i] <= 0x7E) {
                    hasher.putByte(b[i]);
                }
            }
        }
    }

    /**
     * Created once and shared by all scanners, since none of them keeps per-resource data.
     */
    private static final StreamAssetAttributeHandler<?, ?> MD5_HANDLER = new HashingHandler(MD5, Hashing.md5());

    private static final StreamAssetAttributeHandler<?, ?> SHA1_HANDLER = new HashingHandler(SHA1, Hashing.sha1());

    private static final StreamAssetAttributeHandler<?, ?> SHA1_ASCII_PRINTABLE_HANDLER = new AsciiPrintableHashingHandler();

    /**
     * The stream handlers for the hash keys in the set, chosen on each subscription so keys added
     * later count.
     */
    static Observable<StreamAssetAttributeHandler<?, ?>> standardStreamAssetAttributeHandlers(final Set<StandardKey<?>> keys) {
        // Deferred, so the key set is checked when subscribed, not when this method is called.
        // Handlers come out in the order MD5, SHA1, SHA1_ASCII_PRINTABLE.
        return Observable.defer(new Func0<Observable<StreamAssetAttributeHandler<?, ?>>>() {
            @Override
            public Observable<StreamAssetAttributeHandler<?, ?>> call() {
                final ImmutableList.Builder<StreamAssetAttributeHandler<?, ?>> handlers = ImmutableList.builder();
                if (keys.contains(MD5)) {
                    handlers.add(MD5_HANDLER);
                }
                if (keys.contains(SHA1)) {
                    handlers.add(SHA1_HANDLER);
                }
                if (keys.contains(SHA1_ASCII_PRINTABLE)) {
                    handlers.add(SHA1_ASCII_PRINTABLE_HANDLER);
                }
                return Observable.from(handlers.build());
            }
        });
    }

    private StandardAssetAttributes() {
    }
}
