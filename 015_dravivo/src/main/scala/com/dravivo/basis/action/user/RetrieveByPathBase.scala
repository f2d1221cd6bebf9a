/*
 * Resolves a path to an association and decides from which end to read it, for actions that return
 * the objects linked to a given object. Construction checks the path and requires metaObject to
 * lie on the parent or child side. executeAction then chooses between the subclass's same-side and
 * other-side retrievals.
 */
package com.dravivo.basis.action.user

import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject}

abstract class RetrieveByPathBase[R](core: ICore,
                                     creatingContext: IContext,
                                     path: String,
                                     entity: Option[String],
                                     isSelfReferenceChild: Boolean) extends UserAction[R](creatingContext) {
  require(path != null, "path should not be null.")

  /** When association is not directly given as association, then the association can be retrieved from the parent
    * (reversed association). */
  protected val association = Option(core.getMetaAssociation(path)).getOrElse(metaObject.getMetaAssociationParent(path))
  require(association != null, "path '%s' does not refer to a valid association".format(path))
  protected val objectIsAParent = metaObject isSubClassOf association.getParent
  private val objectIsAChild = metaObject isSubClassOf association.getChild
  require(objectIsAParent || objectIsAChild, s"object '${metaObject.getName}' does not have association '$path'.")

  /**
   * Called during this class's construction for the association and side checks, so an
   * implementation must not depend on fields set in the subclass body.
   */
  protected def metaObject: IMetaObject
  protected def retrieveFromSameSide(resultEntity: IMetaObject): R
  protected def retrieveFromOtherSide(resultEntity: IMetaObject): R

  override def executeAction(): R = {
    // Without an entity name, the result entity defaults to the far end of the association.
    def resultEntity = entity map core.getMetaObject getOrElse {
      if (objectIsAParent) association.getChild else association.getParent
    }

    // The object's own member is read when it is the parent or when both sides own the
    // association; otherwise the objects on the other side are searched. For a self-referencing
    // association both side checks are true, and isSelfReferenceChild selects the child reading.
    if (!objectIsAParent || (isSelfReferenceChild && objectIsAChild)) {
      association.getOwner match {
        case IMetaAssociation.AssociationOwner.BOTH => retrieveFromSameSide(resultEntity)
        // In this branch the default result entity is the parent.
        case _ => retrieveFromOtherSide(entity map core.getMetaObject getOrElse association.getParent)
      }
    } else {
      retrieveFromSameSide(resultEntity)
    }
  }
}
