package com.garnorio.scanframework;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;

/**
 * Content type detection from the name and the leading bytes, using Tika's built-in MIME types
 * only (no parsers or service-loaded detectors).
 */
public class MinimalDetector implements Detector {

    private static final long serialVersionUID = 1L;

    private final MimeTypes mimeTypes = MimeTypes.getDefaultMimeTypes();

    @Override
    public MediaType detect(final InputStream input, final Metadata metadata) throws IOException {
        return mimeTypes.detect(input, metadata);
    }

    /**
     * The number of leading bytes detection looks at.
     */
    public int getMinLength() {
        return mimeTypes.getMinLength();
    }
}
