package com.dravivo.basis.state.internal.redis

import java.util.UUID

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.state.{ExternalSessionState, SessionStateMonitoring, SessionStateStore, State}
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import org.json.JSONObject
import com.redis.RedisClientPool
import com.dravivo.basis.conf.MxRuntimeConfiguration
import com.dravivo.basis.objectmanagement.{JsonToMxObject, DravivoIdentifier, MxObjectToJson}
import com.dravivo.basis.state.SessionStateMonitoring.{SessionStatistics, StateStatistics}

import RedisOps._

/**
  * The Redis2StepMapSessionStateStore implements the ExternalSessionStateStore using a two-level map.
  * The outer map contains, per session identifier (UUID) the ids of objects that are stored for that
  * session. This outer map can be used to see which objects belong to a session. The inner map stores
  * the actual objects; the key is constructed from the session id (UUID) plus the dravivo id of the object.
  * This inner map can be used to get objects by their id.
  */
class Redis2StepMapSessionStateStore(config: MxRuntimeConfiguration, component: LocalComponent, serializer: MxObjectToJson, deserializer: JsonToMxObject) extends SessionStateStore with SessionStateMonitoring {

  val CurrentSessions = "__current_sessions__"

  val redisClients: RedisClientPool = createRedisClientPool(config)

  val core = component.core
  
  val logger = core.getLogger("ExternalSessionStateStore")
   
  logger.info("Using Redis 2 Step Map ExternalSessionStateStore")
  
  override def load(sessionId: UUID): State = {

    redisClients.withClient({
      client => {
        // get the dravivo id's from the outer map
        val mxIds = client.smembers(sessionId.toString).getOrElse(Set.empty[Option[String]]).flatten
        // Outer-set members are written by save as mxId.toLong strings, so this rebuilds the same
        // key, e.g. "<uuid>:42" for id 42.
        val keys = mxIds.map(mxId => sessionId + ":" + mxId).toList
        // Get the object contents for all id's
        val contents = client.mGet[String](keys)

        val mxObjs = contents.map(c => {
          val mxObj = deserializer.toMxObject(new JSONObject(c), core.createSystemContext())
          // Objects are keyed by their own id, so equal ids collapse into one entry.
          mxObj.getId -> mxObj
        }).toMap

        // Return the state object
        ExternalSessionState(sessionId, mxObjs)
      }
    })
  }

  /**
   * Inner keys are found only through the outer set, so they go first; dropping the outer set
   * before them would leave the object keys unreachable.
   */
  override def delete(sessionId: UUID): Unit = {
    redisClients.withClient({
      client => {
        // get the dravivo id's from the outer map
        val mxIds = client.smembers(sessionId.toString).getOrElse(Set.empty[Option[String]]).flatten
        val keys = mxIds.toList.map(mxId => sessionId + ":" + mxId)
        //First delete all (relevant) keys of the inner map
        client.mDel(keys)
        //Then delete the outer map
        client.del(sessionId.toString)
        // And remove the session from the current sessions set
        client.srem(CurrentSessions, sessionId.toString)
      }
    })
  }

  override def save(state: State): Unit = {
    redisClients.withClient({
      client => {
        def toKey(sessionId: String, mxId: IDravivoIdentifier) = sessionId + ":" + mxId.toLong

        def mxIdsToStrings(mxIds: List[IDravivoIdentifier]): List[String] = {
          mxIds.map(mxId => mxId.toLong.toString)
        }

        state match {
          case ess: ExternalSessionState => {
            val sessionId = ess.sessionId.toString
            // Register the session in the current sessions set (even when it has no objects)
            client.sadd(CurrentSessions, sessionId)
            // changes yields the objects to write and the ids to remove.
            val (objsToUpdate, objsIdsToDelete) = ess.changes
            val context = core.createSystemContext()
            val objUpdates = objsToUpdate.map(mxobj => mxobj.getId -> serializer.toJson(mxobj, context).toString()).toMap

            //Add mxids of objects to save to outer map
            val mxIdsToUpdate = mxIdsToStrings(objUpdates.keySet.toList)
            // The outer set is extended before the inner values are written, and ids leave it only
            // after their values are deleted, so every inner key stays reachable through the outer
            // set.
            client.msadd(sessionId, mxIdsToUpdate)

            //Add updates to inner map
            val kvs = objUpdates.map(kv => toKey(sessionId, kv._1) -> kv._2).toList
            client.mSet(kvs)

            //Delete all (relevant) keys of the inner map
            val keysToDel = objsIdsToDelete.map(mxId => toKey(sessionId, mxId))
            client.mDel(keysToDel)

            //Remove all deleted objects' ids from the outer map
            val mxIdsToDel = mxIdsToStrings(objsIdsToDelete)
            client.msrem(sessionId, mxIdsToDel)

          }
          // Other State types are logged and nothing is written to Redis.
          case x => logger.warn("Saving state of unexpected type " + x.getClass)
        }
      }
      ()
    })
  }

  override def getSessionStatistics: Map[String, SessionStatistics] = {
    redisClients.withClient({
      client => {
        // flatten skips members that came back as None.
        val sessionIds = client.smembers(CurrentSessions).getOrElse(Set.empty[Option[String]])
        sessionIds.flatten.map(sessionId => {
          val mxIds = client.smembers(sessionId).getOrElse(Set.empty[Option[String]]).flatten
            .map(id => new DravivoIdentifier(component, id))
          sessionId -> SessionStatistics(mxIds.toList, mxIds.size)
        }).toMap
      }
    })
  }

  override def calculateStatistics: StateStatistics = {
    redisClients.withClient({
      client => {
        val sessionIds = client.smembers(CurrentSessions).getOrElse(Set.empty[Option[String]])
        val amount = sessionIds.flatten.toList.map(sessionId => {
          // A missing set counts as 0; sessions holding 3 and 5 ids give an amount of 8.
          client.scard(sessionId).getOrElse(0L)
        }).sum
        StateStatistics(amount)
      }
    })
  }

}
