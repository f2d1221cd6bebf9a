package com.dravivo.basis.connectionbus.requests

/**
 * ENTITY rows are whole objects, RAW rows the plain column values.
 */
sealed trait ResultType

object ResultType {
  case object ENTITY extends ResultType
  case object RAW extends ResultType
}
