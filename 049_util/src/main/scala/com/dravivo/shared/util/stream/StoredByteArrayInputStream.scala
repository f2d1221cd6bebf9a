package com.dravivo.shared.util.stream

import java.io.ByteArrayInputStream

/** An input stream over bytes held in memory; it can be reset and read again. */
class StoredByteArrayInputStream(val bytes: Array[Byte]) extends ByteArrayInputStream(bytes) {
  def mkString: String = new String(bytes, java.nio.charset.StandardCharsets.UTF_8)
}
