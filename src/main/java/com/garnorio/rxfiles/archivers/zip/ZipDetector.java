package com.garnorio.rxfiles.archivers.zip;

import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Recognises zip archives that do not start with a zip header, such as self-extracting files, by
 * the end of central directory record that closes every zip file.
 *
 * <p>Fed every byte of a resource through putBytes, the detector can then write a signature at the
 * start of the resource's head buffer, which matches() recognises when the head is probed for an
 * archive format.
 */
public class ZipDetector {
    private static final byte[] SIGNATURE = "PKZIPSFX".getBytes(StandardCharsets.US_ASCII);

    /** "PK\005\006" read as a big-endian int */
    private static final int EOCD_SIGNATURE = 0x504b0506;
    /** the record is 22 bytes plus its comment; the comment length sits at bytes 20 and 21 */
    private static final int EOCD_SIZE = 22;

    /** the last four bytes seen */
    private int last;
    private long position;
    /** start offsets of records whose comment length has not been read yet */
    private final List<Long> pendingRecords = new ArrayList<>();
    /**
     * Records start at least four bytes apart, so the two comment length bytes of one record are
     * read before those of the next.
     */
    private int commentLengthLow;
    /** the offsets at which a record seen so far says the file ends */
    private final List<Long> recordEnds = new ArrayList<>();

    private ZipDetector() {
    }

    public static ZipDetector create() {
        return new ZipDetector();
    }

    /**
     * Checks for the signature writeSignature writes.
     */
    public static boolean matches(byte[] signature, int length) {
        return length >= SIGNATURE.length && Arrays.equals(Arrays.copyOf(signature, SIGNATURE.length), SIGNATURE);
    }

    public void putBytes(byte[] bytes, int off, int len) {
        for (int i = off; i < off + len; i++) {
            int b = bytes[i] & 0xff;
            last = (last << 8) | b;
            for (Iterator<Long> it = pendingRecords.iterator(); it.hasNext();) {
                long recordStart = it.next();
                if (position == recordStart + 20) {
                    commentLengthLow = b;
                } else if (position == recordStart + 21) {
                    recordEnds.add(recordStart + EOCD_SIZE + (commentLengthLow | b << 8));
                    it.remove();
                }
            }
            if (last == EOCD_SIGNATURE) {
                pendingRecords.add(position - 3);
            }
            position++;
        }
        // a record whose comment has already been passed cannot close the file
        for (Iterator<Long> it = recordEnds.iterator(); it.hasNext();) {
            if (it.next() < position) {
                it.remove();
            }
        }
    }

    /**
     * True when the bytes put so far end exactly where an end of central directory record says
     * the zip file ends.
     */
    private boolean isZip() {
        return recordEnds.contains(position);
    }

    /**
     * Overwrites the start of the head buffer with the signature when the bytes put are a zip
     * file, keeping the head's length. Otherwise the head is left alone.
     */
    public void writeSignature(ResourceByteSource bytes) throws IOException {
        if (isZip()) {
            byte[] head;
            try (InputStream in = bytes.head()) {
                head = ByteStreams.toByteArray(in);
            }
            System.arraycopy(SIGNATURE, 0, head, 0, Math.min(SIGNATURE.length, head.length));
            try (OutputStream out = bytes.resetHeadBuffer(head.length)) {
                out.write(head);
            }
        }
    }
}
