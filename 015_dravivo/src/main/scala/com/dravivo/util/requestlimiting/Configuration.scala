package com.dravivo.util.requestlimiting

import scala.concurrent.duration.{FiniteDuration, _}

/**
 * Non-anonymous and anonymous requests have separate limits.
 */
trait Configuration {
  def enabled: Boolean
  def nonAnonymous: InvalidRequestLimiterConfiguration
  def anonymous: InvalidRequestLimiterConfiguration
}

/**
  * This object provides defaults for the request limiting configuration
  */
object Configuration {

  /**
    * Whether request limiting is enabled
    */
  val DefaultEnabled: Boolean = false

  /**
    * How many invalid requests to allow within [[DefaultWindowSize]] before taking action
    */
  val DefaultThreshold: Long = 100L

  /**
    * The active window to count invalid requests in
    */
  val DefaultWindowSize: FiniteDuration = 5.minutes

  /**
    * How long the action should apply for
    */
  val DefaultBlockingDuration: FiniteDuration = 15.minutes

  /**
   * Anonymous defaults allow 200 invalid requests per 10 minutes. That is double the count over
   * double the window, so the average rate matches non-anonymous traffic at 20 per minute.
   */
  val DefaultThresholdAnonymous: Long = 200L
  val DefaultWindowSizeAnonymous: FiniteDuration = 10.minutes
  val DefaultBlockingDurationAnonymous: FiniteDuration = 15.minutes

  /**
   * Every parameter has a default, so Configuration() gives a disabled limiter. Arguments are
   * stored as vals, so the returned settings never change.
   */
  def apply(
    newEnabled: Boolean = DefaultEnabled,
    newThreshold: Long = DefaultThreshold,
    newWindowSize: FiniteDuration = DefaultWindowSize,
    newBlockingDuration: FiniteDuration = DefaultBlockingDuration,
    newThresholdAnonymous: Long = DefaultThresholdAnonymous,
    newWindowSizeAnonymous: FiniteDuration = DefaultWindowSizeAnonymous,
    newBlockingDurationAnonymous: FiniteDuration = DefaultBlockingDurationAnonymous,
  ): Configuration = new Configuration {
    val enabled: Boolean = newEnabled

    override val nonAnonymous: InvalidRequestLimiterConfiguration = new InvalidRequestLimiterConfiguration {
      override val threshold: Long = newThreshold

      override val windowSize: FiniteDuration = newWindowSize

      override val blockingDuration: FiniteDuration = newBlockingDuration
    }

    override val anonymous: InvalidRequestLimiterConfiguration = new InvalidRequestLimiterConfiguration {
      override val threshold: Long = newThresholdAnonymous
      override val windowSize: FiniteDuration = newWindowSizeAnonymous
      override val blockingDuration: FiniteDuration = newBlockingDurationAnonymous
    }
  }
}
