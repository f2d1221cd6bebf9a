/*
 * A member holding a list of identifiers, with a referenceType string and methods that add or
 * remove one identifier in a context.
 */
package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

trait DravivoObjectReferenceSet extends IDravivoObjectMember[java.util.List[IDravivoIdentifier]] {
  def referenceType: String
  def addValue(context: IContext, valueToAdd: IDravivoIdentifier): Unit
  def removeValue(context: IContext, valueToRemove: IDravivoIdentifier): Unit
}
