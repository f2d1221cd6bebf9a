/*
 * Percent-encodes text byte by byte from UTF-8, keeping only unreserved ASCII letters, digits and
 * `-._~`.
 */
package com.dravivo.util

import java.util

object URLEncoder {

  private val safeChars: util.BitSet = {
    val unreserved = ('a' to 'z') ++ ('A' to 'Z') ++ ('0' to '9') ++ Seq('-', '.', '_', '~')
    val result = new util.BitSet(256)
    unreserved.foreach(result.set(_))
    result
  }

  def encode(content: String): String = {
    val result = new StringBuilder
    val buffer = java.nio.charset.StandardCharsets.UTF_8.encode(content)
    while (buffer.hasRemaining) {
      val i: Int = buffer.get & 0xff
      val encoded = if (safeChars.get(i)) {
        i.toChar.toString
      } else {
        // The `%%` prints a literal percent sign before two uppercase hex digits. For example, '/'
        // becomes "%2F" and 'é' becomes "%C3%A9".
        f"%%${i}%02X"
      }
      result.append(encoded)
    }
    result.toString
  }

}
