/*
 * Buffers written bytes in memory until the threshold (100000 bytes by default) is crossed, after
 * which the DeferredFileOutputStream base switches to a temporary file created in the given
 * directory. close deletes that file, and getInputStream reads the data back from whichever of the
 * two holds it.
 */
package com.dravivo.basis.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.output.DeferredFileOutputStream;

public class LowMemoryOutputStream extends DeferredFileOutputStream {
    private final static int THRESHOLD = 100000;

    public LowMemoryOutputStream(File tmpDir) throws IOException {
        this(THRESHOLD, tmpDir);
    }

    public LowMemoryOutputStream(int thresholdbytes, File tmpDir) throws IOException {
        super(thresholdbytes, File.createTempFile("mx~", null, tmpDir));
        TempFileDeleter.register(this, getFile());
    }

    @Override
    public void close() throws IOException {
        super.close();
        File f = getFile();
        if (f != null && f.exists()) {
            f.delete();
        }
    }

    /**
     * For file-backed data, call this before close, because close deletes the file this would
     * open.
     */
    public InputStream getInputStream() throws IOException {
        if (isInMemory()) {
            byte[] data = getData();
            return new ByteArrayInputStream(data);
        } else {
            return Files.newInputStream(getFile().toPath());
        }
    }
}
