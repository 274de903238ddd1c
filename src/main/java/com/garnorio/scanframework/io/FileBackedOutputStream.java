package com.garnorio.scanframework.io;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps written bytes in memory until they exceed the threshold, then moves them to a temporary
 * file named by the factory. The bytes stay readable through asByteSource after close, until
 * reset, which deletes the file. (Guava's class of the same name is final and names its own
 * temporary files.)
 */
public final class FileBackedOutputStream extends OutputStream {

    /**
     * Creates the temporary file; subclasses choose its name prefix.
     */
    public static class TemporaryFileFactory {

        protected TemporaryFileFactory() {
        }

        /**
         * At least three characters, as File.createTempFile requires.
         */
        protected String prefix() {
            return "FileBackedOutputStream";
        }

        File create() throws IOException {
            return File.createTempFile(prefix(), null);
        }
    }

    private static final class MemoryOutput extends ByteArrayOutputStream {
        private InputStream openStream() {
            return new ByteArrayInputStream(buf, 0, count);
        }
    }

    private final int fileThreshold;

    private final boolean resetOnFinalize;

    private final TemporaryFileFactory temporaryFileFactory;

    private final ByteSource source;

    private OutputStream out;

    private MemoryOutput memory;

    private File file;

    /**
     * With resetOnFinalize, the temporary file is also deleted when the byte source is garbage
     * collected, or else when the JVM exits.
     */
    public FileBackedOutputStream(final int fileThreshold, final boolean resetOnFinalize,
            final TemporaryFileFactory temporaryFileFactory) {
        this.fileThreshold = fileThreshold;
        this.resetOnFinalize = resetOnFinalize;
        this.temporaryFileFactory = Preconditions.checkNotNull(temporaryFileFactory);
        memory = new MemoryOutput();
        out = memory;
        if (resetOnFinalize) {
            source = new ByteSource() {
                @Override
                public InputStream openStream() throws IOException {
                    return openInputStream();
                }

                @Override
                protected void finalize() throws IOException {
                    reset();
                }
            };
        } else {
            source = new ByteSource() {
                @Override
                public InputStream openStream() throws IOException {
                    return openInputStream();
                }
            };
        }
    }

    public ByteSource asByteSource() {
        return source;
    }

    private synchronized InputStream openInputStream() throws IOException {
        return file != null ? new FileInputStream(file) : memory.openStream();
    }

    /**
     * Closes the stream, deletes the temporary file if there is one and empties the buffer, which
     * can then be written again.
     */
    public synchronized void reset() throws IOException {
        try {
            close();
        } finally {
            if (memory == null) {
                memory = new MemoryOutput();
            } else {
                memory.reset();
            }
            out = memory;
            if (file != null) {
                final File deleteMe = file;
                file = null;
                if (!deleteMe.delete()) {
                    throw new IOException("Could not delete: " + deleteMe);
                }
            }
        }
    }

    @Override
    public synchronized void write(final int b) throws IOException {
        update(1);
        out.write(b);
    }

    @Override
    public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
        update(len);
        out.write(b, off, len);
    }

    @Override
    public synchronized void close() throws IOException {
        out.close();
    }

    @Override
    public synchronized void flush() throws IOException {
        out.flush();
    }

    /**
     * Moves the buffered bytes to a temporary file when the next write would pass the threshold.
     */
    private void update(final int len) throws IOException {
        if (file == null && memory.size() + len > fileThreshold) {
            final File temp = temporaryFileFactory.create();
            if (resetOnFinalize) {
                temp.deleteOnExit();
            }
            final FileOutputStream transfer = new FileOutputStream(temp);
            try {
                memory.writeTo(transfer);
                transfer.flush();
            } catch (final IOException e) {
                transfer.close();
                temp.delete();
                throw e;
            }
            out = transfer;
            file = temp;
            memory = null;
        }
    }
}
