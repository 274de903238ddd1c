package org.apache.commons.compress.archivers.sevenz;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;

import javax.annotation.Nullable;

/**
 * Reads a 7z archive from a channel through commons-compress's SevenZFile. A format error found
 * while opening is rethrown as an IOException raised here, so callers can tell it from a failure
 * of the channel by the top stack frame. The channel is closed when opening fails, and by close().
 */
public class SevenZFile2 implements Closeable {
    private final SevenZFile file;

    public SevenZFile2(String fileName, SeekableByteChannel channel, @Nullable char[] password) throws IOException {
        try {
            this.file = new SevenZFile(channel, fileName, password);
        } catch (IOException e) {
            try {
                channel.close();
            } catch (IOException closeFailure) {
                e.addSuppressed(closeFailure);
            }
            if (isFormatError(e)) {
                throw new IOException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            }
            throw e;
        }
    }

    /**
     * The file ended too soon, or the library's own code rejected it, rather than the channel
     * failing.
     */
    private static boolean isFormatError(IOException e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        return e instanceof EOFException
                || stackTrace.length > 0 && stackTrace[0].getClassName().startsWith("org.apache.commons.compress.");
    }

    public SevenZArchiveEntry getNextEntry() throws IOException {
        return file.getNextEntry();
    }

    public int read() throws IOException {
        return file.read();
    }

    public int read(byte[] b) throws IOException {
        return file.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
