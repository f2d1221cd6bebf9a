/*
 * Records every byte read through the wrapped stream in memory, so a reader from createReader can
 * replay those bytes and then continue from the same source. A reader serves bytes from the shared
 * buffer up to its own position and reads beyond that through the recording stream, which appends
 * them, so the original stream and every reader see the same byte sequence. Mark, reset and skip
 * throw, since they would move past bytes without recording them.
 */
package com.dravivo.basis.objectmanagement.member

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

/** Input stream that keeps everything read from it in memory, so that the data can be read again through a reader
  * created with createReader.
  */
final class RereadableInputStream(in: InputStream) extends FilterInputStream(in) {

  private val buffer             = scala.collection.mutable.ArrayBuffer.empty[Byte]
  private var completelyRead     = false
  def createReader(): InputStream = new ReReadingInputStream(buffer, this)

  override def read(): Int =
    if (completelyRead) -1
    else {
      val v = super.read()
      // Only real bytes are stored; end of stream sets completelyRead so later calls return -1
      // without touching the source again.
      if (v != -1) buffer += v.toByte
      else completelyRead = true
      v
    }

  override def read(b: Array[Byte], off: Int, len: Int): Int =
    if (completelyRead) -1
    else {
      val n = super.read(b, off, len)
      if (n > -1) buffer ++= b.slice(off, off + n)
      else completelyRead = true
      n
    }

  override def markSupported(): Boolean = false

  override def mark(readLimit: Int): Unit = notSupported

  override def skip(n: Long): Long = notSupported

  override def reset(): Unit = notSupported

  private def notSupported = throw new IOException("Unsupported Operation")
}

private class ReReadingInputStream(buffer: scala.collection.mutable.ArrayBuffer[Byte], in: InputStream)
    extends InputStream {

  private var position = 0

  override def read(): Int = {
    // Masking with 0xff turns a stored signed byte back into 0 to 255, so a byte of -1 is not
    // mistaken for end of stream.
    val v = if (position < buffer.length) 0xff & buffer(position) else in.read()
    if (v != -1) position += 1
    v
  }

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    var currentOff          = off;
    var currentLen          = len;
    var alreadyReadFromCopy = 0
    if (position < buffer.length) {
      val bytes = buffer.slice(position, position + currentLen).toArray
      System.arraycopy(bytes, 0, b, currentOff, bytes.length);
      alreadyReadFromCopy = bytes.length
      currentOff += alreadyReadFromCopy;
      currentLen = currentLen - alreadyReadFromCopy;
      position += alreadyReadFromCopy;
    }
    // When the buffer alone covered the request, len is returned without reading the source.
    if (currentLen <= 0) len
    else {
      val n1        = in.read(b, currentOff, currentLen)
      val bytesRead = Math.max(0, n1)
      position += bytesRead
      // After a partial copy, the copied count is added to the bytes read, with end of stream
      // counted as zero.
      if (alreadyReadFromCopy == 0) n1
      else alreadyReadFromCopy + bytesRead
    }
  }

  override def available(): Int = buffer.length - position + in.available()
}
