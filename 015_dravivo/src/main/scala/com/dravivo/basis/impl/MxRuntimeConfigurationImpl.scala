/*
 * Declares a set of runtime settings and serves them to the rest of the core through the
 * MxRuntimeConfiguration interface. Each private field registers a key with a value type and a
 * default through the Configuration trait's register method, and this happens while the object is
 * constructed. Each public accessor reads the current value on every call, and some convert it
 * first: they negate it, map a string to a mode, parse a URL or log level, or turn an absent
 * option into null. Since conversion happens on read, a malformed value only fails when its
 * accessor is called, not at registration.
 */
package com.dravivo.basis.impl

import java.net.URL

import org.osgi.service.component.annotations.{Activate, Component}
import com.dravivo.basis.conf.{ConfigurationConstants, MxRuntimeConfiguration, PerformDeleteFromStorage}
import com.dravivo.basis.conf.ConfigurationConstants._
import com.dravivo.configuration.Configuration
import com.dravivo.configuration.Configuration._
import com.dravivo.logging.LogLevel
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import scala.concurrent.duration._

@Component(service = Array(classOf[Configuration], classOf[MxRuntimeConfiguration], classOf[MxRuntimeConfigurationImpl]))
class MxRuntimeConfigurationImpl @Activate() () extends MxRuntimeConfiguration with Configuration {
  /**
   * The stored flag says whether this node is a slave, and isClusterLeader negates it, so the
   * default false makes a node the leader.
   */
  private val ClusterSlaveKey                         = register("com.dravivo.core.isClusterSlave", BooleanType, initialValue = false)
  private val MaxWaitTimeForClusterUpgrade            = register("com.dravivo.core.cluster.upgradeMaxWaitTime", DurationType.Millis, 10.minutes)
  private val StorageServiceKey                       = register("com.dravivo.core.StorageService", StringType, "com.dravivo.storage.localfilesystem")
  /**
   * This is held as a string rather than a boolean so that it can accept both the legacy
   * "true"/"false" values and the three mode names that performDeleteFromStorage decodes.
   */
  private val PerformDeleteFromStorageKey             = register("com.dravivo.storage.PerformDeleteFromStorage", StringType, "true")
  private val IsLocalFileSystemCleaningEnabled        = register("com.dravivo.core.localfilesystem.cleanup.orphans.isEnabled", BooleanType, false)
  /**
   * The key name and its default come from ConfigurationConstants rather than being written
   * inline, so other code that refers to the same constants sees the same cookie setting.
   */
  private val SessionIdCookieNameKey                  = register(ConfigurationConstants.SessionIdCookieNameKey, StringType, SessionIdCookieNameDefaultValue)
  private val LongLivedSessionTimeout                 = register("LongLivedSessionTimeout", DurationType.Millis, 7.days)
  private val InvalidateSessionWhenDeletionFails      = register("Runtime.InvalidateSessionWhenDeletionFails", BooleanType, initialValue = false)
  private val StateStoreImplementation                = register("com.dravivo.core.state.Implementation", StringType, "mxdb")
  private val UseLicenseServer                        = register("License.UseLicenseServer", BooleanType, initialValue = false)
  /**
   * The setting is optional with no default; the subscriptionSecret and environmentName accessors
   * turn None into null, while usernameSalt keeps the Option.
   */
  private val SubscriptionSecret                      = register("License.SubscriptionSecret", OptionOf(StringType), None)
  private val EnvironmentName                         = register("License.EnvironmentName", OptionOf(StringType), None)
  private val LicenseServerURL                        = register("License.LicenseServerURL", StringType, "http://127.0.0.1:9/activate")
  private val CallHomeRetryInterval                   = register("License.CallHomeRetryInterval", DurationType.Seconds, 1.hour)
  private val UsePersistentLicenseStore               = register("License.UsePersistentLicenseStore", BooleanType, initialValue = true)
  private val TaskQueueShutdownGracePeriod            = register("TaskQueue.ShutdownGracePeriod", DurationType.Millis, 10.seconds)
  private val TaskQueueClusterThreadLeaseTime         = register("TaskQueue.ClusterThreadLeaseTime", DurationType, 2.minutes)
  private val TaskQueueClusterThreadBalancingInterval = register("TaskQueue.ClusterThreadBalancingInterval", OptionOf(DurationType), None)
  /**
   * This is held as text and converted to a LogLevel by taskQueueLogSuppressionThreshold on each
   * read.
   */
  private val TaskQueueLogSuppressionThreshold        = register("TaskQueue.LogSuppressionThreshold", StringType, "INFO")
  private val DatabaseUniqueness                      = register("DataStorage.DatabaseUniqueness", BooleanType, initialValue = true)
  private val UsernameSalt                            = register("UserReporting.UserNameSalt", OptionOf(StringType), initialValue = None)
  private val StrictReferenceChecks                   = register("com.dravivo.core.StrictReferenceChecks", BooleanType, initialValue = true)
  private val ScheduledEventsCleanupAge               = register("com.dravivo.core.ScheduledEventsCleanupAge", OptionOf(DurationType.Millis), None)
  private val ProcessedTasksCleanupAge                = register("com.dravivo.core.ProcessedTasksCleanupAge", OptionOf(DurationType.Millis), None)
  private val SameSiteCookies                         = register("com.dravivo.core.SameSiteCookies", OptionOf(StringType), None)
  private val UseMimeDecoderForBase64                 = register("com.dravivo.core.UseMimeDecoderForBase64", BooleanType, initialValue = false)
  private val OldStyleCommitEventsOrder               = register("com.dravivo.core.OldStyleCommitEventsOrder", BooleanType, initialValue = false)
  private val UpdateOriginalValuesReferringToDeletedObjects = register("com.dravivo.core.UpdateOriginalValuesReferringToDeletedObjects", BooleanType, initialValue = true)
  private val ConstrainDecimalAttribute                     = register("com.dravivo.core.ConstrainDecimalAttribute", BooleanType, initialValue = true)

  /**
   * For example, an unset key reads as false, so this returns true; setting the key to true makes
   * this node report that it is not the leader.
   */
  override def isClusterLeader: Boolean = !ClusterSlaveKey.value

  override def getMaxWaitTimeForClusterUpgrade: FiniteDuration = MaxWaitTimeForClusterUpgrade.value

  override def storageService: String = StorageServiceKey.value

  /**
   * Matching is exact and case-sensitive, so "false" selects TemporaryFiles rather than NoFiles,
   * and "true" equals AllFiles. Any other text, such as "allfiles", throws a
   * DravivoRuntimeException naming the key, and it does so on every call rather than once at
   * startup.
   */
  override def performDeleteFromStorage: PerformDeleteFromStorage =
    PerformDeleteFromStorageKey.value match {
      case "NoFiles" => PerformDeleteFromStorage.NoFiles
      case "true" => PerformDeleteFromStorage.AllFiles
      case "false" => PerformDeleteFromStorage.TemporaryFiles
      case "TemporaryFiles" => PerformDeleteFromStorage.TemporaryFiles
      case "AllFiles" => PerformDeleteFromStorage.AllFiles
      case value => throw new DravivoRuntimeException(s"Unsupported configuration value '$value' for ${PerformDeleteFromStorageKey.name}")
    }

  override def isLocalFileSystemCleaningEnabled: Boolean = IsLocalFileSystemCleaningEnabled.value

  override def sessionIdCookieName: String = SessionIdCookieNameKey.value

  override def longLivedSessionTimeout: FiniteDuration = LongLivedSessionTimeout.value

  override def invalidateSessionWhenDeletionFails: Boolean = InvalidateSessionWhenDeletionFails.value

  override def scheduledEventsCleanupAge: Option[FiniteDuration] = ScheduledEventsCleanupAge.value

  override def processedTasksCleanupAge: Option[FiniteDuration] = ProcessedTasksCleanupAge.value

  override def stateStoreImplementation: String = StateStoreImplementation.value

  override def useLicenseServer: Boolean = UseLicenseServer.value

  /**
   * This yields null when the secret is not configured, for callers that work with a nullable
   * String instead of an Option.
   */
  override def subscriptionSecret: String = SubscriptionSecret.value.orNull

  override def environmentName: String = EnvironmentName.value.orNull

  /**
   * A new URL is built from the stored text on each call, so a malformed value makes the
   * java.net.URL constructor throw MalformedURLException here.
   */
  override def licenseServerURL: URL = new URL(LicenseServerURL.value)

  override def callHomeRetryInterval: FiniteDuration = CallHomeRetryInterval.value

  override def usePersistentLicenseStore: Boolean = UsePersistentLicenseStore.value

  override def taskQueueShutdownGracePeriod: FiniteDuration = TaskQueueShutdownGracePeriod.value

  override def taskQueueClusterThreadLeaseTime: FiniteDuration = TaskQueueClusterThreadLeaseTime.value

  override def taskQueueClusterThreadBalancingInterval: Option[FiniteDuration] = TaskQueueClusterThreadBalancingInterval.value

  /**
   * The stored text is parsed on each call, so the default "INFO" and any configured value have to
   * be names that LogLevel.valueOf accepts.
   */
  override def taskQueueLogSuppressionThreshold: LogLevel = LogLevel.valueOf(TaskQueueLogSuppressionThreshold.value)

  override def databaseUniqueness: Boolean = DatabaseUniqueness.value

  override def usernameSalt: Option[String] = UsernameSalt.value

  override def strictReferenceChecks: Boolean = StrictReferenceChecks.value

  override def updateOriginalValuesReferringToDeletedObjects: Boolean = UpdateOriginalValuesReferringToDeletedObjects.value

  /**
   * This is a fixed five minutes rather than a registered setting, so no configuration key can
   * change it.
   */
  override def blockUserDuration: FiniteDuration = 5.minutes

  override def sameSiteCookies: Option[String] = SameSiteCookies.value

  override def useMimeDecoderForBase64: Boolean = UseMimeDecoderForBase64.value
  /**
   * Both flags default to false, so the MIME Base64 decoder and the old commit-events order apply
   * only when they are explicitly enabled.
   */
  override def oldStyleCommitEventsOrder: Boolean = OldStyleCommitEventsOrder.value

  /**
   * This defaults to true through its registration, so decimal attributes stay constrained unless
   * the key is set to false.
   */
  override def constrainDecimalAttribute: Boolean = ConstrainDecimalAttribute.value
}
