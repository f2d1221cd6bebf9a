/*
 * Decodes standard Base64 text to bytes, returned as an array or wrapped in a stream.
 */
package com.dravivo.shared.util
import com.dravivo.shared.util.stream.StoredByteArrayInputStream

import java.nio.charset.StandardCharsets
import java.util.Base64

object Base64Decoder {
  def decode(encodedString: String): Array[Byte] = {
    val bytes = encodedString.getBytes(StandardCharsets.UTF_8)
    // Invalid Base64 makes the decoder throw IllegalArgumentException.
    Base64.getDecoder.decode(bytes)
  }
  def decodeAsStream(encodedString: String) =
    new StoredByteArrayInputStream(decode(encodedString))
}
