package com.dravivo.shared.util.uuid

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.UUID

object NameSpaceUuid {
  /** The name-based (version 3) UUID of `name` in the namespace `nameSpace`: the same inputs give the same UUID. */
  def nameUuidFromString(name: String, nameSpace: UUID): UUID = {
    val nameBytes = name.getBytes(StandardCharsets.UTF_8)
    val buffer = ByteBuffer.allocate(16 + nameBytes.length)
    buffer.putLong(nameSpace.getMostSignificantBits).putLong(nameSpace.getLeastSignificantBits).put(nameBytes)
    UUID.nameUUIDFromBytes(buffer.array())
  }
}
