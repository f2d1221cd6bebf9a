package com.dravivo.basis.action.user

import java.util

import com.google.common.collect.Lists
import com.dravivo.basis.action.Context
import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationOwner

import scala.jdk.CollectionConverters._

class RetrieveByPathAction(core: InternalCore, _context: Context, mxObject: IDravivoObject, path: String, entity: Option[String], isSelfReferenceChild: Boolean)
  extends UserAction[List[IDravivoObject]](_context) {

  require(mxObject != null, "mxObject should not be null.")
  require(path != null, "path should not be null.")

  val association = core.getMetaAssociation(path)
  require(association != null, "path '%s' does not refer to a valid association".format(path))
  val objectIsAParent =
    core.isSubClassOf(association.getParent.getName, mxObject.getType)
  val objectIsAChild =
    core.isSubClassOf(association.getChild.getName, mxObject.getType)

  override def executeAction(): List[IDravivoObject] = {
    val result: List[IDravivoObject] =
      // The object's type matches neither end of the association, so nothing can be related
      // through it.
      if (!objectIsAParent && !objectIsAChild) {
        Nil
      } else if (objectIsAParent && !(isSelfReferenceChild && objectIsAChild)) {
        retrieveFromSameSide()
      } else {
        // With owner BOTH, each end stores the reference, so a child can read its own attribute
        // instead of querying.
        if (association.getOwner != AssociationOwner.BOTH) {
          retrieveFromOtherSide()
        } else {
          retrieveFromSameSide()
        }
      }
    // Sorting by numeric id keeps the result order stable across retrieve paths.
    result.sortBy(_.getId.toLong)
  }

  /**
    * Call when mxObject is parent in association. Will do a commitless retrieve of the value of the attribute that represents the association.
    */
  private def retrieveFromSameSide(): List[IDravivoObject] = {
    // Without an explicit entity, the result type is the opposite end of the association.
    val resultEntity = entity.getOrElse {
      if (objectIsAParent) association.getChild.getName
      else association.getParent.getName
    }
    (mxObject.getValue[AnyRef](getContext, path) match {
      case mxid: IDravivoIdentifier =>
        // A dangling identifier yields null from retrieveId and is dropped.
        List(core.retrieveId(getContext, mxid)).filter(_ != null)
      case mxids: java.util.List[IDravivoIdentifier] =>
        core.retrieveIdList(getContext, mxids).asScala.toList
      case _ =>
        List.empty
    }) filter {
      dravivoObject =>
        // Keeps only objects of resultEntity or one of its subtypes.
        core.isSubClassOf(resultEntity, dravivoObject.getMetaObject.getName)
    }
  }

  /**
    * Call when mxObject is child in association. Will do a commitless retrieve of all objects of type entity that are associated with mxObject inside the given association.
    */
  private def retrieveFromOtherSide(): List[IDravivoObject] = {
    val resultEntity = entity.getOrElse(association.getParent.getName)

    val retrievedObjects: util.List[IDravivoObject] =
      // A non-persistable parent cannot be queried by XPath, so only objects held in the context
      // are found.
      if (association.getParent.isPersistable) {
        // For id 42 this yields "//<resultEntity>[<association> = 42]".
        val xPath = "//%s[%s = %s]".format(resultEntity, association.getName, mxObject.getId.toLong)
        core.retrieveXPathQuery(
          getContext(),
          xPath
        )
      } else {
        Lists.newArrayList[IDravivoObject]()
      }

    val mxids: List[IDravivoIdentifier] = context.runtimeState.getIds

    val idsOfEntityType: List[IDravivoIdentifier] = mxids.filter(id => core.isSubClassOf(resultEntity, id.getObjectType()))

    val objectsOfParentType: List[IDravivoObject] = context.runtimeState.retrieve(idsOfEntityType)

    def hasChild(parent: IDravivoObject, associationName: String, childId: IDravivoIdentifier): Boolean = {
      parent.getValue[AnyRef](getContext(), associationName) match {
        case value: java.util.List[_] =>
          value.contains(childId)
        case value: IDravivoIdentifier =>
          value equals childId
        case _ =>
          false
      }
    }

    //Check if the found parent actually has the given mxObject as child. We've only checked type up till this point.
    val parentsInCache: List[IDravivoObject] = objectsOfParentType
      .filter(x => hasChild(x, association.getName, mxObject.getId))

    context.runtimeState.retrieve(parentsInCache.map(_.getId))

    // filter out any objects we already know, then append the new ones.
    parentsInCache ++
      retrievedObjects.asScala
        .filterNot(o => idsOfEntityType.contains(o.getId))
  }

}
