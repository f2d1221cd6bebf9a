package com.dravivo.integration.util

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

object OutputStreamUtil {
  implicit class RichByteArrayOutputStream(val outputStream: ByteArrayOutputStream) extends AnyVal {
    def mkString: String = new String(outputStream.toByteArray, StandardCharsets.UTF_8)
  }
}
