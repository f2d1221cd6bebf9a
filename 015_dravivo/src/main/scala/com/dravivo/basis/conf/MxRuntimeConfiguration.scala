package com.dravivo.basis.conf

import com.dravivo.logging.LogLevel

import java.net.URL
import scala.concurrent.duration._

/**
 * Each mode widens the previous one: NoFiles sets no flag, TemporaryFiles sets only
 * deleteTemporaryFiles, and AllFiles sets both.
 */
sealed trait PerformDeleteFromStorage {
  /**
   * Both flags default to false, and each mode overrides only the flags it turns on.
   */
  def deleteTemporaryFiles: Boolean = false
  def deleteAllFiles: Boolean       = false
}

object PerformDeleteFromStorage {
  object NoFiles extends PerformDeleteFromStorage
  object TemporaryFiles extends PerformDeleteFromStorage {
    override def deleteTemporaryFiles = true
  }
  object AllFiles extends PerformDeleteFromStorage {
    override def deleteTemporaryFiles = true
    override def deleteAllFiles       = true
  }
}

/**
  * MxRuntimeConfiguration
  */
trait MxRuntimeConfiguration {

  /**
    * Returns whether this cluster node is the current leader or not.
    */
  def isClusterLeader: Boolean

  /**
    * Returns the maximum time to wait to become cluster leader while upgrading the cluster.
    */
  def getMaxWaitTimeForClusterUpgrade: FiniteDuration

  def storageService: String
  def performDeleteFromStorage: PerformDeleteFromStorage
  def isLocalFileSystemCleaningEnabled: Boolean

  /**
    * Returns the name of the session cookie.
    */
  def sessionIdCookieName: String

  /**
    * Returns the session timeout of a "RememberMe" session.
    */
  def longLivedSessionTimeout: FiniteDuration

  def invalidateSessionWhenDeletionFails: Boolean
  def stateStoreImplementation: String

  def useLicenseServer: Boolean
  def subscriptionSecret: String
  def environmentName: String
  def licenseServerURL: URL
  def callHomeRetryInterval: FiniteDuration
  def usePersistentLicenseStore: Boolean

  /**
    * Returns the time that a queue should wait for a job to finish when shutting it down, before just stopping the
    * thread.
    */
  def taskQueueShutdownGracePeriod: FiniteDuration

  /**
    * Returns the maximum time that each node in a cluster should be able to take care of the Thread execution in
    * scheduled tasks. After that time, the next node will pick up the Thread execution.
    */
  def taskQueueClusterThreadLeaseTime: FiniteDuration

  /**
    * Returns how often the thread balancer runs to assist in load balancing scheduled tasks over cluster nodes, if set.
    */
  def taskQueueClusterThreadBalancingInterval: Option[FiniteDuration]

  /**
    * Returns the log suppression threshold for Task Queue log messages.
    */
  def taskQueueLogSuppressionThreshold: LogLevel

  /**
    * Returns whether uniqueness is enforced by the database.
    */
  def databaseUniqueness: Boolean
  /**
   * None when no username salt is configured.
   */
  def usernameSalt: Option[String]
  def strictReferenceChecks: Boolean
  def updateOriginalValuesReferringToDeletedObjects: Boolean
  /**
   * Both cleanup ages are optional, and None means no age is configured.
   */
  def scheduledEventsCleanupAge: Option[FiniteDuration]
  def processedTasksCleanupAge: Option[FiniteDuration]
  /**
   * This is a FiniteDuration, so an unlimited block duration cannot be expressed here.
   */
  def blockUserDuration: FiniteDuration

  /**
    * Returns what SameSite cookie policy to apply, if any.
    */
  def sameSiteCookies: Option[String]

  /**
    * Returns whether the MIME decoder should be used instead of the default decoder when decoding Base64-encoded data.
    */
  def useMimeDecoderForBase64: Boolean

  def oldStyleCommitEventsOrder: Boolean

  /**
    * Returns whether a constraint should be added to decimal attributes.
    */
  def constrainDecimalAttribute: Boolean
}
