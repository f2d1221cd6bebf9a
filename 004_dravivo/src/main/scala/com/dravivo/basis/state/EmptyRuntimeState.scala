/*
 * A RuntimeState that holds nothing: every lookup returns Nil or None, whatever identifiers are
 * asked for.
 */
package com.dravivo.basis.state
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

object EmptyRuntimeState extends RuntimeState {
  override def retrieve: Iterable[IDravivoObject] = Nil

  override def retrieve(id: IDravivoIdentifier): Option[IDravivoObject] = None

  override def retrieve(ids: List[IDravivoIdentifier]): List[IDravivoObject] = Nil

  override def getIds: List[IDravivoIdentifier] = Nil
}
