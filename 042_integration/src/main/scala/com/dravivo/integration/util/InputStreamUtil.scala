package com.dravivo.integration.util

import org.apache.commons.io.IOUtils
import org.apache.commons.io.input.BOMInputStream

import java.io.{ByteArrayInputStream, InputStream}
import java.nio.charset.StandardCharsets
import java.util.Base64
import scala.util.Using

object InputStreamUtil {
  implicit class RichInputStream(val inputStream: InputStream) extends AnyVal {

    /** Convert the contents of this stream to a string, returning an equivalent stream as well because the [[InputStream]] is consumed.
      * @return
      *   A Tuple containing the string conversion and equivalent new stream.
      */
    def mkStringWithStream: (String, InputStream) = {
      // Buffers the whole stream in memory; the original is left exhausted but not closed.
      val bytes = toByteArray
      new String(bytes, StandardCharsets.UTF_8) -> new ByteArrayInputStream(bytes)
    }

    /** Convert the contents of this stream to a string where the BOM is discarded. Returns an equivalent stream as well because the [[InputStream]] is closed.
      * @return
      *   A Tuple containing the string conversion and equivalent new stream.
      */
    def mkStringDiscardingBOMWithStream: (String, InputStream) = {
      val bytes = toByteArrayDiscardingBOM
      new String(bytes, StandardCharsets.UTF_8) -> new ByteArrayInputStream(bytes)
    }

    /**
     * Consumes the stream and returns no copy, so it cannot be read again.
     */
    def mkString: String = IOUtils.toString(inputStream, StandardCharsets.UTF_8)

    def toByteArray: Array[Byte] = IOUtils.toByteArray(inputStream)

    /**
     * Consumes the stream; output is padded Base64, so 4 bytes become 8 characters.
     */
    def toBase64String: String = Base64.getEncoder.encodeToString(toByteArray)

    private def toByteArrayDiscardingBOM: Array[Byte] = {
      // Using closes the BOM wrapper and with it this stream. By default only a UTF-8 BOM is
      // stripped.
      Using.resource(
        BOMInputStream
          .builder()
          .setInputStream(inputStream)
          .get()
      )(_.readAllBytes())
    }
  }

}
