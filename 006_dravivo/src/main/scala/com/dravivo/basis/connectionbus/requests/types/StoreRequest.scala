/*
 * Gathers Dravivo objects one at a time, returns them as a Java list, and takes an integer query
 * timeout.
 */
package com.dravivo.basis.connectionbus.requests.types

import java.util

import com.dravivo.systemwideinterfaces.core.IDravivoObject

trait StoreRequest {
  def addObject(dravivoObject: IDravivoObject): Unit

  def getObjects: util.List[IDravivoObject]

  def setQueryTimeout(queryTimeout: Int): Unit
}
