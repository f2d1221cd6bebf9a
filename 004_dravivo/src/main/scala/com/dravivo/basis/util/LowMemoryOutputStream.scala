package com.dravivo.basis.util

import org.apache.commons.io.output.DeferredFileOutputStream

import java.io._
import java.nio.file.Files

/**
	* Output stream that uses a ''DeferredFileOutputStream'' to hold the data in memory as a byte array,
	* until it grows beyond a threshold, after which the contents are written to a temporary file on disk.
	*/
final class LowMemoryOutputStream private(tempPath: File) extends OutputStream {

	// the data is held in memory until the threshold is reached,
	// when reached the data is moved to a temporary file (and still written to afterwards)
	private val delegate: DeferredFileOutputStream =
		// The temp file is created here, at construction, even if the data never leaves memory;
		// close deletes it.
		DeferredFileOutputStream
			.builder()
			.setThreshold(LowMemoryOutputStream.THRESHOLD)
			.setOutputFile(File.createTempFile(LowMemoryOutputStream.DEFAULT_PREFIX, LowMemoryOutputStream.DEFAULT_SUFFIX, tempPath))
			.get()

	/**
	 * The delegate is closed first so the file is no longer written to before it is deleted.
	 */
	override def close(): Unit = {
		delegate.close()
		Option(delegate.getFile) foreach (file => {
			if (file.exists()) {
				file.delete()
			}
		})
	}

	@throws[IOException]
	def getInputStream: InputStream = {
		// Once the contents have spilled to disk, this must be read before close, which deletes
		// the file.
		if (delegate.isInMemory) {
			// the buffer is a single-use ByteArrayInputStream, so we don't have to clean it up
			new ByteArrayInputStream(delegate.getData)
		} else {
			// the file input stream is a single-use so we don't have to clean it up
			Files.newInputStream(delegate.getFile.toPath)
		}
	}

	override def write(b: Int): Unit = {
		delegate.write(b)
	}

	override def write(b: Array[Byte]): Unit = {
		delegate.write(b)
	}

	override def write(b: Array[Byte], off: Int, len: Int): Unit = {
		delegate.write(b, off, len)
	}

	def getFile: File = delegate.getFile
}

object LowMemoryOutputStream {

	/**
	 * Up to this many bytes stay in memory; writing more moves everything to the temp file.
	 */
	private val THRESHOLD = 100000
	private val DEFAULT_PREFIX = "mx~"
	private val DEFAULT_SUFFIX = ".tmp"

	/**
	 * The constructor is private, so this is the only way to build a stream, and every stream is
	 * registered with its temp file.
	 */
	def withAutomaticCleanup(tempPath: File): LowMemoryOutputStream = {
		val stream = new LowMemoryOutputStream(tempPath)
		TempFileDeleter.register(stream, stream.getFile)
		stream
	}
}
