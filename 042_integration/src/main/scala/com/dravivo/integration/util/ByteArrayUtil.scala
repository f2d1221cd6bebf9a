/*
 * Adds mkUtf8String to byte arrays, decoding them as UTF-8 through a value class.
 */
package com.dravivo.integration.util

import java.nio.charset.StandardCharsets

object ByteArrayUtil {
  implicit class RichByteArray(val b: Array[Byte]) extends AnyVal {
    def mkUtf8String: String = new String(b, StandardCharsets.UTF_8)
  }
}
