package com.garnorio.scan;

import java.io.IOException;
import java.net.URI;

/**
 * A scan of a file or the root of a directory hierarchy.
 */
public abstract class Scanner {

    /** 
     * Begins scanning the supplied asset using the supplied {@link Configuration}.
     * 
     * @param assetFile the URI of the file or directory to scan
     * @param config the scan configuration
     * @return a {@link ScanResult} representing the result of the scan
     * @throws IOException when a scanner cannot be obtained from a file system
     *         {@link FileSystemProvider} for any reason
     */
    public abstract ScanResult scan(URI assetFile, Configuration config) throws IOException;
}
