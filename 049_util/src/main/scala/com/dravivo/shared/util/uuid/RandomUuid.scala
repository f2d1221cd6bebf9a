package com.dravivo.shared.util.uuid

import java.util.UUID
import java.util.concurrent.ThreadLocalRandom

object RandomUuid {
  /** A version 4 UUID from a cryptographically strong generator, for ids that must not be guessed. */
  def strongUuid(): UUID = UUID.randomUUID()

  /** A version 4 UUID from a fast generator that is not cryptographically strong. */
  def weakUuid(): UUID = {
    val random = ThreadLocalRandom.current()
    val msb = (random.nextLong() & ~0xf000L) | 0x4000L
    val lsb = (random.nextLong() & 0x3fffffffffffffffL) | 0x8000000000000000L
    new UUID(msb, lsb)
  }
}
