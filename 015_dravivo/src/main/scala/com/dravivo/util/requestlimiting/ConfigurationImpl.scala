/*
 * Registers seven invalid-request-limiting parameters and exposes them as an enable flag plus two
 * threshold, window and blocking groups: one for anonymous and one for non-anonymous requests.
 * Every accessor reads its parameter on each call rather than caching it.
 */
package com.dravivo.util.requestlimiting

import scala.concurrent.duration.FiniteDuration

import org.osgi.service.component.annotations.Component

/**
 * Published under both the limiter's Configuration trait and the general configuration service, so
 * one instance serves both lookups.
 */
@Component(service = Array(classOf[Configuration], classOf[com.dravivo.configuration.Configuration]))
class ConfigurationImpl extends Configuration with com.dravivo.configuration.Configuration {
  import Configuration._
  import com.dravivo.configuration.Configuration._
  import ConfigurationImpl._

  /**
   * Keys are the prefix plus the field name, for example "InvalidRequestLimiting.Enabled", and
   * each falls back to its matching Default constant.
   */
  private val Enabled: Parameter[Boolean] = register(s"$ConfigPrefix.Enabled", BooleanType, DefaultEnabled)
  private val Threshold: Parameter[Long] = register(s"$ConfigPrefix.Threshold", LongType, DefaultThreshold)
  private val WindowSize: Parameter[FiniteDuration] = register(s"$ConfigPrefix.WindowSize", DurationType, DefaultWindowSize)
  private val BlockingDuration: Parameter[FiniteDuration] = register(s"$ConfigPrefix.BlockingDuration", DurationType, DefaultBlockingDuration)
  private val ThresholdAnonymous: Parameter[Long] = register(s"$ConfigPrefix.ThresholdAnonymous", LongType, DefaultThresholdAnonymous)
  private val WindowSizeAnonymous: Parameter[FiniteDuration] = register(s"$ConfigPrefix.WindowSizeAnonymous", DurationType, DefaultWindowSizeAnonymous)
  private val BlockingDurationAnonymous: Parameter[FiniteDuration] = register(s"$ConfigPrefix.BlockingDurationAnonymous", DurationType, DefaultBlockingDurationAnonymous)

  override def enabled: Boolean = Enabled.value
  /**
   * A val holding one object whose members are defs, so each read goes through the parameter's
   * current value.
   */
  override val nonAnonymous: InvalidRequestLimiterConfiguration = new InvalidRequestLimiterConfiguration {
    override def threshold: Long = Threshold.value
    override def windowSize: FiniteDuration = WindowSize.value
    override def blockingDuration: FiniteDuration = BlockingDuration.value
  }
  override val anonymous: InvalidRequestLimiterConfiguration = new InvalidRequestLimiterConfiguration {
    override def threshold: Long = ThresholdAnonymous.value
    override def windowSize: FiniteDuration = WindowSizeAnonymous.value
    override def blockingDuration: FiniteDuration = BlockingDurationAnonymous.value
  }
}

private object ConfigurationImpl {
  /**
   * Shared key prefix for every parameter registered above.
   */
  val ConfigPrefix = "InvalidRequestLimiting"
}
