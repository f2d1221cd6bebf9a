package com.dravivo.basis.util;

import com.dravivo.basis.impl.MxRuntimeImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.output.DeferredFileOutputStream;

/**
 * Small wrapper for DeferredFileOutputStream, with implementation of finalize method to make sure
 * that temporarily files created once an OutputStream is finished is deleted.
 */
public class LowMemoryOutputStream extends DeferredFileOutputStream {
    /**
     * Output up to this many bytes stays in memory; once a write would go past it, the data moves
     * to the temp file.
     */
    private static final int THRESHOLD = 100_000;

    /**
     * Create a new {@link LowMemoryOutputStream} of the default size and temp path.
     *
     * @throws IOException
     */
    public LowMemoryOutputStream() throws IOException {
        this(THRESHOLD);
    }

    /**
     * Create a new {@link LowMemoryOutputStream} of the desired size and default temporary file path.
     *
     * @throws IOException
     */
    public LowMemoryOutputStream(int threshold) throws IOException {
        this(threshold, MxRuntimeImpl.getInstance().getConfiguration().getTempPath());
    }

    /**
     * Create a new {@link LowMemoryOutputStream} of the default size.
     *
     * @param tempFilePath
     *            The temporary file path to put the file
     * @throws IOException
     */
    public LowMemoryOutputStream(File tempFilePath) throws IOException {
        this(THRESHOLD, tempFilePath);
    }

    /**
     * Create a new {@link LowMemoryOutputStream} of the desired size and temporary file path.
     *
     * @throws IOException
     */
    public LowMemoryOutputStream(int threshold, File tempFilePath) throws IOException {
        // The temp file is created at construction, even when the stream never passes the
        // threshold; close or finalize removes it.
        super(threshold, File.createTempFile("mx~", null, tempFilePath));
    }

    /**
     * Runs at garbage collection as a fallback for streams that were never closed, so their temp
     * file does not stay on disk.
     */
    @Override
    protected void finalize() {
        File f = getFile();
        if (f != null && f.exists()) {
            f.delete();
        }
    }

    @Override
    public void close() throws IOException {
        // The stream must be closed before the file is deleted, so buffered bytes are flushed and
        // the handle is released first.
        super.close();
        File f = getFile();
        // Deleting on close means the file-backed data is gone after close, so getInputStream has
        // to be called before closing.
        if (f != null && f.exists()) {
            f.delete();
        }
    }
    
    /**
     * Create an {@link InputStream} for this {@link OutputStream}.
     * @throws IOException if the temporary file cannot be opened.
     */
    public InputStream getInputStream() throws IOException {
        // In memory the data is served as a byte array; once past the threshold it is read back
        // from the temp file.
        if (isInMemory()) {
            byte[] data = getData();
            return new ByteArrayInputStream(data);
        } else {
            return new FileInputStream(getFile());
        }
    }
}
