/*
 * Keeps external session state as rows of the System.State entity, adding one new row per changed
 * or removed object and never editing old rows. save turns a state's changes into new rows and
 * inserts them all in one create request: JSON content for updated objects, and rows flagged
 * Removed for deleted ones. load reads back only the newest row per object id for the session. It
 * skips that object when its newest row is flagged removed. delete drops every row of the session.
 * Each call works only once the runtime is at or past RUNNING, and each uses its own system
 * context.
 */
package com.dravivo.basis.state.internal.mxdb

import java.util.UUID

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.conf.SystemModuleConstants
import com.dravivo.basis.objectmanagement.{JsonToMxObject, DravivoObjectImpl, MxObjectToJson}
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.basis.state._
import com.dravivo.basis.state.internal.StateEntityFields
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState
import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import org.json.JSONObject

import scala.collection.JavaConverters._

class MxDbSessionStateStore(val component: LocalComponent,
                            val serializer: MxObjectToJson,
                            val deserializer: JsonToMxObject) extends SessionStateStore {
  /**
   * These are lazy, so the component's core and runtime are read on first use rather than at
   * construction.
   */
  lazy val core = component.core
  lazy val runtime = component.runtime
  lazy val runtimeId = runtime.id.toString
  lazy val logger = core.getLogger("ExternalSessionStateStore")

  override def load(sessionId: UUID): ExternalSessionState = {
    def loadState(sessionId: UUID): Map[IDravivoIdentifier, AnyRef with IDravivoObject] = {
      // If the runtime is not running, no database read happens and the session loads with no
      // objects.
      if (isRuntimeRunning) {
        implicit val storageContext: Context = createContext(core)

        // Each Content string is parsed as JSON, rebuilt as an object and keyed by its id; should
        // an id occur twice, toMap keeps the last pair.
        val results = readContentsFromDb(storageContext, sessionId).map(content => {
          val mxObject = deserializer.toMxObject(new JSONObject(content))
          mxObject.getId -> mxObject
        })
        if (logger.isTraceEnabled()) {
          logger.trace(s"STATE:R - $sessionId: reading resulted in ${results.size} objects")
        }

        results.toMap
      } else Map.empty
    }

    ExternalSessionState(sessionId, loadState(sessionId))
  }

  private def readContentsFromDb(context: IContext, sessionId: UUID): Iterable[String] = {
    val oqlRequest = core.createOQLTextGetRequest
    // The subquery picks the row with the latest createdDate for the same ObjectId and session.
    // The outer filter then drops that row if it is flagged removed. For example, if object 7 was
    // updated and later deleted, its newest row is the removed marker, so object 7 is not loaded
    // at all.
    oqlRequest.setQuery("SELECT MainState.Content\n" +
      "           FROM System.State As MainState\n" +
      "           WHERE\n" +
      "               MainState.SessionId=$SESSION_ID\n" +
      "               and MainState.Id=(SELECT StateInt.Id\n" +
      "                                 FROM System.State as StateInt\n" +
      "                                 WHERE\n" +
      "                                    MainState.ObjectId = StateInt.ObjectId \n" +
      "                                    and MainState.SessionId = StateInt.SessionId\n" +
      "                                 ORDER BY StateInt.createdDate DESC\n" +
      "                                 LIMIT 1)\n" +
      "               and MainState.Removed='false'")
    // The read skips entity access checks and runs with the system context passed in.
    oqlRequest.setSecurityDisabled(true)

    val parameterMap = oqlRequest.createParameterMap
    parameterMap.put("SESSION_ID", sessionId.toString)
    oqlRequest.setParameters(parameterMap)

    // Only the Content column is read; it is cast to String for the JSON parsing in load.
    core.retrieveOQLDataTable(context, oqlRequest).asScala.
      map(dataRow => dataRow.getValue(context, StateEntityFields.Content).asInstanceOf[String])
  }

  override def save(state: State): Unit = {
    if (isRuntimeRunning) {
      state match {
        // Only ExternalSessionState carries changes; any other State is logged and not written.
        case s: ExternalSessionState =>
          implicit val context: Context = createContext(core)
          // changes._1 holds updated objects and changes._2 the identifiers of removed ones.
          val newStateEntities = updatesToStateEntities(context, s.sessionId, s.changes._1) ++
            deletesToStateEntities(context, s.sessionId, s.changes._2)

          if (logger.isTraceEnabled()) {
            logger.trace(s"STATE - ${s.sessionId}: inserting ${newStateEntities.size} objects")
          }
          val insertRequest = component.connectionBus.createStoreRequest(StoreType.CREATE)
          // Rows are only ever added, so a session's history grows with each save until delete
          // runs.
          newStateEntities.foreach(insertRequest.addObject(_))
          component.connectionBus.doRequest(context, insertRequest)

        case _ => logger.warn(s"Saving state of unexpected type ${state.getClass}")
      }
    }
  }

  private def updatesToStateEntities(context: IContext, sessionId: UUID, updates: List[IDravivoObject]): List[IDravivoObject] = {
    // Objects of the State type itself are skipped, so the store's own rows are never recorded as
    // session content.
    val nonStateObjects = updates.filter(_.getType != SystemModuleConstants.STATE)
    nonStateObjects.map({
      updatedObj =>
        val stateEntity = core.instantiate(context, SystemModuleConstants.STATE)
        stateEntity.setValue(context, StateEntityFields.ServerId, runtimeId)
        stateEntity.setValue(context, StateEntityFields.SessionId, sessionId.toString)
        stateEntity.setValue(context, StateEntityFields.ObjectId, updatedObj.getId.toLong)
        stateEntity.setValue(context, StateEntityFields.Content, serializer.toJson(updatedObj)(context).toString)
        stateEntity
    })
  }

  private def deletesToStateEntities(context: IContext, sessionId: UUID, deletes: List[IDravivoIdentifier]): List[IDravivoObject] = {
    val nonStateIds = deletes.filter(_.getObjectType != SystemModuleConstants.STATE)
    nonStateIds.map({
      id =>
        val antiObject = core.instantiate(context, SystemModuleConstants.STATE)
        antiObject.setValue(context, StateEntityFields.ServerId, runtimeId)
        antiObject.setValue(context, StateEntityFields.SessionId, sessionId.toString)
        antiObject.setValue(context, StateEntityFields.ObjectId, id.toLong)
        // This row has no Content; as the newest row for the object, it makes load hide it.
        antiObject.setValue(context, StateEntityFields.Removed, true)
        antiObject
    })
  }

  override def delete(sessionId: UUID): Unit = {
    if (isRuntimeRunning) {
      implicit val context: Context = createContext(core)

      val oqlRequest = core.createOQLTextGetRequest
      // This matches all rows of the session, including older versions and removed markers.
      oqlRequest.setQuery("SELECT Id FROM System.State WHERE SessionId=$SESSION_ID")
      oqlRequest.setSecurityDisabled(true)

      val parameterMap = oqlRequest.createParameterMap
      parameterMap.put("SESSION_ID", sessionId.toString)
      oqlRequest.setParameters(parameterMap)

      val objs = core.retrieveOQLDataTable(context, oqlRequest).asScala.map(dataRow => {
        // Each object is a bare State carrying only its primary key, which is all it needs for
        // deletion.
        val obj = new DravivoObjectImpl(component.core.getMetaObject(SystemModuleConstants.STATE).asInstanceOf[MetaObject], new java.util.HashMap())
        obj.setId(dataRow.getPrimaryKeyValue.asInstanceOf[IDravivoIdentifier])
        obj
      }).toList

      core.delete(context, objs.asJava)
    }
  }

  /**
   * Compares enum ordinals, so every status declared at or after RUNNING counts as running.
   */
  private def isRuntimeRunning: Boolean = runtime.getStatus.ordinal() >= RuntimeState.RUNNING.ordinal()
}
