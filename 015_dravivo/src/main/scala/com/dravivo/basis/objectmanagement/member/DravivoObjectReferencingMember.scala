/*
 * Contract for members that point at other objects: checking for references to given identifiers
 * and reacting when those identifiers are deleted.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

trait DravivoObjectReferencingMember {
  def hasReferenceTo(sudoContext: IContext, ids: Set[IDravivoIdentifier]): Boolean
  def onDelete(sudoContext: IContext, ids: Set[IDravivoIdentifier]): Unit
}
