/*
 * Presents the next size bytes of a seekable channel, from its current position, as an
 * InputStream, and counts bytesRemaining down on each read. close leaves the channel open.
 */
package org.apache.commons.compress.archivers.sevenz;

import com.garnorio.rxfiles.io.MoreChannels;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

class BoundedRandomAccessFileInputStream2 extends InputStream {
    
    private final SeekableByteChannel file;
    private long bytesRemaining;

    public BoundedRandomAccessFileInputStream2(final SeekableByteChannel file, final long size) {
        this.file = file;
        this.bytesRemaining = size;
    }

    @Override
    public int read() throws IOException {
        if (bytesRemaining > 0) {
            bytesRemaining--;
            // MoreChannels.read gives the byte as 0 to 255, which keeps it apart from -1 at end of
            // stream.
            return MoreChannels.read(file);
        } else {
            return -1;
        }
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (bytesRemaining == 0) {
            return -1;
        }
        int bytesToRead = len;
        // Here bytesRemaining is below len, so it fits the int cast: with len 8192 and 100 left,
        // at most 100 bytes are read.
        if (bytesToRead > bytesRemaining) {
            bytesToRead = (int) bytesRemaining;
        }
        final int bytesRead = file.read((ByteBuffer) ByteBuffer.wrap(b).position(off).limit(off + bytesToRead));
        // A -1 at the end of the channel leaves the count unchanged.
        if (bytesRead >= 0) {
            bytesRemaining -= bytesRead;
        }
        return bytesRead;
    }
    
    @Override
    public void close() {}
}
