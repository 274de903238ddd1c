package com.garnorio.scan.fsscanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Builds the files the scan tests walk: zip and tar archives and minimal dex files.
 */
public final class TestFiles {

    private TestFiles() {
    }

    public static File write(final File file, final byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    public static byte[] utf8(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A zip of the given entries, in map order; names ending in "/" are directories.
     */
    public static File zip(final File file, final Map<String, byte[]> entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            for (final Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return file;
    }

    /**
     * A tar, gzipped when gzip is set, of the given entries in map order.
     */
    public static File tar(final File file, final boolean gzip, final Map<String, byte[]> entries) throws IOException {
        file.getParentFile().mkdirs();
        final OutputStream out = Files.newOutputStream(file.toPath());
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(gzip ? new GzipCompressorOutputStream(out) : out)) {
            for (final Map.Entry<String, byte[]> entry : entries.entrySet()) {
                final TarArchiveEntry tarEntry = new TarArchiveEntry(entry.getKey());
                tarEntry.setSize(entry.getValue().length);
                tar.putArchiveEntry(tarEntry);
                tar.write(entry.getValue());
                tar.closeArchiveEntry();
            }
        }
        return file;
    }

    /**
     * A dex file holding only a header, the string ids, the type ids (type i names string i) and
     * the string data, in the given byte order.
     */
    public static byte[] dex(final ByteOrder order, final String... types) throws IOException {
        final int n = types.length;
        final ByteArrayOutputStream strings = new ByteArrayOutputStream();
        final ByteBuffer dex = ByteBuffer.allocate(0x70 + 8 * n).order(order);
        dex.put(utf8("dex\n035\0"));
        dex.position(40);
        dex.putInt(0x12345678); // endian tag, as written in this byte order
        dex.position(56);
        dex.putInt(n).putInt(0x70).putInt(n).putInt(0x70 + 4 * n); // string ids, type ids
        for (int i = 0; i < n; i++) {
            final byte[] mutf8 = utf8(types[i]);
            dex.putInt(0x70 + i * 4, 0x70 + 8 * n + strings.size()); // string_data_off
            dex.putInt(0x70 + 4 * n + i * 4, i); // descriptor_idx
            strings.write(types[i].length()); // uleb128 utf16_size, one byte while < 128
            strings.write(mutf8);
            strings.write(0);
        }
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(dex.array());
        strings.writeTo(result);
        return result.toByteArray();
    }
}
