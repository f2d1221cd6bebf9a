/*
 * Holds the runtime's settings as a mutable map from parameter keys to typed values, seeded with a
 * default for every parameter the class declares. Each parameter has a typed getter. Every getter
 * looks up its key in that map on each call and casts the stored value to the type it returns, so
 * a value replaced in the map shows up on the next read. Two getters turn stored millisecond
 * counts into durations, and one parses a stored string into a URL.
 */
package com.dravivo.basis.impl

import java.net.URL

import com.dravivo.basis.conf.{ConfigurationConstants, MxRuntimeConfiguration}
import com.dravivo.configuration.{ConfigParam, ConfigTypes, ConfigValue}
import com.dravivo.logging.ILogNode

import scala.collection.mutable
import scala.concurrent.duration._
import scala.language.postfixOps

/**
 * The logger passed in is exposed unchanged through the overridden logger field.
 */
class Configuration(_logger: ILogNode) extends MxRuntimeConfiguration {

  /**
   * The keys are package-private so other code in impl can address the same map entries. Each key
   * declared here has exactly one seeded entry in config and one getter reading it.
   */
  private[impl] val ClusterSlaveKey: ConfigParam = ConfigTypes.asParam("com.dravivo.core.isClusterSlave")

  private[impl] val MaxWaitTimeForClusterUpgrade: ConfigParam = ConfigTypes.asParam("com.dravivo.core.cluster.upgradeMaxWaitTime")

  private[impl] val StorageServiceKey: ConfigParam = ConfigTypes.asParam("com.dravivo.core.StorageService")

  private[impl] val PerformDeleteFromStorage = ConfigTypes.asParam("com.dravivo.storage.PerformDeleteFromStorage")

  private[impl] val IsLocalFileSystemCleaningEnabled = ConfigTypes.asParam("com.dravivo.core.localfilesystem.cleanup.orphans.isEnabled")

  private[impl] val SessionIdCookieNameKey = ConfigTypes.asParam(ConfigurationConstants.SessionIdCookieNameKey)

  /**
   * Stored as a Long count of milliseconds and read back by longLivedSessionTimeout as a duration.
   */
  private[impl] val LongLivedSessionTimeout = ConfigTypes.asParam("LongLivedSessionTimeout")

  private[impl] val AsyncActionMaxPoolSize = ConfigTypes.asParam("com.dravivo.core.actionmanagement.async.MaxPoolSize")

  private[impl] val AsyncActionMaxQueueSize = ConfigTypes.asParam("com.dravivo.core.actionmanagement.async.MaxQueueSize")

  private[impl] val StateStoreImplementation: ConfigParam = ConfigTypes.asParam("com.dravivo.core.state.Implementation")

  private[impl] val UseLicenseServer: ConfigParam = ConfigTypes.asParam("License.UseLicenseServer")

  /**
   * SubscriptionSecret and EnvironmentName are seeded with null, so their getters return null
   * until the map entry is replaced.
   */
  private[impl] val SubscriptionSecret: ConfigParam = ConfigTypes.asParam("License.SubscriptionSecret")

  private[impl] val EnvironmentName: ConfigParam = ConfigTypes.asParam("License.EnvironmentName")

  private[impl] val LicenseServerURL: ConfigParam = ConfigTypes.asParam("License.LicenseServerURL")

  private[impl] val CallHomeRetryInterval: ConfigParam = ConfigTypes.asParam("License.CallHomeRetryInterval")

  private[impl] val UsePersistentLicenseStore: ConfigParam = ConfigTypes.asParam("License.UsePersistentLicenseStore")

  /**
   * Both grace periods default to 10000 milliseconds, but this one is stored as a Long and the
   * runtime one as an Int, so each must keep that boxed type.
   */
  private[impl] val TaskQueueShutdownGracePeriod: ConfigParam = ConfigTypes.asParam("TaskQueue.ShutdownGracePeriod")

  private[impl] val RuntimeShutdownGracePeriod: ConfigParam = ConfigTypes.asParam("com.dravivo.core.ShutdownGracePeriod")

  private[impl] val DatabaseUniqueness: ConfigParam = ConfigTypes.asParam("DataStorage.DatabaseUniqueness")

  private[impl] val UsernameSalt: ConfigParam = ConfigTypes.asParam("Username.Salt")

  override val logger: ILogNode = _logger
  /**
   * The ConfigTypes tag should match the runtime class of the value, because the getters cast with
   * asInstanceOf. An Int stored where a Long is read throws ClassCastException, and a key removed
   * from the map makes its getter throw NoSuchElementException. Worked defaults: 7.days.toMillis
   * gives 604800000, and 10.seconds.toMillis gives 10000.
   */
  override val config: mutable.Map[ConfigParam, ConfigValue] = mutable.Map(
    ClusterSlaveKey -> new ConfigValue(ConfigTypes.Boolean, false),
    MaxWaitTimeForClusterUpgrade -> new ConfigValue(ConfigTypes.Int, 600000),
    StorageServiceKey -> new ConfigValue(ConfigTypes.String, "com.dravivo.storage.localfilesystem"),
    PerformDeleteFromStorage -> new ConfigValue(ConfigTypes.Boolean, true),
    IsLocalFileSystemCleaningEnabled -> new ConfigValue(ConfigTypes.Boolean, false),
    SessionIdCookieNameKey -> new ConfigValue(ConfigTypes.String, ConfigurationConstants.SessionIdCookieNameDefaultValue),
    LongLivedSessionTimeout -> new ConfigValue(ConfigTypes.Long, 7.days.toMillis),
    AsyncActionMaxPoolSize -> new ConfigValue(ConfigTypes.Int, 200),
    AsyncActionMaxQueueSize -> new ConfigValue(ConfigTypes.Int, 10),
    StateStoreImplementation -> new ConfigValue(ConfigTypes.String, "mxdb"),
    UseLicenseServer -> new ConfigValue(ConfigTypes.Boolean, false),
    SubscriptionSecret -> new ConfigValue(ConfigTypes.String, null),
    EnvironmentName -> new ConfigValue(ConfigTypes.String, null),
    LicenseServerURL -> new ConfigValue(ConfigTypes.String, "https://license-server.example/activate"),
    CallHomeRetryInterval -> new ConfigValue(ConfigTypes.Int, 3600),
    UsePersistentLicenseStore -> new ConfigValue(ConfigTypes.Boolean, true),
    TaskQueueShutdownGracePeriod -> new ConfigValue(ConfigTypes.Long, 10.seconds.toMillis),
    RuntimeShutdownGracePeriod -> new ConfigValue(ConfigTypes.Int, 10.seconds.toMillis.toInt),
    DatabaseUniqueness -> new ConfigValue(ConfigTypes.Boolean, true),
    UsernameSalt -> new ConfigValue(ConfigTypes.String, "")
  )

  /**
   * Reads the map on every call, with no caching, as every getter below does.
   */
  override def isClusterSlave: Boolean = config(ClusterSlaveKey).value.asInstanceOf[Boolean]

  override def getMaxWaitTimeForClusterUpgrade: Int = config(MaxWaitTimeForClusterUpgrade).value.asInstanceOf[Int]

  override def storageService: String = config(StorageServiceKey).value.asInstanceOf[String]

  override def performDeleteFromStorage: Boolean = config(PerformDeleteFromStorage).value.asInstanceOf[Boolean]

  override def isLocalFileSystemCleaningEnabled: Boolean = config(IsLocalFileSystemCleaningEnabled).value.asInstanceOf[Boolean]

  override def sessionIdCookieName: String = config(SessionIdCookieNameKey).value.asInstanceOf[String]

  /**
   * The postfix millis relies on the postfixOps import. With the default 604800000, this returns a
   * FiniteDuration equal to 7 days.
   */
  override def longLivedSessionTimeout: FiniteDuration = config(LongLivedSessionTimeout).value.asInstanceOf[Long] millis

  override def asyncActionMaxPoolSize: Int = config(AsyncActionMaxPoolSize).value.asInstanceOf[Int]

  override def asyncActionMaxQueueSize: Int = config(AsyncActionMaxQueueSize).value.asInstanceOf[Int]

  override def stateStoreImplementation: String = config(StateStoreImplementation).value.asInstanceOf[String]

  override def useLicenseServer: Boolean = config(UseLicenseServer).value.asInstanceOf[Boolean]

  /**
   * Returns null under the seeded default.
   */
  override def subscriptionSecret: String = config(SubscriptionSecret).value.asInstanceOf[String]

  override def environmentName: String = config(EnvironmentName).value.asInstanceOf[String]

  /**
   * A new URL is built on every call. A stored string that is not a well-formed URL makes the
   * constructor throw MalformedURLException here, not when the value is stored.
   */
  override def licenseServerURL: URL = new URL(config(LicenseServerURL).value.asInstanceOf[String])

  override def callHomeRetryInterval: Int = config(CallHomeRetryInterval).value.asInstanceOf[Int]

  override def usePersistentLicenseStore: Boolean = config(UsePersistentLicenseStore).value.asInstanceOf[Boolean]

  /**
   * Turns the stored Long millisecond count into a duration, so the default of 10000 becomes 10
   * seconds.
   */
  override def taskQueueShutdownGracePeriod: FiniteDuration = config(TaskQueueShutdownGracePeriod).value.asInstanceOf[Long] millis

  /**
   * Unlike the task queue period, this returns the raw Int millisecond count (10000 by default),
   * not a FiniteDuration.
   */
  override def runtimeShutdownGracePeriod: Int = config(RuntimeShutdownGracePeriod).value.asInstanceOf[Int]

  override def databaseUniqueness: Boolean = config(DatabaseUniqueness).value.asInstanceOf[Boolean]

  /**
   * Returns the stored string exactly as it is, with no check or change.
   */
  override def usernameSalt: String = config(UsernameSalt).value.asInstanceOf[String]
}
