/*
 * Reads an InputStream to its end into a byte array through a 4096-byte buffer, with the output
 * opened by using, which closes any AutoCloseable in finally whether its function returns or
 * throws. The input stream is left open for its caller.
 */
package com.dravivo.shared.util

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object StreamUtils {

  val DEFAULT_BUFFER_SIZE = 1024 * 4
  val EOF = -1

  def using[A <: AutoCloseable, B](resource: A)(f: A => B): B =
    try {
      f(resource)
    } finally {
      resource.close()
    }

  /*
    Copies the input stream into a byte array, reading it in buffered chunks
   */
  @throws[IOException]
  def toByteArray(input: InputStream): Array[Byte] = {
    using(new ByteArrayOutputStream()) { output =>
      transferBytes(input, output, Array.ofDim(DEFAULT_BUFFER_SIZE))
      output.toByteArray()
    }
  }

  private def transferBytes(in: InputStream, out: OutputStream, buffer: Array[Byte]): Unit = {
    var n = in.read(buffer)
    while (EOF != n) {
      if (0 < n) out.write(buffer, 0, n)
      n = in.read(buffer)
    }
  }

}
