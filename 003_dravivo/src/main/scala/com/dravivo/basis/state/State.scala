/*
 * Minimal read contract that looks up an object by identifier and lists the stored identifiers.
 */
package com.dravivo.basis.state

import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

trait State {

  def retrieve(id: IDravivoIdentifier): Option[IDravivoObject]

  def getIds: List[IDravivoIdentifier]
}
