/*
 * Implements LicenseContext by forwarding each member to one of three collaborators. Counts,
 * loggers and the project id come from the core. Server settings, secret, environment name and
 * cluster-leader status come from the runtime configuration. Version, status and shutdown come
 * from the runtime component. Scheduled actions are wrapped as custom actions under a newly
 * created system context before being handed to the core scheduler.
 */
package com.dravivo.basis.util.license

import com.dravivo.core.internal.ICore
import com.dravivo.logging.ILogNode
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit

import com.dravivo.basis.action.Context
import com.dravivo.basis.action.CustomActionFactory
import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.conf.MxRuntimeConfiguration
import com.dravivo.basis.util.license.callhome.LicenseServerProtocol.UserData
import com.dravivo.basis.util.license.callhome.UserReportInfoService
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState

import scala.concurrent.duration.DurationInt

class LicenseContextImpl(core: ICore, runtime: MxRuntime, config: MxRuntimeConfiguration) extends LicenseContext {
  override def numberOfConcurrentSessions: Long = core.getNumberConcurrentSessions

  override def namedUserCount: Long = core.getNamedUserCount

  override def concurrentUserCount(anonymous: Boolean): Long = core.getConcurrentUserCount(anonymous)

  // Only the cluster leader reports user data
  override def getUserData: Option[List[UserData]] = {
    config.isClusterLeader match {
      case false => Option.empty[List[UserData]]
      // UserReportInfoService takes a Context, so the system context from the core is cast to that
      // type.
      case true => Some(UserReportInfoService.getUserData(core.createSystemContext.asInstanceOf[Context]))
    }
  }

  override def useLicenseServer: Boolean = config.useLicenseServer

  override def usePersistentLicenseStore(): Boolean = config.usePersistentLicenseStore

  override def subscriptionSecret: String = config.subscriptionSecret

  override def environmentName: String = config.environmentName

  override def licenseServerURL: URL = config.licenseServerURL

  override def getLogger(name: String): ILogNode = core.getLogger(name)

  override def runtimeVersion: String = runtime.about("version")

  override def projectId: UUID = core.getProjectId

  /**
   * Runs the action once after the configured call-home retry interval, truncated to whole
   * seconds.
   */
  override def scheduleRetry(action: => Unit): Unit = core.schedule(CustomActionFactory.createAction(core.createSystemContext, action), config.callHomeRetryInterval.toSeconds, TimeUnit.SECONDS)

  /**
   * Repeats every 1440 minutes (one day). Because the unit is MINUTES, initialDelay is read as
   * minutes, so callers must pass it in minutes.
   */
  override def scheduleRegularly(initialDelay: Long, action: => Unit): Unit = core.scheduleAtFixedRate(CustomActionFactory.createAction(core.createSystemContext, action), initialDelay, 1.day.toMinutes, TimeUnit.MINUTES)

  override def runtimeStatus(): RuntimeState = runtime.getStatus()

  override def shutdownRuntime(): Unit = runtime.shutDownAppContainer()
}
