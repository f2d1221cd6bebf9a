/*
 * Serves an offline client's request for new identifiers. It parses a JSON map from entity name to
 * requested count, drops names that match no meta object, caps the total at the limit below, and
 * then generates ids per entity through the connection bus. A guid object is created for each id,
 * and all of them are committed under a sudo clone of the client context. The reply gives the ids
 * per entity under "success" and the rejected names under "failure".
 */
package com.dravivo.webui.actions.client.offline

import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.webui.actions.client.offline.internal.{
  CreateGuidsRequest,
  CreatedGuidsManager,
  CreatedGuidsManagerImpl,
  OfflineClientAction,
  OfflineRequestParsers,
  SynchronizeUtilImpl
}
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.requesthandling.ClientContext
import spray.json.{JsArray, JsObject, JsString}

import scala.jdk.CollectionConverters._

object CreateGuidsAction {
  /**
   * This cap applies to the sum over all entities in one request, not to each entity.
   */
  val MAX_ALLOWED_GUIDS_TO_CREATE = 1000
}

class CreateGuidsAction(val webUI: WebUI,
                        val synchronizeUtil: SynchronizeUtil = SynchronizeUtilImpl,
                        val createdGuidsManager: CreatedGuidsManager =
                          CreatedGuidsManagerImpl) extends OfflineClientAction(false) with OfflineRequestParsers {

  override protected def handleRequest(context: ClientContext, params: JsObject): JsObject = {
    val component = webUI.getRuntime.getMainComponent

    val (request, unavailableEntities) = parseRequest(params, component)

    val entityToIds = request.entities.map {
      case (entity, requestedIdCount) =>
        val metaObjectId = component.schemeManager.getMetaObject(entity).getId()
        // One identifier is generated per requested unit. A count trimmed to zero gives an empty
        // sequence, so that entity still appears in "success" with an empty array.
        val ids = (1 to requestedIdCount).map(_ =>
          component.connectionBus.newIdentifier(metaObjectId)
        )
        entity -> ids
    }.toMap

    val sudoContext = context.createSudoClone()
    val createdGuidsObjs = entityToIds.values.flatten.map(id =>
      createdGuidsManager.createGuidObject(core, sudoContext, id)
    )
    // Every guid object is committed in this single call, and only after all ids have been
    // generated.
    core.commit(sudoContext, createdGuidsObjs.toSeq.asJava)

    val successJsObject = JsObject(entityToIds.map {
      case (entity, ids) => entity -> JsArray(ids.map(id =>
        JsString(id.toString)
      ).toVector)
    })
    val failureJsObject = JsArray(unavailableEntities.map(e => JsString(e)).toVector)
    JsObject(
      "success" -> successJsObject,
      "failure" -> failureJsObject,
    )
  }

  private def parseRequest(jsObject: JsObject, component: LocalComponent) = {
    // Drops unknown entities and caps the total number of ids over all entities
    def limitRequest(request: CreateGuidsRequest) = {
      val allMetaObjectNames = component.core.getMetaObjects.map(_.getName).toSet
      val (availableEntitiesMap, unavailableEntitiesMap) = request.entities.partition {
        case (entity: String, _) => allMetaObjectNames.contains(entity)
      }

      var remainingIdsToCreate = CreateGuidsAction.MAX_ALLOWED_GUIDS_TO_CREATE
      val limitedEntityCountMap = availableEntitiesMap.map {
        case (entity: String, num) =>
          // The budget is spent in the map's iteration order. With A=700 and B=500 against 1000,
          // the first gets 700 and the second gets 300. Negative counts become 0.
          val idsToCreate = Math.max(0, Math.min(num, remainingIdsToCreate))
          remainingIdsToCreate -= idsToCreate
          entity -> idsToCreate
      }

      (CreateGuidsRequest(limitedEntityCountMap), unavailableEntitiesMap.keySet)
    }

    jsObject.convertTo(CreateGuidsRequestReader) match {
      case Some(createGuidsRequest) =>
        limitRequest(createGuidsRequest)
      case None =>
        // Input the reader cannot parse aborts the whole action rather than producing a failure
        // list.
        throw new DravivoRuntimeException("Unexpected input")
    }
  }
}
