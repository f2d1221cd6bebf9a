/*
 * Gives the written bytes as UTF-8 text or as a new input stream. Each call copies the buffer
 * through toByteArray, so later writes leave earlier results unchanged.
 */
package com.dravivo.integration.util

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

import com.dravivo.shared.util.stream.StoredByteArrayInputStream

object OutputStreamUtil {
  implicit class RichByteArrayOutputStream(val outputStream: ByteArrayOutputStream) extends AnyVal {
    def mkString: String = new String(outputStream.toByteArray, StandardCharsets.UTF_8)
    def toInputStream: StoredByteArrayInputStream = new StoredByteArrayInputStream(outputStream.toByteArray)
  }
}
