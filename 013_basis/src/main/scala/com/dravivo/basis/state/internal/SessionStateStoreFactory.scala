/*
 * Chooses the session state store and its monitoring from the runtime configuration. Clustered
 * runtimes get a database- or Redis-backed store picked by the configured implementation name, and
 * others get an in-memory one.
 */
package com.dravivo.basis.state.internal

import com.dravivo.basis.component.{LocalComponent, MxRuntime}
import com.dravivo.basis.conf.MxRuntimeConfiguration
import com.dravivo.basis.objectmanagement.{JsonToMxObject, MxObjectToJson}
import com.dravivo.basis.state.{SessionStateMonitoring, SessionStateStore}

import com.dravivo.basis.state.internal.mxdb.{MxDbSessionStateMonitoring, MxDbSessionStateStore}
import com.dravivo.basis.state.internal.redis.Redis2StepMapSessionStateStore

case class SessionStateStoreResult(stateStore: SessionStateStore, monitoring: SessionStateMonitoring) {
  /**
   * Lets callers destructure the result, as in val (store, monitoring) = factory(...).toTuple.
   */
  def toTuple = (stateStore, monitoring)
}

object SessionStateStoreFactory {

  def apply(runtime: MxRuntime, component: LocalComponent, config: MxRuntimeConfiguration): SessionStateStoreResult = {
    if (config.isClustered) {
      // Only "mxdb" and "redis" are matched, so any other name throws a MatchError here.
      config.stateStoreImplementation match {
        case "mxdb" =>
          val dbStateService = new MxDbSessionStateStore(component, new MxObjectToJson, new JsonToMxObject)
          val dbMonitoringService = new MxDbSessionStateMonitoring(component.core)
          SessionStateStoreResult(dbStateService, dbMonitoringService)
        case "redis" =>
          val redisStateService = new Redis2StepMapSessionStateStore(config, component, new MxObjectToJson, new JsonToMxObject)
          // The Redis store also implements monitoring, so one instance fills both fields.
          SessionStateStoreResult(redisStateService, redisStateService)
      }
    } else {
      // Non-clustered mode ignores stateStoreImplementation, and one in-memory object serves as
      // both store and monitoring.
      val inMem = new InMemorySessionStateStoreAndMonitoring(component, runtime.getActorSystem)
      SessionStateStoreResult(inMem, inMem)
    }
  }
}
