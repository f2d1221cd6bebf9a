package com.dravivo.integration.util

/** Something that only the listed user roles may access. */
trait RoleBasedAccessible {
  def roles: Iterable[String]
}
