/*
 * Declares the client-side object store: storing objects, looking them up all at once or by
 * identifier, listing held identifiers and those marked committed, rolled back or deleted, and
 * resolving objects for given identifiers.
 */
package com.dravivo.basis.state

import com.dravivo.core.ICore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

// public API
trait ClientState {
  def store(obj: IDravivoObject)

  def retrieve: List[IDravivoObject]

  def retrieve(id: IDravivoIdentifier): Option[IDravivoObject]

  def getIds: List[IDravivoIdentifier]

  def getCommittedIds: List[IDravivoIdentifier]

  def getRolledBackIds: List[IDravivoIdentifier]

  def getDeletedIds: List[IDravivoIdentifier]

  def getCommittedOrRollbackedObjects(core: ICore, context: IContext, ids: List[IDravivoIdentifier]): List[IDravivoObject]
}
