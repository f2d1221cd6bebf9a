/*
 * Declares what license handling needs from its host: session and user counts, per-user report
 * data, license-server and store settings, logging, project identity, deferred or daily task
 * scheduling, and runtime status and shutdown.
 */
package com.dravivo.basis.util.license

import com.dravivo.basis.util.license.callhome.LicenseServerProtocol.UserData
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState
import java.net.URL
import java.util.UUID

trait LicenseContext {
  def numberOfConcurrentSessions: Long

  def namedUserCount: Long

  def concurrentUserCount(anonymous: Boolean): Long

  def getUserData: Option[List[UserData]]

  def useLicenseServer: Boolean

  def usePersistentLicenseStore(): Boolean

  def subscriptionSecret: String

  def environmentName: String

  def licenseServerURL: URL

  def getLogger(name: String): ILogNode

  def runtimeVersion: String

  def projectId: UUID

  /**
   * The action is passed by name, so it is not evaluated at the call site; the implementation
   * decides when it runs.
   */
  def scheduleRetry(action: => Unit): Unit

  def scheduleRegularly(initialDelay: Long, action: => Unit): Unit

  def runtimeStatus(): RuntimeState

  def shutdownRuntime(): Unit
}
