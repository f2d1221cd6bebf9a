/*
 * Resolves identifiers to objects, first from the runtime state and then from microflow scopes,
 * and finds the earlier holder of an association to a given identifier.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.collection.JavaConverters._

object ReferenceUtil {
  def findObjectsWithId(context: Context, mxObjectId: IDravivoIdentifier): Seq[IDravivoObject] = {
    // A null identifier yields an empty sequence without querying the runtime state.
    Option(mxObjectId).map { _ =>
      context.runtimeState.retrieve(mxObjectId) match {
        case Some(obj) =>
          obj :: Nil
        // not in the runtime state: look in the scope variables of running microflows
        case None => fetchFromMicroflowScopes(context, mxObjectId)
      }
    }.getOrElse(Seq())
  }

  def findObjectsReferringTo(
    component: LocalComponent,
    context: Context,
    mxObject: IDravivoObject,
    associationName: String,
    refId: IDravivoIdentifier
  ): Seq[IDravivoObject] = {
    def hasChild(parent: IDravivoObject, associationName: String, childId: IDravivoIdentifier) =
      childId == parent.getValue(context, associationName)

    require(context.isSudo, "context should be a sudo context")
    val runtimeState = context.runtimeState
    runtimeState.retrieve(refId) match {
      case Some(refObject) =>
        // When the referenced object is loaded, its own association value names the old parent;
        // that parent is returned unless it is mxObject or cannot be retrieved.
        val oldParentId = Option(refObject.getValue[IDravivoIdentifier](context, associationName))
        oldParentId.filter(_ != mxObject.getId)
          .flatMap(runtimeState.retrieve).toSeq

      case None =>
        // Otherwise every object in the runtime state is scanned for one whose type is a subclass
        // of mxObject's type and whose association value equals refId.
        runtimeState.retrieve.filter{obj =>
          obj.getId != mxObject.getId &&
            obj.getMetaObject.isSubClassOf(mxObject.getMetaObject) &&
            hasChild(obj, associationName, refId)
        }.toSeq
    }
  }

  private def fetchFromMicroflowScopes(context: IContext, mxObjectId: IDravivoIdentifier) = {
    context.getActionStack.asScala
      .collect { case mf: Microflow => mf }
      .flatMap(_.getScope.getVariables.values)
      .flatMap {
        // Only ObjectValue variables holding the matching id are kept, so an object held in
        // several scopes appears once per scope.
        case com.dravivo.basis.value.ObjectValue(refObj) if refObj.getId == mxObjectId =>
          refObj :: Nil
        case _ => Nil
      }.toSeq
  }
}
