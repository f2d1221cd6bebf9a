/*
 * Exposes the web UI's tunable settings. Each setting is registered with a key, a value type and a
 * default through the inherited register call, and is read back by a public accessor. The class is
 * published as an OSGi component under both its own type and the base configuration type. Because
 * registration happens in field initializers, every parameter exists once construction finishes.
 */
package com.dravivo.webui.internal

import org.osgi.service.component.annotations.Component
import scala.concurrent.duration.{DurationInt, FiniteDuration}

@Component(
  service = Array(
    classOf[Configuration],
    classOf[com.dravivo.configuration.Configuration]
  )
)
class Configuration extends com.dravivo.configuration.Configuration {
  import com.dravivo.configuration.Configuration.{
    BooleanType,
    DurationType,
    IntType,
    OptionOf,
    Parameter,
    StringType
  }

  private val PhoneRegExKey: Parameter[String] = register("PhoneUserAgentRegEx", StringType, "Android.*Mobile|iPhone|iPod|BlackBerry|Windows.*Phone")

  /**
   * The pattern is unanchored, so it may match anywhere in the user agent. For example, "Linux;
   * Android 10; Pixel) Mobile Safari" matches Android.*Mobile. The Regex is compiled anew on each
   * call.
   */
  def phoneRegEx: scala.util.matching.Regex = PhoneRegExKey.value.r.unanchored

  private val TabletRegExKey: Parameter[String] = register("TabletUserAgentRegEx", StringType, "Android|iPad")

  /**
   * Also unanchored. An Android phone user agent matches this pattern as well as phoneRegEx,
   * because "Android" alone is enough.
   */
  def tabletRegEx: scala.util.matching.Regex = TabletRegExKey.value.r.unanchored

  /**
   * Values are read in minutes, and the setting is absent by default.
   */
  private val AutoLoginTimeoutKey: Parameter[Option[FiniteDuration]] = register("com.dravivo.webui.HybridAppLoginTimeOut", new OptionOf(DurationType.Minutes), None)

  // A negative timeout counts as not configured
  def autoLoginTimeout: Option[FiniteDuration] = AutoLoginTimeoutKey.value.filter(_.toMillis >= 0)

  private val StateSizeWarningThreshold: Parameter[Int] = register("com.dravivo.webui.StateSizeWarningThreshold", IntType, 100)

  def stateSizeWarningThreshold: Int = StateSizeWarningThreshold.value

  private val CommittedObjectsThreshold: Parameter[Int] = register("com.dravivo.webui.CommittedObjectsThreshold", IntType, 100)

  def committedObjectsThreshold: Int = CommittedObjectsThreshold.value

  private val FeedbackSizeWarningThreshold: Parameter[Int] = register("com.dravivo.webui.FeedbackSizeWarningThreshold", IntType, 5000)

  def feedbackSizeWarningThreshold: Int = FeedbackSizeWarningThreshold.value

  private val NativePackagerPort: Parameter[Int] = register("com.dravivo.nativeui.NativePackagerPort", IntType, 8083)

  def nativePackagerPort: Int = NativePackagerPort.value

  /**
   * Values are read in days, and the default is 90 days.
   */
  private val OfflineSynchronizationCleanupInterval: Parameter[FiniteDuration] = register("com.dravivo.offline.SynchronizationCleanupInterval", DurationType.Days, 90.days)

  def offlineSynchronizationCleanupInterval: FiniteDuration = OfflineSynchronizationCleanupInterval.value

  private val DeleteAutoCommittedObjectsAfterSync: Parameter[Boolean] = register("com.dravivo.offline.DeleteAutoCommittedObjectsAfterSync", BooleanType, true)

  def deleteAutoCommittedObjectsAfterSync: Boolean = DeleteAutoCommittedObjectsAfterSync.value

  private val BlockPasswordInClientCommit: Parameter[Boolean] = register("BlockPasswordInClientCommit", BooleanType, true)

  def blockPasswordInClientCommit: Boolean = BlockPasswordInClientCommit.value

  private val DevModeEnabled: Parameter[Boolean] = register("DevModeEnabled", BooleanType, true)

  def devModeEnabled: Boolean = DevModeEnabled.value

}
