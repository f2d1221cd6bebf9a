/*
 * Retrieves, for a non-empty list of objects on one side of an association, the objects linked to
 * each of them, and returns a ListMap keyed by each input object in input order. The base class
 * picks the direction. The same-side path reads each object's own association member and fetches
 * all referenced ids in one bulk call. The other-side path gathers candidates from the context's
 * runtime state and, for persistable parents, from batched XPath queries, then matches them back
 * by reading their association members.
 */
package com.dravivo.basis.action.user

import scala.language.postfixOps

import com.dravivo.basis.component._
import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.basis.value._
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

import scala.collection.immutable
import scala.jdk.CollectionConverters._

import com.dravivo.implicits._

class RetrieveBulkByPathAction(core: InternalCore,
                               creatingContext: IContext,
                               mxObjects: List[IDravivoObject],
                               path: String,
                               entity: Option[String],
                               isSelfReferenceChild: Boolean)
  extends RetrieveByPathBase[Map[IDravivoObject, List[IDravivoObject]]](core, creatingContext, path, entity, isSelfReferenceChild) {
  require(mxObjects != null, "mxObjects should not be null.")
  require(mxObjects.nonEmpty, "mxObjects should not be empty.")
  /**
   * The side every input must belong to: the parent entity when the base found the metadata object
   * to be a parent, otherwise the child. The check below applies it to every input, not just the
   * head.
   */
  private val objectType = if (objectIsAParent) association.getParent else association.getChild
  require(mxObjects.forall(_.getMetaObject.isSubClassOf(objectType)), "mxObjects must be of the same types.")

  override protected def metaObject: IMetaObject = mxObjects.head.getMetaObject

  /**
   * A single reference yields one id, a reference set yields all its ids, and any other value
   * yields none. Ids whose entity is not resultType or a subclass of it are then dropped.
   */
  private def retrieveAssociatedIds(mxObject: IDravivoObject, associationName: String, resultType: IMetaObject): List[IDravivoIdentifier] = {
    (mxObject.get(associationName)(getContext)) match {
      case value: IdentifierValue =>
        List(value.value)
      case value: RefSetValue =>
        value.toList
      case _ =>
        List.empty
    }
  } filter (id => core.getMetaObject(id.getObjectType) isSubClassOf resultType)

  /**
   * Fetches all ids in one call and indexes the results by id; an id that comes back with no
   * object is simply absent from the map.
   */
  private def retrieveIdList(ids: List[IDravivoIdentifier]): Map[IDravivoIdentifier, IDravivoObject] =
    core.retrieveIdList(getContext, ids.asJava).asScala.view.map(mxObject => mxObject.getId -> mxObject).toMap

  override protected def retrieveFromSameSide(resultEntity: IMetaObject): immutable.ListMap[IDravivoObject, List[IDravivoObject]] = {
    val associatedIds = mxObjects.view map {
      mxObject =>
        val id: IDravivoObject = mxObject
        // Ids are sorted so each object's result list comes out in id order.
        val values: List[IDravivoIdentifier] = retrieveAssociatedIds(mxObject, path, resultEntity) sorted DravivoIdentifier.Implicits.ordering
        id -> values
    }

    // One bulk retrieval covers the distinct ids of all inputs, e.g. inputs referencing [3,5] and
    // [5,7] fetch 3, 5 and 7 once each.
    val cache = retrieveIdList(associatedIds.flatMap {
      case (_, value) =>
        value
    }.toList.distinct)

    val result = associatedIds.map {
      case (id, values) =>
        // Looking up through the cache keeps the sorted order and silently skips ids that could
        // not be retrieved.
        id -> values.flatMap(cache.get)
    }.toSeq

    immutable.ListMap(result: _*)
  }

  override protected def retrieveFromOtherSide(resultEntity: IMetaObject): immutable.ListMap[IDravivoObject, List[IDravivoObject]] = {
    // Candidates held in the context's runtime state are included, so objects not found by the
    // database query are also matched.
    val fromCache: Seq[IDravivoObject] = getContext.runtimeState.retrieve.toSeq filter {
      _.getMetaObject isSubClassOf resultEntity
    }

    val fromDatabase = if (association.getParent.isPersistable) {
      val batchSize = 500
      def retrieveXPathQuery(ids: List[Long]) = {
        // The doubled dollar yields a literal $ids placeholder, bound below to one batch of input
        // ids.
        val xpath = s"//${resultEntity.getName}[${association.getName}/${association.getChild.getName}[id = $$ids]]"
        core
          .createXPathQuery(xpath)
          .setVariable("ids", ids.asJava)
          .execute(getContext).asScala
      }

      // Input ids are queried in batches of 500, so 1200 inputs run three queries of 500, 500 and
      // 200 ids.
      val result = mxObjects map (_.getId.toLong) grouped batchSize flatMap retrieveXPathQuery

      // Database results whose id is already among the runtime candidates are dropped, so no
      // object appears twice.
      result filterNot (mxObject => fromCache.exists(inCache => inCache.getId == mxObject.getId))
    } else {
      immutable.List.empty
    }

    // Each candidate becomes one (referenced id, candidate) pair per id in its association member
    // that points to the input side; sorting by id first makes each input's list come out in id
    // order.
    val associatedObjects = (fromCache ++ fromDatabase).view sorted dravivoObjectByIdOrdering flatMap {
      mxObject =>
        {
          retrieveAssociatedIds(mxObject, association.getName, objectType) map (_ -> mxObject)
        }
    } toList

    def getAssociatedObjects(id: IDravivoIdentifier, associatedObjects: List[(IDravivoIdentifier, IDravivoObject)]) =
      associatedObjects collect {
        case (`id`, value) => value
      }

    // Each input is paired with the candidates referencing its id, in input order; an input with
    // no match gets an empty list.
    val result = mxObjects map {
      mxObject => mxObject -> getAssociatedObjects(mxObject.getId, associatedObjects)
    }

    immutable.ListMap(result: _*)
  }
}
