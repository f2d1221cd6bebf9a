/*
 * The three kinds of store operation: create, update and delete.
 */
package com.dravivo.basis.connectionbus.requests

sealed trait StoreType

object StoreType {
  case object CREATE extends StoreType
  case object UPDATE extends StoreType
  case object DELETE extends StoreType
}
