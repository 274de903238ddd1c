package com.garnorio.rxfiles.archivers.rpm;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * Reads the files of an RPM package: the lead, the signature and the header are skipped, and the
 * payload, a cpio archive usually compressed, is read with commons-compress.
 */
public class RpmArchiveInputStream extends ArchiveInputStream {
    private static final int LEAD_MAGIC = 0xedabeedb;
    private static final int LEAD_SIZE = 96;
    private static final int HEADER_MAGIC = 0x8eade801;

    private final CpioArchiveInputStream payload;

    public RpmArchiveInputStream(InputStream in, @Nullable String encoding) throws IOException, ArchiveException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != LEAD_MAGIC) {
            throw new ArchiveException("not an RPM file");
        }
        ByteStreams.skipFully(data, LEAD_SIZE - 4);
        // the signature is padded to a multiple of 8 bytes, the header is not
        long signatureSize = skipHeader(data);
        ByteStreams.skipFully(data, (8 - signatureSize % 8) % 8);
        skipHeader(data);

        InputStream cpio = new BufferedInputStream(in);
        cpio.mark(6);
        byte[] signature = new byte[6];
        int signatureLength = ByteStreams.read(cpio, signature, 0, signature.length);
        cpio.reset();
        if (!CpioArchiveInputStream.matches(signature, signatureLength)) {
            try {
                cpio = new CompressorStreamFactory().createCompressorInputStream(cpio);
            } catch (CompressorException e) {
                throw new ArchiveException("unsupported RPM payload: " + e.getMessage(), e);
            }
        }
        this.payload = new CpioArchiveInputStream(cpio, encoding);
    }

    /**
     * Header structures (signature and header) hold a magic, 4 reserved bytes, the index entry
     * count and the data size, then 16 bytes per index entry and the data. Returns the bytes
     * skipped.
     */
    private static long skipHeader(DataInputStream data) throws IOException, ArchiveException {
        if (data.readInt() != HEADER_MAGIC) {
            throw new ArchiveException("bad RPM header structure");
        }
        data.readInt();
        long indexCount = data.readInt() & 0xffffffffL;
        long dataSize = data.readInt() & 0xffffffffL;
        long size = 16 * indexCount + dataSize;
        ByteStreams.skipFully(data, size);
        return 16 + size;
    }

    /**
     * Checks the lead's magic number.
     */
    public static boolean matches(byte[] signature, int length) {
        return length >= 4 && (signature[0] & 0xff) == 0xed && (signature[1] & 0xff) == 0xab
                && (signature[2] & 0xff) == 0xee && (signature[3] & 0xff) == 0xdb;
    }

    @Override
    public ArchiveEntry getNextEntry() throws IOException {
        return payload.getNextEntry();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = payload.read(b, off, len);
        count(read);
        return read;
    }

    @Override
    public void close() throws IOException {
        payload.close();
    }
}
