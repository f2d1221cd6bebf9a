/*
 * Tests a stream wrapper that buffers the bytes it reads, so that readers created later replay the
 * stream from its start. It covers single-byte reads, bulk reads and the refusal of skip and mark.
 */
package com.dravivo.basis.objectmanagement.member

import java.io.ByteArrayInputStream

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RereadableInputStreamTest {

  private def readAll(in: java.io.InputStream): Seq[Int] = Iterator.continually(in.read()).takeWhile(_ != -1).toSeq

  @Test
  def readerSeesBytesReadBeforeAndAfterItWasCreated(): Unit = {
    val data = Array[Byte](1, -1, 3, 4, 5)
    val in = new RereadableInputStream(new ByteArrayInputStream(data))
    // One byte is consumed before the reader exists, yet the reader still starts at byte 1.
    assertEquals(1, in.read())
    val reader = in.createReader()
    // 0xFF comes back as 255, not as end of stream; bytes past the buffer come through the stream.
    assertEquals(Seq(1, 255, 3, 4, 5), readAll(reader))
    // The reader pulled the rest through the underlying stream, so the wrapper is at its end, but
    // a new reader still replays all five bytes.
    assertEquals(-1, in.read())
    assertEquals(Seq(1, 255, 3, 4, 5), readAll(in.createReader()))
  }

  @Test
  def bulkReadMixesBufferAndStream(): Unit = {
    val in = new RereadableInputStream(new ByteArrayInputStream(Array[Byte](1, 2, 3, 4)))
    val first = new Array[Byte](2)
    // This read buffers two bytes, so the reader's single bulk read returns 4: two bytes from the
    // buffer and two from the stream.
    assertEquals(2, in.read(first, 0, 2))
    val buf = new Array[Byte](8)
    assertEquals(4, in.createReader().read(buf, 0, 8))
    assertArrayEquals(Array[Byte](1, 2, 3, 4), buf.take(4))
  }

  @Test
  def skipAndMarkAreRefused(): Unit = {
    val in = new RereadableInputStream(new ByteArrayInputStream(Array[Byte](1)))
    assertFalse(in.markSupported())
    assertThrows(classOf[java.io.IOException], () => in.skip(1))
    assertThrows(classOf[java.io.IOException], () => in.reset())
  }
}
