/*
 * Wraps an InputStream whose creation waits until the first read, skip or available call, then
 * reuses that opened stream for later calls.
 */
package com.dravivo.basis.objectmanagement.member

import java.io.InputStream

class LazyInputStream(open: () => InputStream) extends InputStream {

  private var stream: Option[InputStream] = None

  override def available() = openedStream().available()
  /**
   * If nothing was read yet, close opens nothing and never calls the open function.
   */
  override def close() = stream.foreach(_.close)
  override def read() = openedStream().read
  override def read(b: Array[Byte], off: Int, len: Int) = openedStream().read(b, off, len)
  override def skip(n: Long) = openedStream().skip(n)

  private def openedStream(): InputStream = stream getOrElse openStream()
  private def openStream(): InputStream = {
    val s = open()
    // Caching makes open run once; a null result becomes None, so the next call tries open again.
    stream = Option(s)
    s
  }
}
