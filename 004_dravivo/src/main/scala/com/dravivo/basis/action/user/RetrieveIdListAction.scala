package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject, UserAction}
import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState
import org.json.JSONObject

object RetrieveIdListAction {
    private val MaxIdsInQuery = 500
}

class RetrieveIdListAction(component: LocalComponent, creatingContext: Context, ids: List[IDravivoIdentifier],
                           amount: Long, offset: Long, sort: Map[String, String])
    extends UserAction[List[IDravivoObject]](creatingContext) with Retriever {

    override def getComponent: LocalComponent = this.component

    require(ids != null, "ids should not be null.")
    require(sort != null, "sort should not be null.")
    require(sort.size <= RetrieveIdListAction.MaxIdsInQuery,
        "Retrieving more than %s at once is not allowed".format(RetrieveIdListAction.MaxIdsInQuery))

    /**
     * Any of amount, offset or sort sends every id to the database, bypassing memory, so the
     * database decides order and paging.
     */
    private val mustRetrieveFromDatabase: Boolean = amount > 0 || offset > 0 || sort.nonEmpty

    {
      val idStrings = ids.map(id => id.toString)
      setMetaInfo(new JSONObject()
          .put("type", "RetrieveIdListAction")
          .put("ids", idStrings))
    }

    def executeAction(): List[IDravivoObject] = {
      // Nothing to do, running a query for nothing will just take time
      if (ids.isEmpty)
        return List.empty

      val firstEntity = component.core.getMetaObject(ids.head.getObjectType)
      // Paging or sorting can only be applied to persistable entities; the first id's entity
      // decides.
      if (mustRetrieveFromDatabase && !firstEntity.isPersistable) {
        throw new DravivoRuntimeException("Applying amount, offset or sort for non persistable entities is not possible.")
      }
      // TODO expose "getHighestSuperObject" as public api
      val commonSuperclass = firstEntity.asInstanceOf[MetaObject].getHighestSuperObject
      // True when some id is not a subclass of the first id's highest super entity.
      val haveNoCommonSuperclass = ids.exists(id => !component.core.isSubClassOf(commonSuperclass.getName, id.getObjectType))
      if (mustRetrieveFromDatabase && haveNoCommonSuperclass) {
        throw new DravivoRuntimeException("Applying amount, offset or sort when retrieving ids of different object types is not possible.")
      }

      // Ids are retrieved per object type, one retrieve call per group.
      val idsByEntityName = ids.groupBy(_.getObjectType)
      val objsByEntityName = idsByEntityName.map {
        case (entity, idsForEntity) => retrieve(idsForEntity)
      }
      val retrievedObjects = objsByEntityName.flatten.toList

      // Null objects are dropped before the result is ordered.
      buildResult(retrievedObjects.filter(_ != null))
    }

    private def retrieve(idsForEntity: List[IDravivoIdentifier]): List[IDravivoObject] = {
      // Database ids are fetched from storage; the rest come from the runtime state.
      val (idsFromDatabase, idsFromCache) = idsForEntity.partition(shouldRetrieveFromDatabase)
      val mxObjectsFromDb = retrieveFromDatabase(getContext, idsFromDatabase, amount, offset, sort)
      val mxObjectsFromCache = getContext.runtimeState.retrieve(idsFromCache)
      mxObjectsFromDb ++ mxObjectsFromCache
    }

    private def shouldRetrieveFromDatabase(id: IDravivoIdentifier): Boolean = {
        // we want to retrieve all objects from the database directly
        // if amount, offset or sort was set to retrieve it fresh from database in database order
        mustRetrieveFromDatabase ||
        (getContext.runtimeState.retrieve(id) match {
            // A changed or new object in memory is served from memory instead of being reloaded
            // from the database.
            case Some(mxObject) if (mxObject != null) =>
                // object is only retrieved when its
                // - persistable
                // - not modified in memory
                // - not transient ("new")
                mxObject.getMetaObject.isPersistable &&
                    !mxObject.isChanged &&
                    mxObject.getState == ObjectState.NORMAL
            // Non-persistable ids not found in memory go to the runtime state.
            case _ =>
                // object not found in memory so retrieve it from database if it's persistable
                component.core.getMetaObject(id.getObjectType).isPersistable
        })
    }

    private[user] def buildResult(retrievedObjects: List[IDravivoObject]): List[IDravivoObject] = {
      if (mustRetrieveFromDatabase) {
        // If the result is ordered the order of the identifiers should not be used
        retrievedObjects
      } else {
        // Reorder the result so it is in the same order as the input ids
        val retrievedObjectsMap = retrievedObjects.filter(_ != null).map(o => o.getId -> o).toMap
        // Ids without a retrieved object are skipped, and a duplicate id yields the same object
        // twice.
        ids.flatMap(id => retrievedObjectsMap.get(id).map(obj => obj))
      }
    }
}
