package com.garnorio.scan.fsscanner.scan.android;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Arrays;

/**
 * Reads dex data types from a stream, little-endian unless switched. Bytes are kept once read, so
 * {@link #position(int)} can also seek backwards; only as much of the stream is read as the
 * furthest position reached.
 */
final class DexReader implements AutoCloseable {
    private final InputStream in;

    private byte[] buffer = new byte[256];

    /**
     * Number of bytes read from the stream into the buffer.
     */
    private int count;

    private int position;

    private boolean bigEndian;

    DexReader(InputStream in) {
        this.in = in;
    }

    /**
     * Makes the buffer hold the bytes up to end, reading more of the stream as needed.
     */
    private void fill(long end) throws IOException {
        if (end > Integer.MAX_VALUE) {
            throw new EOFException();
        }
        if (end > buffer.length) {
            buffer = Arrays.copyOf(buffer, (int) Math.max(end, Math.min(2L * buffer.length, Integer.MAX_VALUE)));
        }
        while (count < end) {
            int n = in.read(buffer, count, buffer.length - count);
            if (n < 0) {
                throw new EOFException();
            }
            count += n;
        }
    }

    private int u1() throws IOException {
        fill(position + 1L);
        return buffer[position++] & 0xff;
    }

    byte[] ubyte(int n) throws IOException {
        fill((long) position + n);
        byte[] result = Arrays.copyOfRange(buffer, position, position + n);
        position += n;
        return result;
    }

    void skip(int n) {
        position += n;
    }

    int uint() throws IOException {
        byte[] b = ubyte(4);
        if (bigEndian) {
            return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        } else {
            return ((b[3] & 0xff) << 24) | ((b[2] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[0] & 0xff);
        }
    }

    void bigEndian() {
        bigEndian = true;
    }

    /**
     * Unsigned LEB128: seven bits per byte, low bits first, high bit set on all but the last byte.
     */
    int uleb128() throws IOException {
        int result = 0;
        int shift = 0;
        int b;
        do {
            b = u1();
            result |= (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0 && shift < 35);
        return result;
    }

    /**
     * MUTF-8 up to the terminating 0 byte: NUL is written as two bytes and supplementary
     * characters as two three-byte surrogates, so each sequence decodes to one char.
     */
    String mutf8() throws IOException {
        StringBuilder result = new StringBuilder();
        int a = u1();
        while (a != 0) {
            if (a < 0x80) {
                result.append((char) a);
            } else if ((a & 0xe0) == 0xc0) {
                int b = continuation();
                result.append((char) (((a & 0x1f) << 6) | b));
            } else if ((a & 0xf0) == 0xe0) {
                int b = continuation();
                int c = continuation();
                result.append((char) (((a & 0x0f) << 12) | (b << 6) | c));
            } else {
                throw new UTFDataFormatException("bad MUTF-8 byte at " + (position - 1));
            }
            a = u1();
        }
        return result.toString();
    }

    private int continuation() throws IOException {
        int b = u1();
        if ((b & 0xc0) != 0x80) {
            throw new UTFDataFormatException("bad MUTF-8 continuation byte at " + (position - 1));
        }
        return b & 0x3f;
    }

    void position(int offset) {
        position = offset;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
