/*
 * Wraps an input stream as a closeable primitive value.
 */
package com.dravivo.basis.value

import java.io.InputStream

case class BinaryValue private (value: InputStream) extends PrimitiveValue with AutoCloseable {
  override type Type = InputStream
  override def get: InputStream = value
  /**
   * Fixed text; the stream is never read for it.
   */
  override def stringValue: String = "(binary content)"
  override def close(): Unit = value.close()
}

object BinaryValue extends DravivoValue.Companion[BinaryValue]((value: InputStream) => new BinaryValue(value))
