/*
 * Read-only lookup of runtime objects: all of them, one by identifier, several, or just their
 * identifiers.
 */
package com.dravivo.basis.state
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

trait RuntimeState {
  def retrieve: Iterable[IDravivoObject]

  def retrieve(id: IDravivoIdentifier): Option[IDravivoObject]

  def retrieve(ids: List[IDravivoIdentifier]): List[IDravivoObject]

  def getIds: List[IDravivoIdentifier]
}
