package com.dravivo.basis.connectionbus.handler

/**
 * One part of a remote key. jdbcValue is what a statement parameter receives.
 */
trait KeyPart {
  def value: Any
  def jdbcValue: Any = value
}

object KeyPart {
  def illegalValue(value: Any): IllegalArgumentException =
    new IllegalArgumentException(s"Illegal key part value: $value")
}
