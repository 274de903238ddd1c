/*
 * Builds small archives in memory (zip, jar, tar, cpio, ar, 7z, plus hand-built ARJ and RPM),
 * optionally wrapped in gz, bz2 or xz, and reads them back through Archive.entries(). Each listed
 * entry becomes "archiver name size content" and is compared with the same two FILES. Failures are
 * taken from the ArchiveTraversalException that ends the entry stream, and the cause's type tells
 * a damaged archive from an unrecognized one. Custom ResourceByteSource implementations record the
 * streams and channels that are opened, so the tests can check that reading closes them.
 */
package com.garnorio.rxfiles.archive;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnorio.rxfiles.archive.reader.ArchiveFileAttributes;
import com.garnorio.rxfiles.archive.reader.EntryFailureException;
import com.garnorio.rxfiles.archive.reader.UnrecognizedArchiveException;
import com.garnorio.rxfiles.archivers.zip.ZipDetector;
import com.garnorio.rxfiles.io.MoreChannels;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream;
import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;
import org.apache.commons.compress.archivers.jar.JarArchiveEntry;
import org.apache.commons.compress.archivers.jar.JarArchiveOutputStream;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rx.observers.TestSubscriber;

/**
 * Reads archives through Archive.entries(), which joins ArchiveWalker and ArchiveReaderFactory.
 */
public class ArchiveTest {
    /**
     * Identifies the archive; nested archives resolve a "#name" fragment against it.
     */
    private static final URI ID = URI.create("file:/test/archive");
    /**
     * Name and content pairs; the contents are ASCII, so their character count equals their byte
     * size.
     */
    private static final String[][] FILES = {{"a.txt", "alpha"}, {"b.txt", "bravo!!"}};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsEntriesOfEachFormat() throws Exception {
        assertLists("zip", archive("zip"));
        // A jar is expected to report the archiver name "zip", and compressed input reports the
        // inner archive's format, not the compressor.
        assertLists("zip", archive("jar"));
        assertLists("tar", archive("tar"));
        assertLists("tar", compress("gz", archive("tar")));
        assertLists("tar", compress("bz2", archive("tar")));
        assertLists("zip", compress("gz", archive("zip")));
        assertLists("cpio", archive("cpio"));
        assertLists("ar", archive("ar"));
        assertLists("arj", arj());
        assertLists("rpm", rpm());
    }

    /** 7z and xz read through org.tukaani:xz. */
    @Test
    public void listsSevenZAndXzAndRejectsDamagedSevenZ() throws Exception {
        assertLists("tar", compress("xz", archive("tar")));
        assertLists("7z", archive("7z"));
        assertLists("7z", compress("xz", archive("7z")));

        // The first 40 bytes of a 7z archive, which cover its 32-byte start header and cut off
        // everything after it.
        byte[] sevenZ = Arrays.copyOf(archive("7z"), 40);
        List<SeekableByteChannel> channels = new ArrayList<>();
        // The failure is expected to be an ArchiveException rather than
        // UnrecognizedArchiveException, and the list must hold at least one channel, which means
        // the reader opened a channel on the truncated data.
        assertTrue(failure(channelsTo(channels, sevenZ)) instanceof ArchiveException);
        // That channel must be closed again after the failure.
        assertFalse(channels.get(0).isOpen());
    }

    @Test
    public void readsNestedArchive() throws Exception {
        // The null content in the file table makes the zip's only entry carry the gzip-compressed
        // tar.
        byte[] outer = archive("zip", new String[][] {{"inner.tar.gz", null}}, compress("gz", archive("tar")));
        List<String> inner = new ArrayList<>();
        Archive.from(ID, ByteSource.wrap(outer)).entries().toBlocking().forEach(entry -> {
            try {
                // The entry's bytes are read inside the callback, before the next entry is
                // requested.
                byte[] content = ByteStreams.toByteArray(entry.getInputStream());
                inner.addAll(list(Archive.from(ID.resolve("#" + entry.getName()), ByteSource.wrap(content))));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(expected("tar"), inner);
    }

    @Test
    public void damagedArchivesAndOtherFilesFail() throws Exception {
        byte[] zip = archive("zip");
        // Cutting 30 bytes removes the zip's 22-byte end record and part of the central directory,
        // which is expected to give a damaged-archive error, not an unrecognized one.
        assertTrue(failure(ByteSource.wrap(Arrays.copyOf(zip, zip.length - 30))) instanceof ArchiveException);

        Path text = tmp.newFile("notes.txt").toPath();
        Files.write(text, "just some text, no archive here".getBytes(UTF_8));
        // Plain text read from a path is expected to be reported as unrecognized.
        assertTrue(failure(Archive.from(text)) instanceof UnrecognizedArchiveException);

        // the first entry's header and 3 of its 5 bytes
        ByteSource truncated = ByteSource.wrap(Arrays.copyOf(archive("tar"), 512 + 3));
        // The first entry is still delivered; the missing 2 bytes of its content only fail when
        // its stream is read.
        Archive.Entry first = Archive.from(ID, truncated).entries().toBlocking().first();
        try {
            ByteStreams.toByteArray(first.getInputStream());
            fail();
        } catch (EntryFailureException expected) {
        }
    }

    @Test
    public void closesTheStreamsItOpens() throws Exception {
        // Holds each stream that was opened and not yet closed.
        Set<InputStream> open = new HashSet<>();
        ResourceByteSource text = new ResourceByteSource() {
            @Override
            public InputStream openStream() throws IOException {
                // gzip content with no archive inside, so detection gets as far as decompressing
                // and still finds nothing.
                InputStream in = new ByteArrayInputStream(compress("gz", "no archive inside".getBytes(UTF_8))) {
                    @Override
                    public void close() {
                        open.remove(this);
                    }
                };
                open.add(in);
                return in;
            }

            @Override
            public SeekableByteChannel openChannel() {
                // Any call to this would make the failure cause differ from
                // UnrecognizedArchiveException, so the assertion below also shows that no channel
                // was requested.
                throw new UnsupportedOperationException();
            }
        };
        assertTrue(failure(text) instanceof UnrecognizedArchiveException);
        // Every stream opened during detection must have been closed.
        assertEquals(Collections.emptySet(), open);
    }

    @Test
    public void sliceWriteAdvancesTheSource() throws Exception {
        SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel(new byte[8]);
        ByteBuffer src = ByteBuffer.wrap("..abc".getBytes(UTF_8));
        // Skips the two dots, so only "abc" is written.
        src.position(2);
        // Three bytes go into the slice that starts at byte 2, and the write takes all of them,
        // leaving the source at its limit.
        assertEquals(3, MoreChannels.slice(channel, 2, 4).write(src));
        assertFalse(src.hasRemaining());
        // Bytes outside the written range stay zero.
        assertEquals("\0\0abc\0\0\0", new String(channel.array(), UTF_8));
    }

    @Test
    public void zipDetectorMarksZipAfterOtherData() throws Exception {
        ByteArrayOutputStream sfx = new ByteArrayOutputStream();
        // 2000 zero bytes ahead of the zip, so the archive does not start at byte 0.
        sfx.write(new byte[2000]);
        sfx.write(archive("zip"));
        byte[] bytes = sfx.toByteArray();
        // Read without the detector, the prefixed zip is expected to be reported as unrecognized.
        assertTrue(failure(ByteSource.wrap(bytes)) instanceof UnrecognizedArchiveException);
        assertLists("zip", detected(bytes));

        // Contains the zip end-of-central-directory signature inside text and is padded with zeros
        // to 600 bytes; the detector must not mark this as a zip.
        byte[] notZip = Arrays.copyOf("text PK\5\6 more text".getBytes(UTF_8), 600);
        assertTrue(failure(detected(notZip)) instanceof UnrecognizedArchiveException);
    }

    /** Fills the head and runs the detector as ScanResource does. */
    private static ResourceByteSource detected(byte[] bytes) throws IOException {
        ResourceByteSource source = ResourceByteSource.create(ByteSource.wrap(bytes));
        try (OutputStream head = source.resetHeadBuffer(1024)) {
            head.write(bytes);
        }
        ZipDetector detector = ZipDetector.create();
        // Feeds the detector in 100-byte pieces with a shorter last piece; 600 bytes, for example,
        // give six full pieces.
        for (int off = 0; off < bytes.length; off += 100) {
            detector.putBytes(bytes, off, Math.min(100, bytes.length - off));
        }
        // Records the detector's finding on the source, which is what lets the prefixed zip be
        // listed.
        detector.writeSignature(source);
        return source;
    }

    private static void assertLists(String archiverName, byte[] bytes) throws IOException {
        assertLists(archiverName, ByteSource.wrap(bytes));
    }

    private static void assertLists(String archiverName, ByteSource bytes) throws IOException {
        // The archiver name doubles as the assertion message, so a failure names the format.
        assertEquals(archiverName, expected(archiverName), list(Archive.from(ID, bytes)));
    }

    private static List<String> expected(String archiverName) {
        List<String> result = new ArrayList<>();
        for (String[] file : FILES) {
            // The size is the character count, which matches the byte size only because FILES is
            // ASCII.
            result.add(archiverName + " " + file[0] + " " + file[1].length() + " " + file[1]);
        }
        return result;
    }

    /** Each entry as "archiver name size content", read before the next entry is requested. */
    private static List<String> list(Archive archive) {
        return archive.entries().map(entry -> {
            // Attributes are read before the content stream is opened.
            ArchiveFileAttributes attributes = entry.readAttributes(ArchiveFileAttributes.class);
            try {
                return attributes.archiverName() + " " + entry.getName() + " " + attributes.size() + " "
                        + new String(ByteStreams.toByteArray(entry.getInputStream()), UTF_8);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }).toList().toBlocking().single();
    }

    /** The cause of the ArchiveTraversalException that ends the entries. */
    private static Throwable failure(ByteSource bytes) {
        return failure(Archive.from(ID, bytes));
    }

    private static Throwable failure(Archive archive) {
        TestSubscriber<Archive.Entry> subscriber = new TestSubscriber<>();
        archive.entries().subscribe(subscriber);
        // Fails the test if the entries complete normally or end with any other error type.
        subscriber.assertError(ArchiveTraversalException.class);
        return subscriber.getOnErrorEvents().get(0).getCause();
    }

    /**
     * Each channel that is opened is added to the list, so a test can check afterwards whether it
     * was closed.
     */
    private static ResourceByteSource channelsTo(List<SeekableByteChannel> channels, byte[] bytes) {
        return new ResourceByteSource() {
            @Override
            public InputStream openStream() throws IOException {
                return ByteSource.wrap(bytes).openStream();
            }

            @Override
            public SeekableByteChannel openChannel() {
                SeekableByteChannel channel = new SeekableInMemoryByteChannel(bytes);
                channels.add(channel);
                return channel;
            }
        };
    }

    private static byte[] archive(String format) throws IOException {
        return archive(format, FILES, null);
    }

    /** Files with null content get the given bytes. */
    private static byte[] archive(String format, String[][] files, byte[] bytes) throws IOException {
        if (format.equals("7z")) {
            // 7z is written through a seekable channel rather than a stream, so it takes its own
            // path.
            SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel();
            try (SevenZOutputFile out = new SevenZOutputFile(channel)) {
                out.setContentCompression(SevenZMethod.DEFLATE);
                for (String[] file : files) {
                    SevenZArchiveEntry entry = new SevenZArchiveEntry();
                    entry.setName(file[0]);
                    out.putArchiveEntry(entry);
                    out.write(file[1].getBytes(UTF_8));
                    out.closeArchiveEntry();
                }
            }
            // The channel's array can be longer than the data written, so it is cut to the
            // channel's size.
            return Arrays.copyOf(channel.array(), (int) channel.size());
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // Any format other than zip, jar, tar or cpio is written as ar.
        try (ArchiveOutputStream out = format.equals("zip") ? new ZipArchiveOutputStream(result)
                : format.equals("jar") ? new JarArchiveOutputStream(result)
                : format.equals("tar") ? new TarArchiveOutputStream(result)
                : format.equals("cpio") ? new CpioArchiveOutputStream(result)
                : new ArArchiveOutputStream(result)) {
            for (String[] file : files) {
                byte[] content = file[1] != null ? file[1].getBytes(UTF_8) : bytes;
                // The size is set before the content because the tar, cpio and ar headers carry it
                // ahead of the data.
                out.putArchiveEntry(entry(format, file[0], content.length));
                out.write(content);
                out.closeArchiveEntry();
            }
        }
        return result.toByteArray();
    }

    private static ArchiveEntry entry(String format, String name, long size) {
        // Only zip and jar entries are built without a size.
        switch (format) {
            case "zip":
                return new ZipArchiveEntry(name);
            case "jar":
                return new JarArchiveEntry(name);
            case "tar":
                TarArchiveEntry tar = new TarArchiveEntry(name);
                tar.setSize(size);
                return tar;
            case "cpio":
                return new CpioArchiveEntry(name, size);
            default:
                return new ArArchiveEntry(name, size);
        }
    }

    private static byte[] compress(String compressor, byte[] bytes) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // Any compressor name other than gz or bz2 selects xz.
        try (OutputStream out = compressor.equals("gz") ? new GzipCompressorOutputStream(result)
                : compressor.equals("bz2") ? new BZip2CompressorOutputStream(result)
                : new XZCompressorOutputStream(result)) {
            out.write(bytes);
        }
        // Taken only after try-with-resources has closed the compressor, so its trailer is
        // included.
        return result.toByteArray();
    }

    /** An RPM: lead, signature (padded to 8 bytes), header, then the gzip-compressed cpio payload. */
    private static byte[] rpm() throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(result);
        // The 4-byte lead magic plus 92 zero bytes make the 96-byte lead.
        out.writeInt(0xedabeedb);
        out.write(new byte[92]);
        // Each header structure is written as magic with version 1, a reserved word, one index
        // entry and its data size, then a zero 16-byte index entry and zero data; the signature
        // comes to 16 + 16 + 4 = 36 bytes and the header to 40.
        for (int dataSize : new int[] {4, 8}) {
            out.writeInt(0x8eade801);
            out.writeInt(0);
            out.writeInt(1);
            out.writeInt(dataSize);
            out.write(new byte[16 + dataSize]);
        }
        byte[] bytes = result.toByteArray();
        // 4 bytes of padding after the 36-byte signature
        result.reset();
        result.write(bytes, 0, 96 + 36);
        result.write(new byte[4]);
        // The header follows the padding, and after it comes the payload.
        result.write(bytes, 96 + 36, bytes.length - 96 - 36);
        result.write(compress("gz", archive("cpio")));
        return result.toByteArray();
    }

    /** An ARJ archive with stored (uncompressed) files; commons-compress has no ARJ writer. */
    private static byte[] arj() throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // main header: 30 bytes of fixed fields (host OS 2 is Unix), then name and comment
        arjHeader(result, ByteBuffer.allocate(30).put(0, (byte) 30).put(3, (byte) 2), "test.arj");
        for (String[] file : FILES) {
            byte[] content = file[1].getBytes(UTF_8);
            CRC32 crc = new CRC32();
            crc.update(content);
            // Little-endian, as are all ARJ numbers; index 0 holds the fixed-field size of 30 and
            // index 3 the host OS.
            ByteBuffer fields = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN).put(0, (byte) 30).put(3, (byte) 2);
            // Both size fields hold content.length because the content is stored uncompressed, and
            // offset 20 holds the CRC-32 of that content.
            fields.putInt(12, content.length).putInt(16, content.length).putInt(20, (int) crc.getValue());
            arjHeader(result, fields, file[0]);
            result.write(content);
        }
        // A header id with size zero marks the end of the archive.
        result.write(new byte[] {0x60, (byte) 0xea, 0, 0});
        return result.toByteArray();
    }

    private static void arjHeader(ByteArrayOutputStream out, ByteBuffer fields, String name) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(fields.array());
        // The file name and an empty comment, each ending in a NUL byte.
        header.write((name + "\0\0").getBytes(UTF_8));
        CRC32 crc = new CRC32();
        // The CRC covers the fixed fields, name and comment, but not the id and size written in
        // front of them.
        crc.update(header.toByteArray());
        ByteBuffer framing = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        // The 0x60 0xEA header id, then the header length as a little-endian 16-bit value.
        out.write(framing.put((byte) 0x60).put((byte) 0xea).putShort((short) header.size()).array());
        out.write(header.toByteArray());
        // Four CRC bytes followed by two zero bytes, which give an extended header size of zero.
        out.write(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array());
    }
}
