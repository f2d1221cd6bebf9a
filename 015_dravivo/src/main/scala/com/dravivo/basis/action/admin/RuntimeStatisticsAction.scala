/*
 * Admin action "runtime_statistics" that answers with one JSON snapshot of session counts,
 * per-request counters, entity and language counts, connection-bus operation counts and JVM memory
 * usage. execute gathers each section from instance helpers or the companion object. The companion
 * helpers take their sources (beans, session manager, connector) as parameters instead of reading
 * them from the runtime. Each section is read at call time, so numbers reflect the moment of the
 * request.
 */
package com.dravivo.basis.action.admin

import java.lang.management.{ManagementFactory, MemoryMXBean, MemoryPoolMXBean, MemoryType}

import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.connectionbus.ConnectionBusStatistics
import com.dravivo.basis.session.SessionManager
import com.dravivo.basis.stats.RuntimeStatistics
import com.dravivo.external.connector.MxRuntimeConnector
import com.dravivo.m2ee.api.AdminAction
import org.json.JSONObject

import scala.jdk.CollectionConverters._
import scala.util.Try

class RuntimeStatisticsAction(runtime: MxRuntime, runtimeStatistics: RuntimeStatistics.ReadOnly, connectionBusStatistics: ConnectionBusStatistics.ReadOnly) extends AdminAction("runtime_statistics", "Runtime Statistics") {

  override def execute(params: JSONObject): JSONObject = JSON.Object(
    "sessions" -> getSessionInformation,
    "requests" -> RuntimeStatisticsAction.getRequestInformation(runtime.getConnector),
    "entities" -> runtime.getModelProjectStore.getComponentStore.entities.size,
    "languages" -> JSON.Array(runtime.getModelProjectStore.getLanguages.keySet().asScala),
    "connectionbus" -> getConnectionBusInformation,
    "memory" -> RuntimeStatisticsAction.getMemoryStatistics(ManagementFactory.getMemoryMXBean, ManagementFactory.getMemoryPoolMXBeans.asScala.toSeq),
    "cache" -> JSON.Object("total_count" -> 0)
  )

  /**
   * Each count is wrapped in Try so a failing read becomes the string "NaN" rather than failing
   * the whole response; consumers may see a number or that string.
   */
  private def getSessionInformation: JSONObject = JSON.Object(
    "named_users" -> Try(runtimeStatistics.namedUsers).getOrElse("NaN"),
    "named_user_sessions" -> Try(runtimeStatistics.namedUserSessions).getOrElse("NaN"),
    "anonymous_sessions" -> Try(runtimeStatistics.anonymousSessions).getOrElse("NaN"),
    "user_sessions" -> RuntimeStatisticsAction.getUserSessionInformation(runtime.getMainComponent.sessionManager)
  )

  private def getConnectionBusInformation: JSONObject = JSON.Object(
    "select" -> connectionBusStatistics.selectCount,
    "insert" -> connectionBusStatistics.insertCount,
    "update" -> connectionBusStatistics.updateCount,
    "delete" -> connectionBusStatistics.deleteCount,
    "transaction" -> connectionBusStatistics.transactionCount
  )
}

object RuntimeStatisticsAction {
  private[admin] def getMemoryStatistics(memoryBean: MemoryMXBean, memoryPoolBeans: Seq[MemoryPoolMXBean]): JSONObject = {
    // Pools are numbered by their position in the given sequence, from 0; is_heap is true only for
    // MemoryType.HEAP.
    val memoryPools = memoryPoolBeans.zipWithIndex.map { case (bean, index) =>
      JSON.Object(
        "index" -> index,
        "name" -> bean.getName,
        "usage" -> bean.getUsage.getUsed,
        "is_heap" -> (bean.getType == MemoryType.HEAP))
    }

    // Heap and non-heap usage are fetched anew for every field, so init, committed, used and max
    // may come from slightly different moments.
    JSON.Object(
      "memorypools" -> JSON.Array(memoryPools),
      "init_nonheap" -> memoryBean.getNonHeapMemoryUsage.getInit,
      "committed_nonheap" -> memoryBean.getNonHeapMemoryUsage.getCommitted,
      "used_nonheap" -> memoryBean.getNonHeapMemoryUsage.getUsed,
      "max_nonheap" -> memoryBean.getNonHeapMemoryUsage.getMax,
      "init_heap" -> memoryBean.getHeapMemoryUsage.getInit,
      "committed_heap" -> memoryBean.getHeapMemoryUsage.getCommitted,
      "used_heap" -> memoryBean.getHeapMemoryUsage.getUsed,
      "max_heap" -> memoryBean.getHeapMemoryUsage.getMax
    )
  }

  /**
   * Groups user agents under the user id, keeping duplicates: two sessions of user 5 with agents A
   * and B give {"5": ["A", "B"]}.
   */
  private[admin] def getUserSessionInformation(sessionManager: SessionManager): JSONObject = {
    val userAgentsByUserId = new JSONObject()
    sessionManager.getCachedSessions.foreach { session =>
      // JSONObject keys are strings, so the id is turned into a Long and then into text.
      val userId = String.valueOf(session.getUserId.toLong)
      if (userAgentsByUserId.has(userId)) {
        val userAgents: org.json.JSONArray = userAgentsByUserId.getJSONArray(userId)
        userAgents.put(session.getUserAgent)
      } else {
        userAgentsByUserId.put(userId, JSON.Array(List(session.getUserAgent)))
      }
    }
    userAgentsByUserId
  }

  private[admin] def getRequestInformation(connector: MxRuntimeConnector): org.json.JSONArray = {
    // A null connector yields an empty array; otherwise one object per named request entry, with
    // its count and last request time from getTime.
    Option(connector) match {
      case None => new org.json.JSONArray()
      case Some(connector) =>
        val requestCounters = connector.getRequestStatistics map {
          case (name, statistics) =>
            JSON.Object(
              "name" -> name,
              "value" -> statistics.requestCount,
              "last_request_timestamp" -> statistics.lastRequestDate.getTime
            )
        }
        JSON.Array(requestCounters)
    }
  }
}
